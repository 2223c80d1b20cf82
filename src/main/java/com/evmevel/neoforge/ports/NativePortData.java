/*
 * Converts a port Configuration to and from fixed CompoundTag keys. write stores every field,
 * including faces as six enum ordinals. read requires every key except PortHousing with exact tag
 * types, range-checks ordinals and flags, and throws IllegalArgumentException instead of falling
 * back to defaults. The Configuration constructor adds its own checks, so each Configuration built
 * here also meets the redstone-mode and non-null rules.
 */
package com.evmevel.neoforge.ports;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.ports.ResourcePortSettings;
import com.evmevel.redstone.ChannelList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/** Strict persistence of a resource port configuration. */
public final class NativePortData {
    private NativePortData() {
    }

    public record Configuration(
            ResourcePortSettings settings,
            int redstoneMode,
            ChannelList channels
    ) {
        /**
         * Rejects null settings or channels and any redstone mode outside 0–2; a stored mode of 3,
         * for example, makes read throw here.
         */
        public Configuration {
            if (settings == null || redstoneMode < 0 || redstoneMode > 2 || channels == null) {
                throw new IllegalArgumentException("Invalid resource port configuration");
            }
        }
    }

    /** Fresh defaults for a port placed from the given side. */
    public static Configuration placed(int side) {
        // A new port starts with redstone mode 0 and no channels; its settings come from
        // ResourcePortSettings.placed for the given side.
        return new Configuration(ResourcePortSettings.placed(side), 0, ChannelList.EMPTY);
    }

    public static void write(CompoundTag tag, Configuration configuration) {
        ResourcePortSettings settings = configuration.settings;
        // Faces are written in side order 0–5 as ordinals, and read maps them back through
        // Face.values(), so reordering the Face constants would change the meaning of saved data.
        int[] faces = new int[6];
        for (int side = 0; side < 6; side++) {
            faces[side] = settings.face(side).ordinal();
        }
        tag.putInt("PortHousing", settings.housingChoice);
        tag.putIntArray("PortFaces", faces);
        tag.putLong("PortThroughput", settings.throughput);
        tag.putBoolean("PortPullInputs", settings.pullInputs);
        tag.putInt("PortOnTexture", settings.onTexture.ordinal());
        tag.putInt("PortRedstoneMode", configuration.redstoneMode);
        tag.putIntArray("RedstoneChannels", configuration.channels.toArray());
    }

    public static Configuration read(CompoundTag tag) {
        // putBoolean writes a byte tag, which is why the pull flag is checked as TAG_BYTE.
        // PortHousing is the only optional key.
        if (!tag.contains("PortFaces", Tag.TAG_INT_ARRAY)
                || !tag.contains("PortThroughput", Tag.TAG_LONG)
                || !tag.contains("PortPullInputs", Tag.TAG_BYTE)
                || !tag.contains("PortOnTexture", Tag.TAG_INT)
                || !tag.contains("PortRedstoneMode", Tag.TAG_INT)
                || !tag.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)) {
            throw new IllegalArgumentException("Incomplete resource port configuration");
        }
        int housingChoice = tag.contains("PortHousing") ? tag.getInt("PortHousing") : -1;
        // A missing key means the default housing (-1). A present key must be an
        // int that is either -1 or a valid housing choice.
        if (tag.contains("PortHousing")
                && (!tag.contains("PortHousing", Tag.TAG_INT)
                || housingChoice != -1
                && !ModernFinishCatalog.validChoice(housingChoice))) {
            throw new IllegalArgumentException("Invalid port housing");
        }

        int[] packed = tag.getIntArray("PortFaces");
        // The length check comes before indexing, so a short array is rejected instead of raising
        // an index error.
        if (packed.length != 6) {
            throw new IllegalArgumentException("Invalid resource port face count");
        }
        ResourcePortSettings.Face[] faces = new ResourcePortSettings.Face[6];
        for (int side = 0; side < faces.length; side++) {
            // Each ordinal is range-checked before it indexes Face.values().
            if (packed[side] < 0 || packed[side] > 2) {
                throw new IllegalArgumentException("Invalid resource port face mode");
            }
            faces[side] = ResourcePortSettings.Face.values()[packed[side]];
        }

        int artwork = tag.getInt("PortOnTexture");
        // getBoolean treats any nonzero byte as true, so the explicit 0–1 check makes a stored
        // byte of 2 fail rather than read as true. The texture ordinal is limited to 0–2 before it
        // indexes OnTexture.values().
        if (artwork < 0 || artwork > 2
                || tag.getByte("PortPullInputs") < 0
                || tag.getByte("PortPullInputs") > 1) {
            throw new IllegalArgumentException("Invalid port artwork/pull mode");
        }
        // The redstone mode is not range-checked in read itself; the Configuration constructor
        // rejects it if it falls outside 0–2.
        return new Configuration(
                new ResourcePortSettings(
                        faces,
                        tag.getLong("PortThroughput"),
                        tag.getBoolean("PortPullInputs"),
                        ResourcePortSettings.OnTexture.values()[artwork],
                        housingChoice),
                tag.getInt("PortRedstoneMode"),
                ChannelList.of(tag.getIntArray("RedstoneChannels")));
    }
}
