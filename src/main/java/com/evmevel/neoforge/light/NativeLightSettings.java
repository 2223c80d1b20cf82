/*
 * Wraps a LightData value so it can be created fresh, read from a block's CompoundTag, or written
 * back to one through ModernHousingTags. itemFields writes into an empty tag and then removes two
 * live fields. Saved holds a private copy of a source tag, so each edit is written over that copy
 * and keys the write does not replace are kept.
 */
package com.evmevel.neoforge.light;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.persistence.LightData;
import com.evmevel.redstone.ChannelList;

import java.util.Objects;
import java.util.function.IntUnaryOperator;

import net.minecraft.nbt.CompoundTag;

/** Light settings stored in and read from a block's tag. */
public record NativeLightSettings(LightData light) {
    public NativeLightSettings {
        // A record built with a null LightData fails at once, so every instance can call light
        // without a null check.
        Objects.requireNonNull(light);
    }

    public static NativeLightSettings fresh() {
        return new NativeLightSettings(LightData.fresh());
    }

    public static NativeLightSettings read(
        CompoundTag root, ChannelList channels, IntUnaryOperator material) {
        // The channel list is null-checked here, and only channels.first() reaches LightData.read;
        // any other channels in the list do not affect what is read.
        return new NativeLightSettings(LightData.read(
            new ModernHousingTags(root), Objects.requireNonNull(channels).first(), material));
    }

    public void write(CompoundTag root) {
        light.write(new ModernHousingTags(root));
    }

    /** Written settings without the live signal and group power fields. */
    public CompoundTag itemFields() {
        CompoundTag result = new CompoundTag();
        write(result);
        // Both keys are removed after the full write, so all other written keys stay in the
        // result; CompoundTag.remove does nothing when a key is absent.
        result.remove("JoinedSignalLevel");
        result.remove("LightGroupPowered");
        return result;
    }

    /** Keeps a copy of the original tag so edits preserve its other fields. */
    public static final class Saved {
        private final CompoundTag original;
        public final NativeLightSettings settings;

        public Saved(CompoundTag root, ChannelList channels, IntUnaryOperator material) {
            // Reading from the copy means later changes to the caller's root affect neither
            // settings nor what unchanged and edited return.
            original = root.copy();
            settings = read(original, channels, material);
        }

        public CompoundTag unchanged() {
            return original.copy();
        }

        public CompoundTag edited(NativeLightSettings next) {
            // Each call starts from a fresh copy of the same original, so repeated edits never
            // build on each other and callers may change the result freely.
            CompoundTag result = original.copy();
            next.write(result);
            return result;
        }
    }
}
