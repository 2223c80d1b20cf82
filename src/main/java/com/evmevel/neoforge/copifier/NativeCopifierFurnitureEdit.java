/*
 * Copies a plate's redstone transmission settings. capture writes the channels both as
 * "redstone_channel" and inside "Transmission", together with range, local flag, mount rotation
 * and an active flag. prepare validates a copied tag and builds a PlatePlan from the plate's
 * current values, and apply hands that plan to the plate. Unlike the door and glass edits, a
 * present key of the wrong type throws instead of being ignored.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.plate.NativePlateEntity;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeCopifierFurnitureEdit {
    public record PlatePlan(ChannelList channels, int range, boolean local, int rotation,
                            boolean applicable) {}

    public static CompoundTag capture(NativePlateEntity tile) {
        CompoundTag out = new CompoundTag();
        ChannelList channels = tile.getRedstoneChannels();
        if (channels.size() <= 1) out.putInt("redstone_channel", channels.first());
        else out.putIntArray("redstone_channel", channels.toArray());
        CompoundTag transmission = new CompoundTag();
        transmission.putIntArray("Channels", channels.toArray());
        transmission.putInt("Range", tile.transmissionRange());
        transmission.putBoolean("Local", tile.localRedstone());
        out.put("Transmission", transmission);
        out.putInt("switch_rotation", tile.mountRotation());
        // The active flag only records whether output is above 0; prepare checks its type but
        // never applies it.
        out.putBoolean("active", tile.output() > 0);
        return out;
    }

    public static PlatePlan prepare(NativePlateEntity tile, CompoundTag t) {
        if (!NativeCopiedSettingsValidation.valid(t)) {
            throw new IllegalArgumentException("Invalid copied furniture");
        }
        ChannelList channels = tile.getRedstoneChannels();
        int range = tile.transmissionRange();
        int rotation = tile.mountRotation();
        boolean local = tile.localRedstone();
        boolean applicable = false;
        // When both keys are present, the channels from "Transmission", read next, replace these.
        if (t.contains("redstone_channel")) {
            if (t.contains("redstone_channel", Tag.TAG_INT_ARRAY)) {
                channels = ChannelList.of(t.getIntArray("redstone_channel"));
            } else if (t.contains("redstone_channel", Tag.TAG_INT)) {
                channels = ChannelList.of(Math.max(0, t.getInt("redstone_channel")));
            } else throw new IllegalArgumentException("Invalid plate channels");
            applicable = true;
        }
        if (t.contains("Transmission")) {
            if (!t.contains("Transmission", Tag.TAG_COMPOUND)) {
                throw new IllegalArgumentException("Invalid transmission");
            }
            CompoundTag transmission = t.getCompound("Transmission");
            channels = ChannelList.of(transmission.getIntArray("Channels"));
            range = transmission.getInt("Range");
            local = transmission.getBoolean("Local");
            applicable = true;
        }
        if (t.contains("switch_rotation")) {
            if (!t.contains("switch_rotation", Tag.TAG_INT)) {
                throw new IllegalArgumentException("Invalid stored plate rotation");
            }
            // floorMod keeps rotation in 0..3 for any input. Example: -1 becomes 3 and 5 becomes
            // 1.
            rotation = Math.floorMod(t.getInt("switch_rotation"), 4);
            applicable = true;
        }
        if (t.contains("active")) {
            if (!t.contains("active", Tag.TAG_BYTE)) throw new IllegalArgumentException("Invalid source flag");
            applicable = true;
        }
        // The final channel and range pair is checked even when no key was present, so the plate's
        // own current values must also pass.
        if (!TransmissionSettings.validConfiguration(channels, range)) {
            throw new IllegalArgumentException("Invalid plate transmission");
        }
        return new PlatePlan(channels, range, local, rotation, applicable);
    }

    /**
     * A plan that is not applicable returns false without calling the plate; otherwise the result
     * of configureCopiedTransmission is returned.
     */
    public static boolean apply(NativePlateEntity tile, PlatePlan plan) {
        return plan.applicable && tile.configureCopiedTransmission(
                plan.channels, plan.range, plan.local, plan.rotation);
    }

    private NativeCopifierFurnitureEdit() {}
}
