/*
 * Pairs stored redstone-light data with its list of redstone channels and keeps the two
 * consistent: the light's own channel must equal the first listed channel. read builds both from a
 * compound tag, capture derives new settings from the current redstone power state, and write
 * stores them back. Saved keeps a copy of the tag it was read from, so edits are written over that
 * copy rather than onto an empty tag.
 */
package com.evmevel.neoforge.propulsion;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.persistence.RedstoneLightData;
import com.evmevel.redstone.ChannelList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record NativeRedstoneLightSettings(RedstoneLightData data, ChannelList channels) {
    public NativeRedstoneLightSettings {
        // Rejects null parts and any pair whose data channel differs from the first listed
        // channel; read meets this rule by passing channels.first() into RedstoneLightData.read.
        if (data == null || channels == null || data.channel != channels.first()) {
            throw new IllegalArgumentException("Redstone-light primary channel mismatch");
        }
    }

    public static NativeRedstoneLightSettings read(CompoundTag root) {
        // Starts from the single RedstoneChannel value and clamps negatives to 0, so -3 becomes
        // channel 0; a missing key also reads as 0.
        ChannelList channels = ChannelList.of(Math.max(0, root.getInt("RedstoneChannel")));
        if (root.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)) {
            try {
                // A stored int array replaces the single channel, but if ChannelList.of rejects it
                // with IllegalArgumentException, the single channel is kept.
                channels = ChannelList.of(root.getIntArray("RedstoneChannels"));
            } catch (IllegalArgumentException ignored) { /* primary alone */ }
        }
        return new NativeRedstoneLightSettings(
                RedstoneLightData.read(
                        new ModernHousingTags(root), channels.first(),
                        ModernFinishCatalog::storedChoice),
                channels);
    }

    public NativeRedstoneLightSettings capture(boolean redstonePowered) {
        RedstoneLightData next = data.capture(redstonePowered);
        // Returns this same instance when data.capture hands back its receiver, so callers can
        // detect "no change" by reference equality.
        return next == data ? this : new NativeRedstoneLightSettings(next, channels);
    }

    public void write(CompoundTag target) {
        data.write(new ModernHousingTags(target));
        // Channels are always written as the int array, which read prefers over the single value.
        target.putIntArray("RedstoneChannels", channels.toArray());
    }

    public static final class Saved {
        private final CompoundTag original;
        public final NativeRedstoneLightSettings settings;

        public Saved(CompoundTag root) {
            // The tag is copied before reading, so later changes to the caller's tag don't reach
            // unchanged or edited.
            original = root.copy();
            settings = read(root);
        }

        public CompoundTag unchanged() { return original.copy(); }

        public CompoundTag edited(NativeRedstoneLightSettings next) {
            // Each call writes onto a fresh copy of the original, so keys that write does not
            // touch stay exactly as they were read.
            CompoundTag result = original.copy();
            next.write(result);
            return result;
        }
    }
}
