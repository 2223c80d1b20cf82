/*
 * Clamps screen modes and speed indices, and turns a speed index and redstone state into frame
 * time and playback mode.
 */
package com.evmevel.animation;

/**
 * Display modes (0 off, 1 static, 2 animated) and the three animation speeds (0 slow, 1 normal,
 * 2 fast) of screens and triggers.
 */
public final class ScreenBehavior {
    public static final int MODE_OFF = 0, MODE_STATIC = 1, MODE_ANIMATED = 2;
    public static final int DEFAULT_SPEED_INDEX = 1;
    /** Game ticks each animation frame stays up, by speed index. */
    private static final int[] FRAME_TICKS = {8, 4, 2};

    private ScreenBehavior() {
    }

    public static boolean validSpeedIndex(int index) {
        return index >= 0 && index < FRAME_TICKS.length;
    }

    public static int clampSpeedIndex(int index) {
        return Math.max(0, Math.min(FRAME_TICKS.length - 1, index));
    }

    public static int clampMode(int mode) {
        return Math.max(MODE_OFF, Math.min(MODE_ANIMATED, mode));
    }

    public static int animationTicks(int speedIndex) {
        // Out-of-range indices are clamped first, so index 5 gives 2 ticks and index -1 gives 8.
        return FRAME_TICKS[clampSpeedIndex(speedIndex)];
    }

    /**
     * The playback a redstone-driven display shows: without redstone the base mode, otherwise the
     * base mode while powered (an off base plays animated) and off while unpowered.
     */
    public static int effectiveMode(int baseMode, boolean redstoneEnabled, boolean powered) {
        int base = clampMode(baseMode);
        if (!redstoneEnabled) {
            return base;
        }
        // E.g. base off with redstone enabled and powered plays animated; base static with
        // redstone enabled but unpowered is off.
        return powered ? (base == MODE_OFF ? MODE_ANIMATED : base) : MODE_OFF;
    }
}
