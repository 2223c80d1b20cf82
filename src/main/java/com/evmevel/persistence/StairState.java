/*
 * Holds a Segmented Stairs tread size and roll. It reads them from HousingTags with fallbacks,
 * writes them to PrimitiveData under StairTread and StairRoll, and packs both into one int.
 */
package com.evmevel.persistence;

import com.evmevel.ramp.ControllerPlatform;

/**
 * Saved Segmented Stairs tread size and roll.
 */
public final class StairState {
    public static final String TREAD = "StairTread", ROLL = "StairRoll";
    public final int tread, roll;

    public StairState(int tread, int roll) {
        this.tread = tread;
        this.roll = roll;
    }

    /**
     * Roll must be 0–2; tread validity is decided by ControllerPlatform.validTreadPixels.
     */
    public static boolean valid(int tread, int roll) {
        return ControllerPlatform.validTreadPixels(tread)
                && roll >= 0 && roll <= 2;
    }

    /** Falls back to 8 when the tread is missing or invalid. */
    public static int readTread(boolean present, int tread) {
        return present && ControllerPlatform.validTreadPixels(tread) ? tread : 8;
    }

    /**
     * Clamps to 0–2, so 5 becomes 2 and −1 becomes 0.
     */
    public static int readRoll(int roll) {
        return Math.max(0, Math.min(2, roll));
    }

    /**
     * A missing or invalid tread becomes 8, and the roll is clamped.
     */
    public static StairState read(HousingTags tag) {
        return new StairState(readTread(tag.containsInt(TREAD),
                tag.getInt(TREAD)), readRoll(tag.getInt(ROLL)));
    }

    /** Tread in the low bits, roll from bit 5. */
    public static int packed(int tread, int roll) {
        // Tread 16 with roll 2 gives 16 | 64 = 80. A tread of 32 or more would reach the roll
        // bits.
        return tread | (roll << 5);
    }

    public int packed() {
        return packed(tread, roll);
    }

    public void write(PrimitiveData tag) {
        write(tag, tread, roll);
    }

    public static void write(PrimitiveData tag, int tread, int roll) {
        tag.putInt(TREAD, tread);
        tag.putInt(ROLL, roll);
    }
}
