/*
 * Reads a tile's stored Screen power and returns 0 unless it is an int tag within 0..15; a stored
 * 20 or a missing tag both give 0.
 */
package com.evmevel.neoforge.screen;

import net.minecraft.nbt.CompoundTag;

/** Projections of native Screen values stored in NBT. */
public final class NativeScreenProjection {
    private NativeScreenProjection() {}

    public static int power(CompoundTag tag) {
        int value=tag.getInt("NativeScreenPower");
        return tag.contains("NativeScreenPower",net.minecraft.nbt.Tag.TAG_INT) && value >= 0
                && value<=15?value:0;
    }
}
