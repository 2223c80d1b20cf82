/*
 * Immutable trapdoor configuration: persisted choices, a redstone channel list, a cover facing,
 * and hinge side and rotation flags for diagonal trapdoors. read normalises each stored value
 * before the constructor checks the ranges, and item writes the settings back as a tag. Saved
 * keeps the original tag so an edit merges over it and keys not handled here are kept.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.persistence.TrapdoorData;
import com.evmevel.redstone.ChannelList;

import net.minecraft.nbt.CompoundTag;

public record NativeTrapdoorSettings(
        TrapdoorData choices,
        ChannelList channels,
        int facing,
        int hingeSide,
        boolean rotationFlipped,
        boolean diagonal) {
    public NativeTrapdoorSettings {
        // Invariants: facing is in 0..3 and hingeSide in 0..2, and neither choices nor channels
        // may be null.
        if (choices == null || channels == null || facing < 0 || facing > 3
                || hingeSide < 0 || hingeSide > 2)
            throw new IllegalArgumentException("Invalid trapdoor choices");
    }

    private static final String DEFAULT_ART =
            "imported_trapdoors_cyan_lit_armored_sci_fi_hatch_4";

    /**
     * TEXTURE is resolved on the first call to defaultTexture, not when the record class loads, so
     * the catalog must be filled by then. If the artwork is missing, class setup fails, and later
     * calls fail too.
     */
    private static final class Defaults {
        static final int TEXTURE = resolveDefaultTexture();
    }

    public static int defaultTexture() {
        return Defaults.TEXTURE;
    }

    private static int resolveDefaultTexture() {
        for (int i = 0; i < ModernFinishCatalog.ENTRIES.size(); i++) {
            if (ModernFinishCatalog.ENTRIES.get(i).id().equals(DEFAULT_ART)) {
                return ModernFinishCatalog.storedChoice(i);
            }
        }
        throw new IllegalStateException("Default trapdoor artwork missing");
    }

    public static NativeTrapdoorSettings read(CompoundTag tag, boolean diagonal) {
        var data = TrapdoorData.read(
                new ModernHousingTags(tag), diagonal,
                defaultTexture(), ModernFinishCatalog::storedChoice);
        // A negative stored channel is clamped to 0.
        ChannelList written = ChannelList.of(Math.max(0, tag.getInt("RedstoneChannel")));
        ChannelList channels = written;
        // A malformed channel array falls back to the single stored channel.
        if (tag.contains("RedstoneChannels", 11))
            try { channels = ChannelList.of(tag.getIntArray("RedstoneChannels")); } catch (IllegalArgumentException ignored) {}
        return new NativeTrapdoorSettings(
                data, channels,
                Math.abs(tag.getInt("TrapdoorCoverFacing") % 4),
                diagonal ? Math.max(0, Math.min(2, tag.getInt("DiagonalHingeSide"))) : 0,
                diagonal && tag.getBoolean("DiagonalRotationFlipped"), diagonal);
    }

    public CompoundTag item(boolean offsetEligible) {
        CompoundTag tag = new CompoundTag();
        choices.write(new ModernHousingTags(tag));
        // Cover facing is written only for regular trapdoors that are offset-eligible.
        if (!diagonal && offsetEligible) tag.putInt("TrapdoorCoverFacing", facing);
        // The first channel also goes in the single-channel key, and the full list goes in the
        // array that read prefers.
        tag.putInt("RedstoneChannel", channels.first());
        tag.putIntArray("RedstoneChannels", channels.toArray());
        if (diagonal) {
            tag.putInt("DiagonalHingeSide", hingeSide);
            tag.putBoolean("DiagonalRotationFlipped", rotationFlipped);
            // Position 2 sets HalfHeight and position 1 sets FullWidth, matching the fallback
            // order in diagonalMode; position 0 clears both.
            tag.putBoolean("DiagonalHalfHeight", choices.position == 2);
            tag.putBoolean("DiagonalFullWidth", choices.position == 1);
        }
        return tag;
    }

    /**
     * Keeps the original item tag so keys not handled here survive an edit.
     */
    public static final class Saved {
        private final CompoundTag retained;
        public final NativeTrapdoorSettings settings;

        public Saved(CompoundTag tag, boolean diagonal) {
            // Copying means later changes to the caller's tag do not alter what is kept.
            retained = tag.copy();
            settings = read(tag, diagonal);
        }

        public CompoundTag unchanged() {
            return retained.copy();
        }

        public CompoundTag edited(NativeTrapdoorSettings next, boolean offsetEligible) {
            if (next.diagonal() != settings.diagonal())
                throw new IllegalArgumentException("Trapdoor family cannot change");
            // Keys written by item overwrite the retained ones. Keys that item leaves out, such as
            // TrapdoorCoverFacing when not eligible, keep their old values.
            CompoundTag tag = retained.copy();
            tag.merge(next.item(offsetEligible));
            return tag;
        }
    }
}
