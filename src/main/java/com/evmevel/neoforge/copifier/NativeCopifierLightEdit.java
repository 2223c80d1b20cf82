/*
 * Converts a light block's stored tag to and from a flat tag of copied settings. normalize
 * rebuilds the block tag from what the screen, light, frame and transmission settings readers
 * accept. capture turns that normalized tag into copied-settings keys such as "light_face_texture"
 * and "redstone_channel". prepare applies a copied tag to the normalized fields and returns a Plan
 * with the edited fields and a flag saying whether any copied key concerned this block. prepare
 * also calls capture on its half-edited fields to decide whether the transmission entry really
 * changes.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.light.ProgrammableLightPolicy;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.light.NativeLightBlock;
import com.evmevel.neoforge.light.NativeLightSettings;
import com.evmevel.neoforge.screen.NativeScreenArtworkMigration;
import com.evmevel.neoforge.screen.NativeScreenCatalog;
import com.evmevel.neoforge.screen.NativeScreenSettings;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.LightData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;
import com.evmevel.tiles.HousingFinishCatalog;
import com.evmevel.tiles.ProgrammableLightTextures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeCopifierLightEdit {
    /**
     * Copies the tag when built and again on each read, so neither the caller's tag nor a returned
     * tag can change the stored fields.
     */
    public record Plan(boolean applicable, CompoundTag fields) {
        public Plan {
            fields = fields.copy();
        }

        public CompoundTag fields() {
            return fields.copy();
        }
    }

    /**
     * Gives the fallback when the key is absent or holds another tag type, so a byte or string
     * under the key is ignored.
     */
    private static int integer(CompoundTag tag, String key, int fallback) {
        return tag.contains(key, Tag.TAG_INT) ? tag.getInt(key) : fallback;
    }

    /**
     * Booleans are stored as byte tags, so only a byte entry counts; getBoolean reads any nonzero
     * byte as true.
     */
    private static boolean flag(CompoundTag tag, String key, boolean fallback) {
        return tag.contains(key, Tag.TAG_BYTE) ? tag.getBoolean(key) : fallback;
    }

    /**
     * The result holds only what the settings writers below produce, plus a rebuilt transmission
     * entry, so unknown keys in the current tag do not survive.
     */
    private static CompoundTag normalize(CompoundTag current) {
        CompoundTag normalized = NativeScreenArtworkMigration.normalize(
                current,
                NativeScreenCatalog.INSTANCE
        );
        // Every reader below works on the migrated tag, not the raw one.
        NativeScreenSettings inherited = NativeScreenSettings.read(
                normalized,
                NativeScreenCatalog.INSTANCE
        );
        CompoundTag out = new CompoundTag();
        inherited.write(out);
        // Light settings are read against the channel list from the screen settings, so the screen
        // settings have to be read first.
        NativeLightSettings.read(
                normalized,
                inherited.channels(),
                NativeScreenCatalog.INSTANCE::material
        ).write(out);
        // Frame entries pass through the catalog's frame, surface and material checks before they
        // are written into the output.
        FrameSettings.read(
                new ModernHousingTags(normalized),
                NativeScreenCatalog.INSTANCE::validFrame,
                NativeScreenCatalog.INSTANCE::validFrameSurface,
                NativeScreenCatalog.INSTANCE::validMaterial
        ).write(new ModernHousingTags(out));
        // getCompound gives an empty tag for a missing key, so a tag with no ForgeData path ends
        // with an empty saved and no ForgeData at all.
        CompoundTag saved = normalized.getCompound("ForgeData")
                .getCompound("VandorTransmission").getCompound("main");
        if (!saved.isEmpty()) {
            CompoundTag main = new CompoundTag();
            // Each transmission field is read with a flag saying whether it is present, so
            // TransmissionSettings can use its default when the entry is missing or has the wrong
            // type.
            main.putIntArray("Channels", TransmissionSettings.readChannels(
                    saved.contains("Channels", Tag.TAG_INT_ARRAY),
                    saved.getIntArray("Channels"),
                    ChannelList.EMPTY
            ).toArray());
            main.putInt("Range", TransmissionSettings.readRange(
                    saved.contains("Range", Tag.TAG_INT), saved.getInt("Range"), true));
            main.putBoolean("Local", TransmissionSettings.readLocal(
                    saved.contains("Local", Tag.TAG_BYTE), saved.getBoolean("Local"), false));
            // ForgeData is rebuilt to hold only the transmission "main" entry, and anything else
            // under ForgeData in the current tag is dropped.
            CompoundTag all = new CompoundTag();
            all.put("main", main);
            CompoundTag forge = new CompoundTag();
            forge.put("VandorTransmission", all);
            out.put("ForgeData", forge);
        }
        return out;
    }

    /**
     * Builds the copied-settings tag from the normalized block tag. prepare reads the same keys
     * back.
     */
    public static CompoundTag capture(
            NativeLightBlock.Kind kind, CompoundTag current) {
        CompoundTag fields = normalize(current);
        NativeScreenSettings inherited = NativeScreenSettings.read(
                fields,
                NativeScreenCatalog.INSTANCE
        );
        LightData light = NativeLightSettings.read(
                fields,
                inherited.channels(),
                NativeScreenCatalog.INSTANCE::material
        ).light();
        CompoundTag out = new CompoundTag();
        out.putInt("wall_texture", inherited.housing().mainTexture);
        out.putString("primary_kind", "light");
        out.putInt("primary_texture", light.texture);
        // A negative face texture means no face was chosen, so a derived index is exported
        // instead. For example, if legacyCount() gave 10 and clamp left texture 3 as it is, the
        // value would be 13.
        out.putInt("light_face_texture",
                light.faceTexture < 0
                        ? HousingFinishCatalog.legacyCount() + ProgrammableLightTextures.clamp(light.texture)
                        : light.faceTexture);
        out.putInt("light_off_face_texture", light.offFaceTexture);
        out.putInt("light_level", light.configuredLevel);
        CompoundTag signal = new CompoundTag();
        signal.putBoolean("Brightness", light.signalBrightness);
        signal.putInt("Offset", light.offset);
        out.put("signal_settings", signal);
        // Only FRAME blocks export their small-input setting. Every other kind exports false.
        out.putBoolean("small_input",
                kind == NativeLightBlock.Kind.FRAME && inherited.scalar().smallInput);
        out.putBoolean("slab_tile_sides", inherited.housing().tileSides);
        out.putInt("texture_layout", inherited.housing().layout());
        out.putInt("redstone_trigger", light.trigger);
        out.putBoolean("join", light.join);
        out.putBoolean("active", light.manualOn);
        ChannelList channels = inherited.channels();
        // A list of at most one channel is written as a single int taken from first(), and a
        // longer list as an int array. prepare accepts both forms.
        if (channels.size() <= 1) {
            out.putInt("redstone_channel", channels.first());
        } else {
            out.putIntArray("redstone_channel", channels.toArray());
        }
        CompoundTag frames = new CompoundTag();
        FrameSettings.read(
                new ModernHousingTags(fields),
                NativeScreenCatalog.INSTANCE::validFrame,
                NativeScreenCatalog.INSTANCE::validFrameSurface,
                NativeScreenCatalog.INSTANCE::validMaterial
        ).write(new ModernHousingTags(frames));
        out.put("FrameAppearance", frames);
        CompoundTag saved = fields.getCompound("ForgeData")
                .getCompound("VandorTransmission").getCompound("main");
        // Unlike normalize, this always writes a Transmission compound, filled with
        // TransmissionSettings defaults when nothing is saved.
        CompoundTag transmission = new CompoundTag();
        transmission.putIntArray("Channels", TransmissionSettings.readChannels(
                saved.contains("Channels", Tag.TAG_INT_ARRAY),
                saved.getIntArray("Channels"),
                ChannelList.EMPTY
        ).toArray());
        transmission.putInt("Range", TransmissionSettings.readRange(
                saved.contains("Range", Tag.TAG_INT), saved.getInt("Range"), true));
        transmission.putBoolean("Local", TransmissionSettings.readLocal(
                saved.contains("Local", Tag.TAG_BYTE), saved.getBoolean("Local"), false));
        out.put("Transmission", transmission);
        return out;
    }

    /**
     * Returns the normalized fields changed by the copied values. A null or empty values tag gives
     * a non-applicable Plan with the fields unchanged, and values that fail validation throw
     * IllegalArgumentException.
     */
    public static Plan prepare(
            NativeLightBlock.Kind kind, CompoundTag current, CompoundTag values) {
        CompoundTag fields = normalize(current);
        if (values == null || values.isEmpty()) {
            return new Plan(false, fields);
        }
        if (!NativeCopiedSettingsValidation.valid(values)) {
            throw new IllegalArgumentException("Invalid copied Light settings");
        }
        NativeScreenSettings inherited = NativeScreenSettings.read(
                fields,
                NativeScreenCatalog.INSTANCE
        );
        LightData old = NativeLightSettings.read(
                fields,
                inherited.channels(),
                NativeScreenCatalog.INSTANCE::material
        ).light();
        // A trigger outside 0..2 falls back to the old one, so a copied 5 keeps the current
        // trigger.
        int trigger = integer(values, "redstone_trigger", old.trigger);
        if (trigger < 0 || trigger > 2) {
            trigger = old.trigger;
        }
        int face = values.contains("light_face_texture", Tag.TAG_INT)
                ? ModernFinishCatalog.storedChoice(values.getInt("light_face_texture"))
                : old.faceTexture;
        // A negative copied off-face value is stored as -1 without going through storedChoice. A
        // non-negative value goes through storedChoice, like the on-face value.
        int off = values.contains("light_off_face_texture", Tag.TAG_INT)
                ? values.getInt("light_off_face_texture") < 0
                ? -1
                : ModernFinishCatalog.storedChoice(values.getInt("light_off_face_texture"))
                : old.offFaceTexture;
        // getString gives an empty string for a missing key, so the primary texture is copied only
        // when primary_kind is exactly "light".
        boolean selected = "light".equals(values.getString("primary_kind"));
        int texture = selected && values.contains("primary_texture", Tag.TAG_INT)
                ? ProgrammableLightTextures.clamp(values.getInt("primary_texture"))
                : old.texture;
        if (kind == NativeLightBlock.Kind.FRAME
                && values.contains("small_input", Tag.TAG_BYTE)) {
            fields.putBoolean("smallInput", values.getBoolean("small_input"));
        }
        // Tile sides and texture layout are kept in step, and texture_layout wins when both are
        // given. For example, with tile false and layout 0, copied values true and 2 first give
        // tile true and layout 1, then layout 2 and tile false.
        boolean tile = inherited.housing().tileSides;
        int layout = inherited.housing().layout();
        if (values.contains("slab_tile_sides", Tag.TAG_BYTE)
                && tile != values.getBoolean("slab_tile_sides")) {
            tile = values.getBoolean("slab_tile_sides");
            layout = tile ? 1 : 0;
        }
        if (values.contains("texture_layout", Tag.TAG_INT)
                && layout != values.getInt("texture_layout")) {
            layout = values.getInt("texture_layout");
            tile = layout == 1;
        }
        fields.putInt("MainTextureLayout", layout);
        fields.putBoolean("SlabTileSides", tile);
        // getCompound gives an empty tag when signal_settings is missing, so signal values are
        // only used when hasSignal is true.
        CompoundTag signal = values.getCompound("signal_settings");
        boolean hasSignal = values.contains("signal_settings", Tag.TAG_COMPOUND);
        // The level is clamped to 0..15 and the offset to -15..15, so a copied level of 20 becomes
        // 15. The joined level and joined power always come from the old data, and the manual on
        // state changes only when the trigger allows a manual toggle.
        LightData next = new LightData(
                texture,
                face,
                off,
                Math.max(0, Math.min(15, integer(values, "light_level", old.configuredLevel))),
                hasSignal ? signal.getBoolean("Brightness") : old.signalBrightness,
                hasSignal ? Math.max(-15, Math.min(15, signal.getInt("Offset"))) : old.offset,
                old.joinedLevel,
                ProgrammableLightPolicy.manualToggleAllowed(trigger)
                        ? flag(values, "active", old.manualOn)
                        : old.manualOn,
                flag(values, "join", old.join),
                trigger,
                old.joinedPower
        );
        // Writes the merged light data over the light keys in fields. The layout keys set above
        // are separate keys.
        new NativeLightSettings(next).write(fields);
        // A copied wall texture also sets HousingTextureVersion to 1 next to the stored choice.
        if (values.contains("wall_texture", Tag.TAG_INT)) {
            fields.putInt("housingTexture",
                    ModernFinishCatalog.storedChoice(values.getInt("wall_texture")));
            fields.putInt("HousingTextureVersion", 1);
        }
        ChannelList channels = inherited.channels();
        // A copied array that ChannelList rejects leaves the inherited channels. A single int is
        // raised to at least 0, so -3 becomes channel 0.
        if (values.contains("redstone_channel", Tag.TAG_INT_ARRAY)) {
            try {
                channels = ChannelList.of(values.getIntArray("redstone_channel"));
            } catch (IllegalArgumentException ignored) {
                // An invalid copied list keeps the inherited channels.
            }
        } else if (values.contains("redstone_channel", Tag.TAG_INT)) {
            channels = ChannelList.of(Math.max(0, values.getInt("redstone_channel")));
        }
        // Both channel keys are always rewritten, even when values has no channel entry.
        fields.putIntArray("RedstoneChannels", channels.toArray());
        fields.putInt("RedstoneChannel", channels.first());
        // Copied frame appearance goes through the same catalog checks as in normalize before it
        // overwrites the frame keys.
        if (values.contains("FrameAppearance", Tag.TAG_COMPOUND)) {
            FrameSettings.read(
                    new ModernHousingTags(values.getCompound("FrameAppearance")),
                    NativeScreenCatalog.INSTANCE::validFrame,
                    NativeScreenCatalog.INSTANCE::validFrameSurface,
                    NativeScreenCatalog.INSTANCE::validMaterial
            ).write(new ModernHousingTags(fields));
        }
        if (values.contains("Transmission", Tag.TAG_COMPOUND)) {
            CompoundTag source = values.getCompound("Transmission");
            CompoundTag desired = new CompoundTag();
            desired.putIntArray("Channels", ChannelList.of(source.getIntArray("Channels")).toArray());
            desired.putInt("Range", source.getInt("Range"));
            desired.putBoolean("Local", source.getBoolean("Local"));
            // Compares the copy with what capture would export from the current fields. An equal
            // copy leaves ForgeData untouched, and a different one replaces only "main", because
            // ForgeData and VandorTransmission are copied with their other entries kept.
            if (!desired.equals(capture(kind, fields).getCompound("Transmission"))) {
                CompoundTag forge = fields.getCompound("ForgeData").copy();
                CompoundTag all = forge.getCompound("VandorTransmission").copy();
                all.put("main", desired);
                forge.put("VandorTransmission", all);
                fields.put("ForgeData", forge);
            }
        }
        // The plan is applicable when light is the selected primary kind, a frame or transmission
        // compound is present, or any listed key exists with any tag type.
        boolean applicable = selected
                || values.contains("FrameAppearance", Tag.TAG_COMPOUND)
                || values.contains("Transmission", Tag.TAG_COMPOUND);
        for (String key : new String[]{
                "texture_layout", "slab_tile_sides", "small_input", "light_face_texture",
                "light_off_face_texture", "join", "redstone_channel", "redstone_trigger",
                "wall_texture", "light_level", "signal_settings", "active"
        }) {
            applicable |= values.contains(key);
        }
        return new Plan(applicable, fields);
    }

    private NativeCopifierLightEdit() {
    }
}
