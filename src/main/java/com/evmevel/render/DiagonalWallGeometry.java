/*
 * Gives the near-plane offset as a linear function of the height fraction t: span times t, or span
 * times (1 - t) when inverted, with the span chosen by mode. The five-argument near adds linear
 * blends toward fixed values near either end.
 */
package com.evmevel.render;

/**
 * Where the near face of a diagonal wall panel (4/16 thick) lies across its block, in blocks, as it
 * climbs: mode 0 (tall) moves half a block, mode 1 (full width) three quarters so its far face
 * reaches the block's back, and mode 2 lies flat within half the height. An inverted panel runs
 * the other way; an inverted mode 2 band sits in the upper half.
 */
public final class DiagonalWallGeometry {
    private static final double[] SPANS = {0.5, 0.75, 0.25};
    /** The height over which a flat end blends into the slope, at each end. */
    private static final double BLEND = 0.25;

    private DiagonalWallGeometry() {
    }

    public static double span(int mode) {
        // Out-of-range modes are clamped: -1 uses mode 0's span and 5 uses mode 2's.
        return SPANS[Math.max(0, Math.min(2, mode))];
    }

    /** The offset of the whole band: half a block for an inverted mode 2 panel. */
    public static double band(int mode, boolean inverted) {
        return mode == 2 && inverted ? 0.5 : 0.0;
    }

    /** The near plane at t (0 at the lower end, 1 at the upper). */
    public static double near(int mode, boolean inverted, double t) {
        double span = span(mode);
        return inverted ? span * (1.0 - t) : span * t;
    }

    /**
     * The near plane with optional flat ends: within a quarter block of an end the panel bends to
     * lowerEnd or upperEnd (NaN keeps the slope), reaching it exactly at the end.
     */
    public static double near(int mode, boolean inverted, double t, double lowerEnd, double upperEnd) {
        double value = near(mode, inverted, t);
        if (!Double.isNaN(lowerEnd) && t < BLEND) {
            // The weight is 1 at t = 0 and falls to 0 at t = 0.25; for mode 0 not inverted with
            // lowerEnd 0.2 and t 0.125, the result is 0.0625 + 0.2 * 0.5 = 0.1625.
            value += (lowerEnd - near(mode, inverted, 0.0)) * (1.0 - t / BLEND);
        }
        if (!Double.isNaN(upperEnd) && t > 1.0 - BLEND) {
            // The weight mirrors the lower blend and reaches 1 at t = 1, where the result equals
            // upperEnd.
            value += (upperEnd - near(mode, inverted, 1.0)) * ((t - (1.0 - BLEND)) / BLEND);
        }
        return value;
    }
}
