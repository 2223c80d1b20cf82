/*
 * Height and contains both derive from drop, so the shallow profile starts at slice 3 and every
 * height falls by 0.25, never below 1/16.
 */
package com.evmevel.render;

/**
 * Shared screen lattice for half screens; the shallow profile drops by four slices.
 */
public final class DiagonalScreenProfile {
    private DiagonalScreenProfile() {
    }

    private static int drop(boolean shallow) {
        return shallow ? 4 : 0;
    }

    public static int firstSlice(boolean shallow) {
        return shallow ? drop(true) - 1 : 0;
    }

    /**
     * Shallow slice 15 gives 12/16; shallow slice 3 hits the floor of 1/16.
     */
    public static double height(int slice, boolean shallow) {
        return Math.max(1, slice + 1 - drop(shallow)) / 16.0D;
    }

    /**
     * Height follows z, clamped to 1/16 near 0 and to 1 from 15/16; inverted profiles hang from
     * the top.
     */
    public static boolean contains(double x, double y, double z,
                                   boolean inverted, boolean shallow) {
        double height = z < 0.0625D ? 0.0625D
                : z >= 0.9375D ? 1.0D : z;
        double drop = drop(shallow) / 16.0D;
        if (shallow) {
            height = z < drop ? 0.0625D : height - drop;
        }
        return x >= 0.0D && x <= 1.0D
                && y >= 0.0D && y <= 1.0D
                && z >= firstSlice(shallow) / 16.0D && z <= 1.0D
                && (inverted ? y >= 1.0D - height : y <= height);
    }
}
