/*
 * Converts a block's saved NBT into a copier payload tag for one housing family. capture first
 * runs the transmission migration, then reads housing, join policy, stair, wall, glass, frame,
 * redstone channel and transmission settings from the migrated tag, writing only the keys the
 * family's flags call for. undo builds on capture but rereads face choices from the unmigrated
 * saved tag with faces forced on. connected builds on undo, adding ceiling and wall placement keys
 * and optionally stripping directional keys. Unknown family ids and uninstallable transmission
 * ownership both end in IllegalArgumentException.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.items.CopiedDirectionality;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.redstone.NativeTransmissionMigration;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.PanelPlayback;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.HousingSettings;
import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.persistence.StairState;
import com.evmevel.persistence.WallSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;
import com.evmevel.surface.TextureJoinSettings;

import net.minecraft.nbt.CompoundTag;

public final class NativeCopifierHousingCapture {
    /**
     * Each constant pairs a block id with flags that decide which keys capture writes: faces gates
     * face_textures, side gates side_texture, diagonal gates the diagonal geometry, pane gates the
     * porthole and glass keys, glass gates framed and keeps the join direction, and stairs gates
     * tread and roll. For example, PORTHOLE sets only side and pane, so it gets side_texture and
     * the glass keys but no face_textures.
     */
    public enum Family {
        CUBE("programmable_block", true, false, false, false, false, false),
        SLAB("programmable_slab", true, true, false, false, false, false),
        STAIRS("programmable_stairs", true, true, false, false, false, true),
        WALL("programmable_wall", false, false, false, false, false, false),
        PORTHOLE("programmable_porthole_wall", false, true, false, true, false, false),
        FULL_PORTHOLE("programmable_porthole_block", false, true, false, true, false, false),
        DIAGONAL("programmable_diagonal_wall", false, false, true, false, false, false),
        DIAGONAL_PORTHOLE("programmable_diagonal_porthole", false, true, true, true, false, false),
        DIAGONAL_GLASS("programmable_diagonal_glass", false, false, true, true, true, false);

        final String id;
        final boolean faces,
                side,
                diagonal,
                pane,
                glass,
                stairs;

        Family(
                String id,
                boolean faces,
                boolean side,
                boolean diagonal,
                boolean pane,
                boolean glass,
                boolean stairs) {
            this.id = id;
            this.faces = faces;
            this.side = side;
            this.diagonal = diagonal;
            this.pane = pane;
            this.glass = glass;
            this.stairs = stairs;
        }

        /**
         * A linear scan for an exact id match; a null or unknown id matches nothing and throws.
         */
        public static Family of(String id) {
            for (Family family : values()) if (family.id.equals(id)) return family;
            throw new IllegalArgumentException("Unsupported housing family: " + id);
        }
    }

    public static CompoundTag capture(Family family, CompoundTag saved) {
        // Every later read goes through the migrated tag rather than saved, so the migration has
        // to succeed before anything is read.
        NativeTransmissionMigration.Result migration = NativeTransmissionMigration.read(saved);
        if (!migration.installable()) throw new IllegalArgumentException("Unsupported installed transmission ownership");
        CompoundTag tag = migration.install();
        ModernHousingTags access = new ModernHousingTags(tag);
        HousingSettings housing = HousingSettings.read(access, 0, family.faces,
                ModernFinishCatalog::storedChoice, ModernFinishCatalog::validChoice);
        CompoundTag out = new CompoundTag();
        TextureJoinSettings policy = TextureJoinSettings.read(access);
        // Non-glass pane families whose porthole joining is off get a join direction of zero while
        // keeping parity. For example, PORTHOLE with joinPortholes false and a stored direction 3,
        // parity 1 writes Direction 0, Parity 1. DIAGONAL_GLASS keeps its stored direction because
        // glass is set.
        if (family.pane && !family.glass && !WallSettings.read(access).joinPortholes)
            policy = new TextureJoinSettings(0, policy.parity);
        CompoundTag policyTag = new CompoundTag();
        policyTag.putInt("Direction", policy.direction);
        policyTag.putInt("Parity", policy.parity);
        out.put("texture_join_policy", policyTag);
        out.putInt("wall_texture", housing.mainTexture);
        if (family.side) out.putInt("side_texture", housing.sideTexture);
        out.putBoolean("slab_tile_sides", housing.tileSides);
        out.putInt("texture_layout", housing.layout());
        if (family.faces) {
            CompoundTag faces = new CompoundTag();
            faces.putBoolean("enabled", housing.facesEnabled);
            // Choices are written only when faces are enabled, so a disabled entry carries just
            // enabled=false.
            if (housing.facesEnabled) faces.putIntArray("choices", housing.faces());
            out.put("face_textures", faces);
        }
        if (family.stairs) {
            StairState stairs = StairState.read(access);
            out.putInt("stair_tread", stairs.tread);
            out.putInt("stair_roll", stairs.roll);
        }
        // Walls are read for every family because both the diagonal and pane branches use these
        // values.
        WallSettings walls = WallSettings.read(access);
        if (family.diagonal) {
            out.putBoolean("diagonal_full_width", walls.fullWidth);
            CompoundTag geometry = new CompoundTag();
            geometry.putInt("mode", WallSettings.geometry(walls.halfHeight, walls.fullWidth));
            geometry.putInt("fill", walls.fill);
            geometry.putInt("join", walls.join);
            out.put("diagonal_geometry", geometry);
        }
        if (family.pane) {
            // Invalid glass finishes fall back to -1
            PanelGlassSettings glass = PanelGlassSettings.read(access, value -> value == -1 || ModernFinishCatalog.validChoice(value) ? value : -1);
            out.putBoolean("join", walls.joinPortholes);
            out.putInt("porthole_shape", walls.portholeShape);
            out.putInt("glass_shade", glass.shade);
            out.putInt("glass_tint", glass.tint);
            out.putInt("glass_material", glass.material);
            CompoundTag layout = new CompoundTag();
            layout.putBoolean("Stretch", glass.stretch);
            layout.putInt("Mode", glass.textureLayout());
            layout.putBoolean("TextureJoin", glass.textureJoin);
            // Playback settings come from the raw migrated tag, not through the housing accessor,
            // and are added to the same glass_layout compound.
            PanelPlayback.read(tag).writeSettings(layout);
            out.put("glass_layout", layout);
            if (family.glass) out.putBoolean("framed", glass.framed);
        }
        // Frames are validated on read, then written back through a fresh accessor so
        // FrameAppearance uses the same key layout as the housing tags.
        FrameSettings frames = FrameSettings.read(access, NativeWallEntity::validFrame, NativeWallEntity::validSurface, ModernFinishCatalog::validChoice);
        CompoundTag frameTag = new CompoundTag();
        frames.write(new ModernHousingTags(frameTag));
        out.put("FrameAppearance", frameTag);
        // The single legacy channel is the fallback and is clamped at zero, so RedstoneChannel -5
        // gives channel 0. Type 11 is the NBT int-array id; if ChannelList rejects the array, the
        // fallback stays.
        ChannelList channels = ChannelList.of(Math.max(0, tag.getInt("RedstoneChannel")));
        if (tag.contains("RedstoneChannels", 11))
            try { channels = ChannelList.of(tag.getIntArray("RedstoneChannels")); } catch (IllegalArgumentException ignored) {}
        // One channel or none is stored as a plain int and more as an int array, so the NBT type
        // of redstone_channel depends on the count.
        if (channels.size() <= 1) out.putInt("redstone_channel", channels.first());
        else out.putIntArray("redstone_channel", channels.toArray());
        // Transmission keys are read from the migrated snapshot.
        CompoundTag main = tag.getCompound("ForgeData").getCompound("VandorTransmission").getCompound("main");
        CompoundTag transmission = new CompoundTag();
        // Type 3 is NBT int and type 1 is byte, which holds booleans. Each reader gets whether the
        // key is present with that type, the raw value and a fallback to use otherwise.
        transmission.putInt("Range", TransmissionSettings.readRange(main.contains("Range", 3), main.getInt("Range"), true));
        transmission.putBoolean("Local", TransmissionSettings.readLocal(main.contains("Local", 1), main.getBoolean("Local"), false));
        transmission.putIntArray("Channels", TransmissionSettings.readChannels(main.contains("Channels", 11), main.getIntArray("Channels"), ChannelList.EMPTY).toArray());
        out.put("Transmission", transmission);
        return out;
    }

    public static CompoundTag undo(Family family, CompoundTag saved) {
        CompoundTag out = capture(family, saved);
        // Face choices are read from the saved tag, with faces always enabled.
        if (family.faces)
            out.getCompound("face_textures").putIntArray("choices",
                    HousingSettings.read(new ModernHousingTags(saved), 0, true, ModernFinishCatalog::storedChoice,
                            ModernFinishCatalog::validChoice).faces());
        return out;
    }

    /**
     * Placement keys come from the unmigrated saved tag, layered on the undo payload.
     */
    public static CompoundTag connected(Family family, CompoundTag saved, boolean ignoreDirectionality) {
        CompoundTag out = undo(family, saved);
        ModernHousingTags access = new ModernHousingTags(saved);
        out.putBoolean("placement_ceiling", saved.getBoolean("CeilingMounted"));
        // CeilingPosition is clamped to 0..2, so 5 becomes 2 and -3 becomes 0; if it is absent,
        // the value is -1.
        out.putInt("placement_ceiling_position", saved.contains("CeilingPosition", 3)
                ? Math.max(0, Math.min(2, saved.getInt("CeilingPosition"))) : -1);
        // A missing or negative wallPosition becomes -1, and anything above 2 is capped at 2.
        int wall = access.contains("wallPosition") ? access.getInt("wallPosition") : -1;
        out.putInt("placement_wall_position", wall < 0 ? -1 : Math.min(2, wall));
        // Passing out::remove lets strip delete the directional keys from the finished payload in
        // place.
        if (ignoreDirectionality) CopiedDirectionality.strip(out::remove);
        return out;
    }

    private NativeCopifierHousingCapture() {
    }
}
