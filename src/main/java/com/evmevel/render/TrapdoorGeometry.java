/*
 * Writes the eight corners of a moving trapdoor leaf into a caller array. box lays out the closed
 * leaf in a north-hinged frame, a slide or a swing about the hinge then moves it by the clamped
 * fraction, and turn rotates it to its facing last. out must hold eight rows of at least three
 * doubles indexed by the corner bits, and FACES gives each face's corner indices to the emitters.
 */
package com.evmevel.render;

/**
 * The eight corners of a trapdoor leaf in block units. Corner bits are 1 for x, 2 for y and 4 for
 * z; the leaf is laid out hinged on its north edge and then turned clockwise by quarter turns
 * about the block centre.
 */
public final class TrapdoorGeometry {
    public static final double THICKNESS = 3.0 / 16.0;
    /** Corners of each face, down, up, north, south, west, east, counterclockwise from outside. */
    public static final int[][] FACES = {{0, 1, 5, 4}, {2, 6, 7, 3}, {0, 2, 3, 1}, {4, 5, 7, 6}, {0, 4, 6, 2}, {1, 3, 7, 5}};

    private TrapdoorGeometry() {
    }

    /** Bottom of the closed leaf for positions 0 (bottom), 1 (middle) and 2 (top). */
    public static double low(int position) {
        // Position 2 gives 13/16, so the leaf's top meets the block top; position 1 gives 13/32,
        // which centres the leaf; any other value gives 0.
        return position == 2 ? 1.0 - THICKNESS : position == 1 ? (1.0 - THICKNESS) / 2 : 0.0;
    }

    public static void writeCorners(int position, boolean sliding, int turns, double fraction, double hinge,
            double travel, double[][] out) {
        // A span of 1 makes the leaf one block long.
        writeCorners(position, sliding, turns, fraction, hinge, travel, 1.0, out);
    }

    /**
     * A leaf span blocks long from its hinge edge. Swinging, it turns up about the hinge line (z =
     * hinge, on the leaf's top) through a quarter turn; sliding, it moves travel blocks toward the
     * hinge side.
     */
    public static void writeCorners(int position, boolean sliding, int turns, double fraction, double hinge,
            double travel, double span, double[][] out) {
        // The fraction is clamped first, so 1.3 draws the fully open leaf and -0.2 the closed one.
        double f = Math.max(0.0, Math.min(1.0, fraction));
        box(out, 0, 1, low(position), low(position) + THICKNESS, 0, span);
        if (sliding) {
            // Sliding shifts every corner toward negative z; fraction 0.5 with travel 1 moves the
            // leaf half a block.
            for (double[] c : out) c[2] -= f * travel;
        } else {
            // The pivot lies on the leaf's top face at the hinge; with hinge 0 at the full quarter
            // turn, the top corner at z 1 ends at z 0, one block above the pivot.
            swing(out, hinge, low(position) + THICKNESS, f * Math.PI / 2);
        }
        // Turning comes last, so the swing and the slide are always worked out in the north-hinged
        // frame.
        turn(out, turns);
    }

    /** A cover lying over the block's top edge, overhang wider on every side, swinging or sliding a block. */
    public static void writeCoverCorners(int position, boolean sliding, int turns, double fraction, double overhang,
            double[][] out) {
        double f = Math.max(0.0, Math.min(1.0, fraction));
        // The cover spans -overhang..1+overhang in x and z, so it slides its own full length, 1 +
        // 2 * overhang, and swings about its outer north edge.
        box(out, -overhang, 1 + overhang, low(position), low(position) + THICKNESS, -overhang, 1 + overhang);
        if (sliding) {
            for (double[] c : out) c[2] -= f * (1 + 2 * overhang);
        } else {
            swing(out, -overhang, low(position) + THICKNESS, f * Math.PI / 2);
        }
        turn(out, turns);
    }

    /**
     * A leaf that slides over the surface above: over the first quarter it rises to just above
     * the block, then it slides for the rest.
     */
    public static void writeSurfaceCorners(int position, int turns, double fraction, double hinge, double travel,
            double[][] out) {
        double f = Math.max(0.0, Math.min(1.0, fraction));
        // The slide fraction stays 0 up to f 0.25 and then rises linearly, so f 0.625 gives 0.5.
        writeCorners(position, true, turns, Math.max(0.0, (f - 0.25) / 0.75), hinge, travel, out);
        // The lift is complete at f 0.25 and always brings the leaf's bottom to 1/1024 above the
        // block top; a leaf in position 0 rises 1 + 1/1024.
        double lift = ((1.0 + 1.0 / 1024.0) - low(position)) * Math.min(1.0, f * 4.0);
        for (double[] c : out) c[1] += lift;
    }

    static void box(double[][] out, double x0, double x1, double y0, double y1, double z0, double z1) {
        for (int corner = 0; corner < 8; corner++) {
            // Bit 1 picks x, bit 2 picks y and bit 4 picks z, so corner 6 is (x0, y1, z1).
            out[corner][0] = (corner & 1) == 0 ? x0 : x1;
            out[corner][1] = (corner & 2) == 0 ? y0 : y1;
            out[corner][2] = (corner & 4) == 0 ? z0 : z1;
        }
    }

    /** Turns the corners up about the line z = pivotZ, y = pivotY by the angle. */
    static void swing(double[][] out, double pivotZ, double pivotY, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        for (double[] c : out) {
            double dz = c[2] - pivotZ, dy = c[1] - pivotY;
            // This rotates in the z-y plane, and a positive angle carries +z toward +y, lifting
            // the far edge of the leaf.
            c[2] = pivotZ + dz * cos - dy * sin;
            c[1] = pivotY + dz * sin + dy * cos;
        }
    }

    /** Quarter turns clockwise seen from above, about the block centre. */
    static void turn(double[][] out, int turns) {
        // turns & 3 maps any int to 0..3, so -1 gives three turns.
        for (int t = 0; t < (turns & 3); t++) {
            for (double[] c : out) {
                double x = c[0];
                // (x, z) becomes (1 - z, x), so (0, 0) goes to (1, 0) and (1, 0) to (1, 1),
                // keeping the unit block in place.
                c[0] = 1.0 - c[2];
                c[2] = x;
            }
        }
    }
}
