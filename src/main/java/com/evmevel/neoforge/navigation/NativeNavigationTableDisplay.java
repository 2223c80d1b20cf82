/*
 * Holds the navigation table's playback settings (animation on or off, a speed from 0 to 2,
 * redstone activation) and converts them to and from NBT. Reading rejects present keys of the
 * wrong type or range, and writing stores only values that differ from DEFAULT, so a default table
 * adds no keys.
 */
package com.evmevel.neoforge.navigation;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record NativeNavigationTableDisplay(boolean animated, int speed, boolean redstone) {
    public static final NativeNavigationTableDisplay DEFAULT = new NativeNavigationTableDisplay(true, 1, false);
    public static final String ANIMATED = "NavigationAnimated";
    public static final String SPEED = "NavigationSpeed";
    public static final String REDSTONE = "NavigationRedstone";
    /**
     * A speed outside 0..2 throws, so every instance, including those decoded from network bytes,
     * stays in range.
     */
    public NativeNavigationTableDisplay { if (speed < 0 || speed > 2) throw new IllegalArgumentException("Navigation Table playback speed"); }
    public static NativeNavigationTableDisplay read(CompoundTag tag) {
        int legacy = DEFAULT.speed; if (tag.contains(SPEED)) { if (!tag.contains(SPEED, Tag.TAG_INT)) throw new IllegalArgumentException("Navigation Table speed type"); legacy = tag.getInt(SPEED); }
        return new NativeNavigationTableDisplay(flag(tag, ANIMATED, DEFAULT.animated), legacy, flag(tag, REDSTONE, DEFAULT.redstone));
    }
    /**
     * A present key must be a byte of 0 or 1; any other type or value throws instead of being
     * coerced.
     */
    private static boolean flag(CompoundTag tag, String key, boolean fallback) { if (!tag.contains(key)) return fallback; if (!tag.contains(key, Tag.TAG_BYTE) || tag.getByte(key) < 0 || tag.getByte(key) > 1) throw new IllegalArgumentException("Navigation Table flag " + key); return tag.getBoolean(key); }
    void write(CompoundTag tag) { if (animated != DEFAULT.animated) tag.putBoolean(ANIMATED, animated); if (speed != DEFAULT.speed) tag.putInt(SPEED, speed); if (redstone != DEFAULT.redstone) tag.putBoolean(REDSTONE, redstone); }
}
