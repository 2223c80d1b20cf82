/*
 * Represents a control's mount pose as one of 64 shared instances, one for each combination of
 * height, tilt and direction from 0 to 3. of validates the values and returns the cached instance.
 * read builds a pose from housing tags, with migration and defaults, and write stores the values
 * with a version marker. Equal poses are always the same instance, yet equals and hashCode still
 * compare values.
 */
package com.evmevel.persistence;

/**
 * The mount pose of a mounted control: base height in steps of 2/16 block, tilt in steps of 15
 * degrees and the tilt direction in quarter turns, each 0 to 3.
 */
public final class ControlMountSettings {
    public static final int MAX = 3;
    /**
     * The index is height + tilt * 4 + direction * 16, and the static block inverts it. For
     * example, index 54 gives 54 % 4 = 2, 54 / 4 % 4 = 1 and 54 / 16 = 3, and of(2, 1, 3) returns
     * that entry.
     */
    private static final ControlMountSettings[] CACHE = new ControlMountSettings[64];

    static {
        for (int i = 0; i < CACHE.length; i++) {
            CACHE[i] = new ControlMountSettings(i % 4, i / 4 % 4, i / 16);
        }
    }

    public final int height, tilt, direction;

    private ControlMountSettings(int height, int tilt, int direction) {
        this.height = height;
        this.tilt = tilt;
        this.direction = direction;
    }

    public static boolean valid(int height, int tilt, int direction) {
        return height >= 0 && height <= MAX && tilt >= 0 && tilt <= MAX && direction >= 0 && direction <= MAX;
    }

    public static ControlMountSettings of(int height, int tilt, int direction) {
        if (!valid(height, tilt, direction)) {
            throw new IllegalArgumentException("Invalid control mount " + height + "/" + tilt + "/" + direction);
        }
        return CACHE[height + tilt * 4 + direction * 16];
    }

    /**
     * Saves from before ControlMountVersion 2 could hold tilts past the last step; they keep the
     * steepest tilt. Versioned saves are taken as they are.
     */
    public static int migratedTilt(int tilt, boolean versioned) {
        // Example: an unversioned tilt of 5 becomes 3, while a versioned 5 stays 5 and read then
        // rejects it; negative tilts are never clamped.
        return versioned || tilt < 0 ? tilt : Math.min(MAX, tilt);
    }

    /** Reads BaseHeight, BaseTilt and TiltDirection; a missing or invalid pose takes the defaults. */
    public static ControlMountSettings read(HousingTags tag, int height, int tilt, int direction) {
        // Each missing key takes its own default, so a partial tag mixes stored and default
        // values; the defaults must be valid, or of throws.
        int h = tag.containsInt("BaseHeight") ? tag.getInt("BaseHeight") : height;
        int t = tag.containsInt("BaseTilt")
                ? migratedTilt(tag.getInt("BaseTilt"), tag.containsInt("ControlMountVersion")) : tilt;
        int d = tag.containsInt("TiltDirection") ? tag.getInt("TiltDirection") : direction;
        return valid(h, t, d) ? of(h, t, d) : of(height, tilt, direction);
    }

    public static void write(HousingTags tag, int height, int tilt, int direction) {
        // The version marks the tilt as already migrated, so read never clamps it again; write
        // does not validate its arguments.
        tag.putInt("ControlMountVersion", 2);
        tag.putInt("BaseHeight", height);
        tag.putInt("BaseTilt", tilt);
        tag.putInt("TiltDirection", direction);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ControlMountSettings m && m.height == height && m.tilt == tilt && m.direction == direction;
    }

    @Override
    public int hashCode() {
        // Equals the cache index, so every valid pose gets a distinct hash.
        return height + tilt * 4 + direction * 16;
    }

    @Override
    public String toString() {
        return "ControlMountSettings[height=" + height + ", tilt=" + tilt + ", direction=" + direction + "]";
    }
}
