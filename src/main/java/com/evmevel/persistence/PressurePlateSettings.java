/*
 * Holds a pressure plate's texture, output mode and sensitivity, and supplies the static rules
 * that turn entity counts into redstone levels and stored ints into valid settings.
 */
package com.evmevel.persistence;

public final class PressurePlateSettings {

    public static final String TEXTURE = "PlateTexture";
    public static final String MODE = "PlateMode";
    public static final String SENSITIVITY = "PlateSensitivity";
    public static final String OUTPUT = "PlateOutput";

    public final int texture;
    public final int mode;
    public final int sensitivity;

    public PressurePlateSettings(int texture, int mode, int sensitivity) {
        // Mode and sensitivity each take 0, 1 or 2; savedMode and savedSensitivity clamp stored
        // values into this range.
        if (texture < 0 || mode < 0 || mode > 2 || sensitivity < 0 || sensitivity > 2) {
            throw new IllegalArgumentException("Invalid pressure plate settings");
        }
        this.texture = texture;
        this.mode = mode;
        this.sensitivity = sensitivity;
    }

    public static int level(int value) { return Math.max(0, Math.min(15, value)); }

    // Wood is all-or-nothing; Stone gives one redstone point per entity up to 15;
    // Heavy gives one redstone point per ten entities up to 150.
    public static int measure(int sensitivity, int entities, boolean woodPlayer) {
        // Heavy example: 25 entities give ceil(25 / 150 * 15) = 3, any count above 150 is capped
        // and gives 15, and negative counts read as zero.
        if (sensitivity == 0) return woodPlayer ? 15 : 0;
        int capacity = sensitivity == 1 ? 15 : 150;
        int count = Math.min(Math.max(0, entities), capacity);
        return count == 0 ? 0 : (int) Math.ceil((float) count / capacity * 15.0F);
    }

    // Mode zero never emits, mode one passes the level through, mode two inverts it.
    public static int output(int mode, int physical) {
        int clamped = level(physical);
        // In mode 2 any level above zero outputs 0 and a level of 0 outputs 15; modes outside 0..2
        // also give 0.
        return mode == 1 ? clamped : mode == 2 && clamped == 0 ? 15 : 0;
    }

    /**
     * Wood plates (sensitivity 0) hold for 20 ticks after release, the others for 10.
     */
    public static int releaseTicks(int sensitivity) { return sensitivity == 0 ? 20 : 10; }

    /**
     * A missing or mistyped mode falls back to 1, which passes the level through.
     */
    public static int savedMode(boolean typedInt, int mode) { return typedInt ? Math.max(0, Math.min(2, mode)) : 1; }

    public static int savedSensitivity(int sensitivity) { return Math.max(0, Math.min(2, sensitivity)); }

    public void write(PrimitiveData tag) {
        tag.putInt(TEXTURE, texture);
        tag.putInt(MODE, mode);
        tag.putInt(SENSITIVITY, sensitivity);
    }
}
