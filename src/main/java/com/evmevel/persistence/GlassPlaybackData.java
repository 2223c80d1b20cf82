package com.evmevel.persistence;

/**
 * Playback mode and speed of programmable glass, each 0 to 2 and 1 by default, stored as the bytes
 * GlassPlaybackMode and GlassPlaybackSpeed.
 */
public final class GlassPlaybackData {
    public static final String MODE = "GlassPlaybackMode", SPEED = "GlassPlaybackSpeed";
    public static final int DEFAULT = 1;

    private GlassPlaybackData() {
    }

    /** Writes and removes byte keys on a host compound. */
    public interface ByteTag<T> {
        void putByte(T tag, String key, byte value);

        void remove(T tag, String key);
    }

    public static boolean valid(int value) {
        return value >= 0 && value <= 2;
    }

    /** A stored valid byte, otherwise the default. */
    public static int read(boolean contains, byte value) {
        return contains && valid(value) ? value : DEFAULT;
    }

    /** Block data: defaults are left out, so an untouched block carries neither key. */
    public static <T> void write(ByteTag<T> access, T tag, int mode, int speed) {
        require(mode, speed);
        put(access, tag, MODE, mode);
        put(access, tag, SPEED, speed);
    }

    /** Copied settings: both keys always, so applying them also restores the defaults. */
    public static <T> void writeSettings(ByteTag<T> access, T tag, int mode, int speed) {
        require(mode, speed);
        access.putByte(tag, MODE, (byte) mode);
        access.putByte(tag, SPEED, (byte) speed);
    }

    private static <T> void put(ByteTag<T> access, T tag, String key, int value) {
        if (value == DEFAULT) {
            access.remove(tag, key);
        } else {
            access.putByte(tag, key, (byte) value);
        }
    }

    private static void require(int mode, int speed) {
        if (!valid(mode) || !valid(speed)) {
            throw new IllegalArgumentException("Invalid glass playback " + mode + "/" + speed);
        }
    }
}
