package com.evmevel.gear.core;

/**
 * Validation, clamping and animation helpers for legacy telescopic gear settings.
 *
 * <p>Mode is 0 to 2, where 1 and 2 follow a signal and 0 is manual. Pixels range from 0 to 64
 * in steps of eight. Size ranges from 0 to 4; non-wheeled gear only accepts size 0 or 4.
 */
public final class LegacyLandingSettings {
    public final int mode;
    public final int pixels;
    public final int size;

    public LegacyLandingSettings(int mode, int pixels, int size, boolean nonWheeled) {
        if (!valid(mode, pixels, size, nonWheeled))
            throw new IllegalArgumentException("Invalid telescopic settings");
        this.mode = mode;
        this.pixels = pixels;
        this.size = size;
    }

    /**
     * Sizes 1 to 3 pass only for wheeled gear, so a non-wheeled size 2 is rejected while a wheeled
     * one is accepted.
     */
    public static boolean valid(int mode, int pixels, int size, boolean nonWheeled) {
        return mode >= 0 && mode <= 2 && pixels >= 0 && pixels <= 64 && pixels % 8 == 0
                && size >= 0 && size <= 4 && (!nonWheeled || size == 0 || size == 4);
    }

    /**
     * An absent mode defaults to 1, which follows the signal. A present value is clamped, so 5
     * becomes 2 and -1 becomes 0.
     */
    public static int mode(boolean defined, int value) {
        return defined ? Math.max(0, Math.min(2, value)) : 1;
    }

    /** An absent value defaults to 16; a present value is clamped and rounded to whole eighths. */
    public static int pixels(boolean defined, int value) {
        // For example, 20 gives 20 / 8 = 2.5, which rounds to 3, giving 24. A value of 100 clamps
        // to 64.
        return defined ? Math.round(Math.max(0, Math.min(64, value)) / 8f) * 8 : 16;
    }

    public static int size(int value) {
        return Math.max(0, Math.min(4, value));
    }

    public static boolean usesLargeModularParts(int size) {
        return size >= 3;
    }

    public static int modularExtenders(int pixels) {
        // Gives one extender per started 16 pixels and never fewer than one: 0 and 8 give 1, 17
        // gives 2, and 64 gives 4.
        return Math.max(1, (Math.max(0, Math.min(64, pixels)) + 15) / 16);
    }

    /** Clamps to [0, 4]; non-finite values become zero. */
    public static float progress(float value) {
        return Float.isFinite(value) ? Math.max(0, Math.min(4, value)) : 0;
    }

    public static float target(boolean extended, int pixels) {
        // Sixteen pixels make one block, so the largest setting of 64 targets 4, which is the
        // upper clamp of progress.
        return extended ? pixels / 16f : 0;
    }

    /**
     * Moves 0.05 per call toward the target without overshooting it, so going from 0 to 4 takes 80
     * calls.
     */
    public static float advance(float progress, float target) {
        return progress < target ? Math.min(target, progress + 0.05f)
                : Math.max(target, progress - 0.05f);
    }

    public static boolean automaticTarget(int mode, boolean powered) {
        // Mode 1 follows the signal and mode 2 inverts it. Manual mode 0 throws here.
        if (mode < 1 || mode > 2) throw new IllegalArgumentException("Manual target has no automatic value");
        return mode == 1 ? powered : !powered;
    }

    public static float pistonAnchor(int size) {
        // Sizes 3 and 4 share 14 pixels. For example, size 0 anchors at 12 / 16 = 0.75.
        int pixels = size == 0 ? 12 : size == 1 ? 14 : size == 2 ? 15 : 14;
        return pixels / 16f;
    }

    public static float pistonLength(int size) {
        return (size == 0 ? 2f : size == 1 ? 1f : size == 2 ? 0.5f : 1f) / 16f;
    }
}
