/*
 * Converts copy settings to and from an NBT compound with exactly five keys. read rejects any tag
 * whose key set differs or whose value types are wrong, so missing or extra keys fail instead of
 * defaulting.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.copier.core.CopySettings;
import com.evmevel.redstone.ChannelList;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

final class NativeCopySettingsData {
    static CompoundTag write(CopySettings settings) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Height", settings.height);
        tag.putInt("Increment", settings.increment);
        tag.putInt("Activation", settings.activation);
        tag.putIntArray("Channels", settings.channels.toArray());
        tag.putBoolean("Chip", settings.chip);
        return tag;
    }

    static CopySettings read(CompoundTag tag) {
        // Chip is stored as a byte by putBoolean; only 0 or 1 is accepted, so a byte of 2 fails
        // rather than reading as true.
        if (!tag.getAllKeys().equals(Set.of(
            "Height", "Increment", "Activation", "Channels", "Chip")) ||
            !tag.contains("Height", Tag.TAG_INT) ||
            !tag.contains("Increment", Tag.TAG_INT) ||
            !tag.contains("Activation", Tag.TAG_INT) ||
            !tag.contains("Channels", Tag.TAG_INT_ARRAY) ||
            !tag.contains("Chip", Tag.TAG_BYTE) ||
            tag.getByte("Chip") < 0 || tag.getByte("Chip") > 1)
            throw new IllegalArgumentException("Copy recipe settings schema");
        return new CopySettings(tag.getInt("Height"), tag.getInt("Increment"),
            tag.getInt("Activation"), ChannelList.of(tag.getIntArray("Channels")),
            tag.getBoolean("Chip"));
    }

    private NativeCopySettingsData() {}
}
