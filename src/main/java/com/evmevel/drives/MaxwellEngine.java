/*
 * Derives a Maxwell drive's size-dependent figures from its width: thrust, mass, tank capacity and
 * fuel burn. It also provides throttle and fuel-bar helpers. The width must be one that depth
 * knows, and the sized methods also need it in FlightTuning.MAXWELL_WIDTHS, or they throw.
 */
package com.evmevel.drives;

import com.evmevel.physics.FlightTuning;

public final class MaxwellEngine {
    public static final String DESIGN = "longburn_drive";
    public static final String WIDTH_TAG = "MaxwellWidth";
    public static final int BASE_WIDTH = 3;
    public static final int CAPACITY = 1000;
    public static final int BURN_UNITS_PER_MB = 3000;

    private MaxwellEngine() {
    }

    public static int[] widths() {
        return FlightTuning.MAXWELL_WIDTHS.clone();
    }

    public static int depth(int width) {
        switch (width) {
            case 3:
                return 4;
            case 4:
                return 5;
            case 5:
                return 7;
            case 6:
                return 8;
            case 7:
                return 9;
            case 9:
                return 12;
            default:
                throw new IllegalArgumentException("Invalid Maxwell Drive width");
        }
    }

    public static int faceCenter(int length) {
        return (length - 1) / 2;
    }

    public static double thrustUnits(int width) {
        // Block volume over 36, so width 3 (depth 4) gives 1.0 and width 9 (depth 12) gives 27.0;
        // mass and tank capacity scale from this.
        return width * width * depth(width) / 36.0D;
    }

    public static double dryMass(int width) {
        return 160.0D * thrustUnits(width);
    }

    private static int sizeIndex(int width) {
        int[] widths = FlightTuning.MAXWELL_WIDTHS;
        for (int index = 0; index < widths.length; ++index) {
            if (widths[index] == width) return index;
        }
        throw new IllegalArgumentException("Invalid Maxwell Drive width");
    }

    public static double sizedDryMass(int width) {
        return FlightTuning.MAXWELL_SIZED_DRY_MASS_PER_THRUST[sizeIndex(width)] * thrustUnits(width);
    }

    public static int tankCapacity(int width) {
        return (int) Math.round(250.0D * thrustUnits(width));
    }

    /**
     * Uses the last listed width, giving 250 × 27 = 6750 if that width is 9, but never goes below
     * CAPACITY.
     */
    public static int maxSavedFuel() {
        return Math.max(CAPACITY, tankCapacity(
                FlightTuning.MAXWELL_WIDTHS[FlightTuning.MAXWELL_WIDTHS.length - 1]));
    }

    // Millionths of a millibucket burned per tick, scaled by throttle level and load.
    public static long burnMicroUnits(int width, int level, double loadFactor) {
        // Level is capped at 15 and load at 0..1. Any positive level burns at least one
        // micro-unit, even with zero load.
        if (level <= 0) return 0L;
        double mbPerTick = thrustUnits(width)
                * FlightTuning.MAXWELL_SIZED_BURN_PER_THRUST[sizeIndex(width)]
                * Math.min(15, level) / 15.0D * 100.0D / 1200.0D
                * Math.max(0.0D, Math.min(1.0D, loadFactor));
        return Math.max(1L, Math.round(mbPerTick * 1_000_000.0D));
    }

    public static int legacyBurnToMicro(int legacyUnits) {
        // Legacy units are 1/3000 mb, so 1500 becomes 500000; the cap keeps the result below one
        // whole millibucket.
        long micro = Math.round(Math.max(0, legacyUnits) * 1_000_000.0D / BURN_UNITS_PER_MB);
        return (int) Math.min(999_999L, micro);
    }

    public static int throttle(
            boolean signalControl, boolean analog, boolean inverted,
            int signalLevel, boolean flightDemand) {
        // Without signal control the throttle is all or nothing. In digital mode any non-zero
        // signal, after inversion, becomes full throttle 15.
        if (!signalControl) return flightDemand ? 15 : 0;
        int signal = inverted ? 15 - signalLevel : signalLevel;
        return analog || signal == 0 ? signal : 15;
    }

    public static int bars(int fuel, int totalBars) {
        // Rounds up against CAPACITY, so fuel 1 with 10 bars shows 1 bar; the result is not
        // capped.
        return (fuel * totalBars + CAPACITY - 1) / CAPACITY;
    }

    public static int bars(int fuel, int capacity, int totalBars) {
        if (capacity <= 0 || fuel <= 0) return 0;
        // Long arithmetic avoids overflow; fuel 250 of 1000 with 8 bars gives (2000 + 999) / 1000
        // = 2.
        return (int) Math.min(totalBars, (((long) fuel) * totalBars + capacity - 1L) / capacity);
    }
}
