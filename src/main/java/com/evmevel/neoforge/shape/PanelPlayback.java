/*
 * Holds a validated playback mode and speed for panel glass, and reads and writes them as NBT
 * bytes through `GlassPlaybackData`. The anonymous `ByteTag` adapter lets that shared code put and
 * remove keys on a `CompoundTag`.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.persistence.GlassPlaybackData;

import net.minecraft.nbt.CompoundTag;

public record PanelPlayback(int mode, int speed) {
    public static final PanelPlayback DEFAULT = new PanelPlayback(1, 1);

    private static final GlassPlaybackData.ByteTag<CompoundTag> TAG =
            new GlassPlaybackData.ByteTag<>() {
                @Override
                public void putByte(CompoundTag tag, String key, byte value) {
                    tag.putByte(key, value);
                }

                @Override
                public void remove(CompoundTag tag, String key) {
                    tag.remove(key);
                }
            };

    public PanelPlayback {
        // Any value rejected by `GlassPlaybackData.valid` throws, so every instance holds valid
        // values.
        if (!GlassPlaybackData.valid(mode) || !GlassPlaybackData.valid(speed)) {
            throw new IllegalArgumentException("Invalid panel playback");
        }
    }

    public static PanelPlayback read(CompoundTag tag) {
        // Type 1 is the NBT byte tag, so the presence flag passed on says whether the key holds a
        // byte.
        int mode = GlassPlaybackData.read(tag.contains("GlassPlaybackMode", 1),
                tag.getByte("GlassPlaybackMode"));
        int speed = GlassPlaybackData.read(tag.contains("GlassPlaybackSpeed", 1),
                tag.getByte("GlassPlaybackSpeed"));
        // The default pair (1, 1) reuses the shared `DEFAULT` instance.
        return mode == 1 && speed == 1 ? DEFAULT : new PanelPlayback(mode, speed);
    }

    public void write(CompoundTag tag) {
        GlassPlaybackData.write(TAG, tag, mode, speed);
    }

    public void writeSettings(CompoundTag tag) {
        GlassPlaybackData.writeSettings(TAG, tag, mode, speed);
    }
}
