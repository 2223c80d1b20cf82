package com.evmevel.rack;

/** Smooth module-panel eject motion. */
public final class ModuleRackMotion {
    public static final double DURATION_TICKS = 10.0D;
    public static final double TRAVEL_BLOCKS = 0.5D;
    private ModuleRackMotion() {}

    /** Visual inset from the rack's normal face, eased with zero start/end slope. */
    public static double offset(double motion) {
        // Zero, negative or NaN motion means fully inset.
        if (!(motion > 0.0D)) return TRAVEL_BLOCKS;
        if (motion >= DURATION_TICKS) return 0.0D;
        // Smoothstep on the remaining fraction. At 5 of 10 ticks the offset is 0.25 blocks.
        double progress = 1.0D - motion / DURATION_TICKS;
        return TRAVEL_BLOCKS * progress * progress * (3.0D - 2.0D * progress);
    }

    public static double between(double motion, double installed, double ejected) {
        if (!(motion > 0.0D)) return installed;
        if (motion >= DURATION_TICKS) return ejected;
        // The same easing runs forward here. Halfway through, the result is the midpoint of
        // installed and ejected.
        double progress = motion / DURATION_TICKS;
        return installed + (ejected - installed)
                * (progress * progress * (3.0D - 2.0D * progress));
    }

    /** A slot change, or a new sequence on an occupied slot, starts a motion; the initial state does not. */
    public static boolean starts(boolean initial, int oldOccupied, int newOccupied,
            int slot, long oldStart, long newStart) {
        int bit = 1 << slot;
        // Invalid slots never start a motion, and a new start on an empty slot does not count.
        return !initial && ModuleRackGeometry.validSlot(slot)
                && (((oldOccupied ^ newOccupied) & bit) != 0
                || (newOccupied & bit) != 0 && newStart != oldStart);
    }
}
