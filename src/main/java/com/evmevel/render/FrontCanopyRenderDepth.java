/*
 * Maps depth linearly into a range shortened by a clearance, and shifts it off z = 0 when the
 * canopy is back-anchored.
 */
package com.evmevel.render;

/**
 * Pulls the rear rim of a front canopy a little off the plane it is anchored to, so it never
 * z-fights a coplanar wall cap. Depth runs over [0, extent]; the rear plane is z = 0 for a
 * back-anchored canopy and z = extent otherwise. The mapping is linear, so joins stay straight.
 */
public final class FrontCanopyRenderDepth {
    /** The smallest extent a canopy is given, matching its shape bounds. */
    public static final double MIN_EXTENT = 1 / 64.0;
    public static final double CLEARANCE = 1 / 256.0;

    private FrontCanopyRenderDepth() {
    }

    public static double coordinate(double z, double depth, boolean backAnchored) {
        double extent = Math.max(MIN_EXTENT, depth);
        // On thin canopies the clearance is capped at a quarter of the extent; depth 1 with back
        // anchoring maps z 0 to 1/256 and z 1 to 1, and without it maps z 1 to 255/256.
        double clearance = Math.min(CLEARANCE, extent / 4);
        double scale = (extent - clearance) / extent;
        return backAnchored ? clearance + z * scale : z * scale;
    }
}
