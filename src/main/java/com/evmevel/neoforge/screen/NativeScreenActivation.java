/*
 * Holds DisplayActivationData as an immutable record and moves it to and from a DisplayActivation
 * compound in block NBT, checking texture choices through ModernFinishCatalog. read passes whether
 * the compound exists, together with its mode and its texture, playback and speed arrays, and maps
 * the data's LEGACY value onto the shared LEGACY instance. configure and inheritUnset return new
 * instances, and inheritUnset returns this when nothing changes.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.persistence.DisplayActivationData;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record NativeScreenActivation(DisplayActivationData data) {
    public static final NativeScreenActivation LEGACY = new NativeScreenActivation(DisplayActivationData.LEGACY);

    public NativeScreenActivation {
        Objects.requireNonNull(data);
    }

    public static NativeScreenActivation read(CompoundTag root) {
        // getCompound gives an empty compound when the key is absent, so the field reads below
        // then give defaults; the presence flag tells DisplayActivationData which case it is.
        CompoundTag tag = root.getCompound("DisplayActivation");
        DisplayActivationData value = DisplayActivationData.read(
            root.contains("DisplayActivation", Tag.TAG_COMPOUND),
            tag.getInt("Mode"),
            tag.getIntArray("Textures"),
            tag.getIntArray("Playback"),
            tag.getIntArray("Speeds"),
            ModernFinishCatalog::validChoice,
            ModernFinishCatalog::storedChoice
        );
        return value == DisplayActivationData.LEGACY ? LEGACY : new NativeScreenActivation(value);
    }

    public NativeScreenActivation configure(int mode, int state, int texture, int playback, int speed) {
        return new NativeScreenActivation(
            data.configure(mode, state, texture, playback, speed, ModernFinishCatalog::validChoice)
        );
    }

    public NativeScreenActivation inheritUnset(int texture, int playback, int speed) {
        DisplayActivationData next = data.inheritUnset(data.mode, texture, playback, speed);
        return next == data ? this : new NativeScreenActivation(next);
    }

    public void write(CompoundTag root) {
        // A negative mode removes the whole compound, so a later read sees it as absent.
        if (data.mode < 0) {
            root.remove("DisplayActivation");
            return;
        }
        // Starts from a copy of any existing compound, so keys other than these four survive the
        // rewrite.
        CompoundTag saved = root.getCompound("DisplayActivation").copy();
        saved.putInt("Mode", data.mode);
        saved.putIntArray("Textures", data.textures());
        saved.putIntArray("Playback", data.playback());
        saved.putIntArray("Speeds", data.speeds());
        root.put("DisplayActivation", saved);
    }
}
