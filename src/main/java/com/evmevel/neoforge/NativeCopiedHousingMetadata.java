/*
 * Builds and edits the NBT carried with a copied housing. snapshot merges freshly written housing
 * settings with sanitized frame, redstone channel, transmission and mounting data from a retained
 * tag. edit writes validated values on top of a migrated tag. Both keep a scalar RedstoneChannel
 * next to the RedstoneChannels array and store transmission settings under ForgeData,
 * VandorTransmission, main.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.redstone.NativeTransmissionMigration;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.HousingSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeCopiedHousingMetadata {
    /**
     * The result is a new tag, so retained keys not copied below are dropped.
     */
    public static CompoundTag snapshot(HousingSettings housing, CompoundTag retained) {
        CompoundTag out = new CompoundTag();
        housing.write(new ModernHousingTags(out));
        // Frame data is read through the wall and finish validators before being written into the
        // output.
        FrameSettings.read(new ModernHousingTags(retained),
                        NativeWallEntity::validFrame, NativeWallEntity::validSurface,
                        ModernFinishCatalog::validChoice)
                .write(new ModernHousingTags(out));
        // Scalar fallback: a missing key reads as 0 and a negative value is raised to 0; an array
        // ChannelList rejects keeps this value.
        ChannelList channels = ChannelList.of(
                Math.max(0, retained.getInt("RedstoneChannel")));
        if (retained.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)) {
            try {
                channels = ChannelList.of(retained.getIntArray("RedstoneChannels"));
            } catch (IllegalArgumentException ignored) {
                // Preserve the scalar compatibility fallback above.
            }
        }
        // Both forms are written from one list, so the scalar always equals the first array entry.
        out.putInt("RedstoneChannel", channels.first());
        out.putIntArray("RedstoneChannels", channels.toArray());
        // getCompound yields an empty tag for any missing level, so an absent chain simply leaves
        // every field unset below.
        CompoundTag original = retained.getCompound("ForgeData")
                .getCompound("VandorTransmission").getCompound("main");
        CompoundTag main = new CompoundTag();
        // Each reader is told whether the key exists with the expected tag type, because plain get
        // calls return zero-like values for absent keys.
        main.putInt("Range", TransmissionSettings.readRange(
                original.contains("Range", Tag.TAG_INT),
                original.getInt("Range"), true));
        main.putBoolean("Local", TransmissionSettings.readLocal(
                original.contains("Local", Tag.TAG_BYTE),
                original.getBoolean("Local"), false));
        main.putIntArray("Channels", TransmissionSettings.readChannels(
                original.contains("Channels", Tag.TAG_INT_ARRAY),
                original.getIntArray("Channels"), ChannelList.EMPTY).toArray());
        CompoundTag all = new CompoundTag();
        all.put("main", main);
        CompoundTag forge = new CompoundTag();
        forge.put("VandorTransmission", all);
        out.put("ForgeData", forge);
        // A missing CeilingMounted reads as false and is still written; the two position keys are
        // copied only when present.
        out.putBoolean("CeilingMounted", retained.getBoolean("CeilingMounted"));
        if (retained.contains("CeilingPosition", Tag.TAG_INT)) {
            out.putInt("CeilingPosition", retained.getInt("CeilingPosition"));
        }
        String wall = "wallPosition";
        if (retained.contains(wall)) {
            out.putInt(wall, retained.getInt(wall));
        }
        return out;
    }

    /**
     * The local flag needs no check; both channel lists must be non-null and the range must pass
     * validRange.
     */
    public static boolean valid(FrameSettings frames, ChannelList channels,
            int range, ChannelList transmitted) {
        return NativeWallEntity.valid(frames) && channels != null
                && transmitted != null && TransmissionSettings.validRange(range);
    }

    public static CompoundTag edit(CompoundTag current, FrameSettings frames,
            ChannelList channels, int range, boolean local, ChannelList transmitted) {
        // The whole edit is refused before any tag is touched.
        if (!valid(frames, channels, range, transmitted)) {
            throw new IllegalArgumentException("Invalid copied housing metadata");
        }
        NativeTransmissionMigration.Result migration =
                NativeTransmissionMigration.read(current);
        // Edits are only applied when the current transmission data can be migrated into the
        // installed form.
        if (!migration.installable()) {
            throw new IllegalArgumentException("Unsupported installed transmission ownership");
        }
        CompoundTag next = migration.install();
        frames.write(new ModernHousingTags(next));
        next.putInt("RedstoneChannel", channels.first());
        next.putIntArray("RedstoneChannels", channels.toArray());
        // getCompound returns a detached empty tag when the key is missing, so both levels are put
        // back to attach them.
        CompoundTag forge = next.getCompound("ForgeData");
        CompoundTag settings = forge.getCompound("VandorTransmission");
        // The main entry is replaced outright, not merged with the migrated one.
        CompoundTag main = new CompoundTag();
        main.putInt("Range", range);
        main.putBoolean("Local", local);
        main.putIntArray("Channels", transmitted.toArray());
        settings.put("main", main);
        forge.put("VandorTransmission", settings);
        next.put("ForgeData", forge);
        return next;
    }

    private NativeCopiedHousingMetadata() {
    }
}
