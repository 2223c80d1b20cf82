/*
 * Holds mount geometry in model units of 1/16 block, plus two placement rules: an overhead mount
 * needs a non-air mounted half, and a slab side accepts only a single top-half slab.
 */
package com.evmevel.gear.track.core;

public final class TrackMounting {
    public static final double MODEL_UNITS_PER_BLOCK = 16.0D;
    /**
     * The side bracket spans 13/16 = 0.8125 to 15/16 = 0.9375 of a block.
     */
    public static final double SIDE_BRACKET_MIN_Y = 13.0D / MODEL_UNITS_PER_BLOCK;
    public static final double SIDE_BRACKET_MAX_Y = 15.0D / MODEL_UNITS_PER_BLOCK;
    public static final double ARM_SOCKET_Y = 1.0D;

    private TrackMounting() {}

    public static boolean acceptsOverhead(boolean airAtMountedHalf) { return !airAtMountedHalf; }

    public static boolean acceptsSlabSide(boolean slab, boolean doubleSlab, boolean topHalf) {
        return slab && !doubleSlab && topHalf;
    }
}
