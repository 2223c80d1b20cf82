/*
 * Places one door section or panel on a path that runs straight, bends through a quarter arc, then
 * runs straight again as the opening fraction grows.
 */
package com.evmevel.segmented;

/** Shared kinematics for segmented door sections and panels. */
public final class SegmentedDoorGeometry {
    public static final double HALF_THICKNESS = 0.0625;
    public static final double TURN = 0.5;
    public static final double ARC = Math.PI / 4.0;

    private SegmentedDoorGeometry() {}

    public static void section(int row, int height, double fraction, double[] out) {
        // c is the section's distance along the path. At fraction 1 each section has moved height
        // + ARC - 1, e.g. about 1.785 for height 2.
        double f = Math.max(0.0, Math.min(1.0, fraction)), t = f * (height + ARC - 1.0), c = 0.5 - row + t;
        if (c <= TURN) { out[0] = c; out[1] = TURN; out[2] = 0.0; out[3] = 1.0; }
        else if (c < TURN + ARC) {
            // ARC / TURN is pi/2, so the angle sweeps from 0 to a right angle across the arc, and
            // the position meets both straight parts without a jump.
            double a = (c - TURN) / TURN; out[2] = Math.sin(a); out[3] = Math.cos(a);
            out[0] = TURN + TURN * out[2]; out[1] = TURN + TURN * (1.0 - out[3]);
        } else { out[0] = 1.0; out[1] = 1.0 + c - (TURN + ARC); out[2] = 1.0; out[3] = 0.0; }
    }

    /** Directions 0 and 1 travel along the rows, 2 and 3 along the columns. */
    public static void panel(int row, int height, int column, int columns, double fraction, int direction, boolean straight, double[] out) {
        boolean vertical = direction < 2;
        int span = vertical ? height : columns;
        int index = direction == 0 ? row : direction == 1 ? height - 1 - row
                : direction == 2 ? column : columns - 1 - column;
        double sign = (direction == 1 || direction == 2) ? -1.0 : 1.0, f = Math.max(0.0, Math.min(1.0, fraction));
        section(index, span, f, out);
        double local = straight ? f * (span - HALF_THICKNESS) : out[0] - (0.5 - index);
        double radial = straight ? 0.5 : out[1], tangent = straight ? 0.0 : out[2] * sign, normal = straight ? 1.0 : out[3];
        // out needs six entries: two placement coordinates, then radial, tangent and normal, then
        // 1 for row travel or 0 for column travel.
        out[0] = vertical ? 0.5 : 0.5 + sign * local; out[1] = vertical ? 0.5 - row + sign * local : 0.5 - row;
        out[2] = radial; out[3] = tangent; out[4] = normal; out[5] = vertical ? 1.0 : 0.0;
    }
}
