/*
 * Converts a moat piece saved as a flat deck into the box that RigidMoatGeometry gives an upright
 * piece at the same pose. box first stands the saved deck upright through
 * RigidMoatGeometry.inverse, then moves it with RigidMoatGeometry.box. Both steps must use the
 * same face, hinge and base height.
 */
package com.evmevel.ramp;

/**
 * Moats saved before vertical sources: the journal holds the flat deck, hinged at its near top edge
 * (height sourceY + high), and the deck lifts about that edge as the pose goes from 1 (flat) to 0.
 * The motion is RigidMoatGeometry's applied to the deck stood up on its hinge.
 */
public final class LegacyMoatGeometry {
    private LegacyMoatGeometry() {}

    /**
     * World box of one flat-source piece at a pose. {@code hinge} is the minAlong of
     * RigidMoatGeometry. Flat at pose 1 with start and end at 0, upright at pose 0.
     */
    public static RampGeometry.Box box(RampGeometry.Direction face, int hinge, int sourceY, double high,
            double start, double end, double pose, boolean fast, RampGeometry.Box source) {
        // RigidMoatGeometry turns about a whole block height, so a fractional hinge height is
        // taken out before and put back after; the shift is vertical only and commutes.
        double pivot = sourceY + high;
        // sourceY 10 and high 0.5 give pivot 10.5, base 10 and shift 0.5.
        int baseY = (int) Math.floor(pivot);
        double shift = pivot - baseY;
        // Standing the deck up is the rigid inverse at its flat end (a quarter turn with no
        // offsets): the deck's length along the face becomes height above the hinge.
        double[] limits = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        // All eight corners are turned and their bounds kept, because a quarter turn sends the
        // minimum and maximum corners to other corners of the box.
        for (int ix = 0; ix < 2; ix++)
            for (int iy = 0; iy < 2; iy++)
                for (int iz = 0; iz < 2; iz++) {
                    double[] p = RigidMoatGeometry.inverse(face, hinge, baseY, 1, 0.0, 0.0, 1.0, true,
                            ix == 0 ? source.minX : source.maxX,
                            (iy == 0 ? source.minY : source.maxY) - shift,
                            iz == 0 ? source.minZ : source.maxZ);
                    for (int i = 0; i < 3; i++) {
                        limits[i] = Math.min(limits[i], p[i]);
                        limits[i + 3] = Math.max(limits[i + 3], p[i]);
                    }
                }
        RampGeometry.Box upright = new RampGeometry.Box(limits[0], limits[1], limits[2],
                limits[3], limits[4], limits[5]);
        // The legacy journal keeps no run length; the rigid angle floors it at 1.
        RampGeometry.Box moved = RigidMoatGeometry.box(face, hinge, baseY, 1, start, end, pose, fast, upright);
        // Puts back the fractional hinge height that was taken out of the corners before the turn.
        return new RampGeometry.Box(moved.minX, moved.minY + shift, moved.minZ,
                moved.maxX, moved.maxY + shift, moved.maxZ);
    }
}
