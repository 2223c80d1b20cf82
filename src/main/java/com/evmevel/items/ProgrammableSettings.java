/*
 * Copies a programmable block's settings into a flat NBT tag, writes such a tag back, and can
 * attach it to a block item. capture and apply both go through ProgrammableTarget.settingsPos, so
 * the same device block is read and written. For TileEntityAnimatedScreenSelector, housing and
 * applyHousing use named appearance keys. Any other tile's full save is carried minus its place
 * keys, and frame appearance and redstone channels are added for every tile that has them. apply
 * checks edit permission and records undo before writing, then marks the tile dirty and sends a
 * block update only if something was applied.
 */
package com.evmevel.items;

import com.evmevel.persistence.WallSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * The Duplifier's copied settings of a programmable block: a flat tag whose keys are the option
 * keys of DuplifierOptionCatalog (plus the dependent keys DuplifierSettingSelection names), so the
 * tool's mask prunes them. Housing blocks (the screen tile) write their appearance keys as the
 * port's housing capture does; any other tile carries its saved settings under
 * "block_configuration".
 */
public final class ProgrammableSettings {
    /** The item tag a crafted, configured block carries until it is placed. */
    public static final String ITEM_TAG = "CopiedRampSettings";
    /** Keys of a tile's save that belong to its place, not its settings. */
    private static final String[] PLACE_KEYS = { "x", "y", "z", "id", "ForgeData", "ForgeCaps", "owner", "Owner",
            "ownerMost", "ownerLeast", "OwnerMost", "OwnerLeast" };

    /**
     * Only static methods; no instances.
     */
    private ProgrammableSettings() {}

    /** The settings of the block at pos (or of the device it belongs to); null when it has none. */
    public static NBTTagCompound capture(World world, BlockPos pos) {
        if (world == null || pos == null) return null;
        BlockPos target = ProgrammableTarget.settingsPos(world, pos);
        TileEntity tile = world.func_175625_s(target);
        // No tile at the resolved position means nothing to capture.
        if (tile == null) return null;
        NBTTagCompound out = new NBTTagCompound();
        if (tile instanceof TileEntityAnimatedScreenSelector) housing((TileEntityAnimatedScreenSelector) tile, out);
        else {
            // The full save; stripping the place keys keeps the source's coordinates, id and owner
            // out of the copy.
            NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
            for (String key : PLACE_KEYS) saved.func_82580_o(key);
            // Added only if keys remain once the place keys are gone.
            if (!saved.func_82582_d()) out.func_74782_a("block_configuration", saved);
        }
        // Frame appearance is captured alongside either branch above.
        FrameAppearance frame = FrameAppearance.of(tile);
        if (frame != null) {
            NBTTagCompound frameTag = new NBTTagCompound();
            frame.write(frameTag);
            out.func_74782_a("FrameAppearance", frameTag);
        }
        if (tile instanceof RedstoneChannelMember) {
            ChannelList channels = ((RedstoneChannelMember) tile).getRedstoneChannels();
            // An int for zero or one channel, an int array for more (as the port writes it).
            if (channels.size() <= 1) out.func_74768_a("redstone_channel", channels.first());
            else out.func_74783_a("redstone_channel", channels.toArray());
        }
        // A tag with nothing in it becomes null, matching the "no settings" case.
        return out.func_82582_d() ? null : out;
    }

    /**
     * Writes each appearance value under the key applyHousing reads back. Related values are
     * grouped into nested tags for the join policy, faces, diagonal geometry, glass layout and
     * trigger.
     */
    private static void housing(TileEntityAnimatedScreenSelector tile, NBTTagCompound out) {
        TextureJoinSettings policy = tile.textureJoin();
        NBTTagCompound policyTag = new NBTTagCompound();
        policyTag.func_74768_a("Direction", policy.direction);
        policyTag.func_74768_a("Parity", policy.parity);
        out.func_74782_a("texture_join_policy", policyTag);
        out.func_74768_a("wall_texture", tile.getHousingTexture());
        out.func_74768_a("side_texture", tile.getSideTexture());
        out.func_74768_a("texture_layout", tile.getMainTextureLayout());
        out.func_74757_a("slab_tile_sides", tile.isSlabTileSides());
        FaceTextures faces = tile.getFaceTextures();
        NBTTagCompound faceTag = new NBTTagCompound();
        faceTag.func_74757_a("enabled", faces.enabled);
        // Choices only while faces are enabled, as the port writes them.
        if (faces.enabled) faceTag.func_74783_a("choices", faces.choices());
        out.func_74782_a("face_textures", faceTag);
        out.func_74768_a("stair_tread", tile.stairTread());
        out.func_74768_a("stair_roll", tile.stairRoll());
        out.func_74757_a("diagonal_full_width", tile.isDiagonalFullWidth());
        NBTTagCompound geometry = new NBTTagCompound();
        // One mode value is built from the half-height and full-width flags; applyHousing gives it
        // back through setDiagonalGeometry.
        geometry.func_74768_a("mode", WallSettings.geometry(tile.isDiagonalHalfHeight(), tile.isDiagonalFullWidth()));
        geometry.func_74768_a("fill", tile.getDiagonalFill());
        geometry.func_74768_a("join", tile.getDiagonalJoin());
        out.func_74782_a("diagonal_geometry", geometry);
        out.func_74757_a("join", tile.isJoinPortholes());
        out.func_74768_a("porthole_shape", tile.getPortholeShape());
        out.func_74768_a("glass_shade", tile.getGlassShade());
        out.func_74768_a("glass_tint", tile.getGlassTint());
        out.func_74768_a("glass_material", tile.getGlassMaterial());
        NBTTagCompound layout = new NBTTagCompound();
        layout.func_74757_a("Stretch", tile.isGlassStretch());
        layout.func_74768_a("Mode", tile.getGlassTextureLayout());
        layout.func_74757_a("TextureJoin", tile.isGlassTextureJoin());
        out.func_74782_a("glass_layout", layout);
        out.func_74757_a("framed", tile.isGlassFramed());
        out.func_74768_a("display_mode", tile.getDisplayMode());
        out.func_74768_a("animation_speed", tile.getAnimationSpeedIndex());
        out.func_74757_a("small_input", tile.isSmallInput());
        out.func_74778_a("input_panel", tile.getInputPanel() == null ? "" : tile.getInputPanel());
        NBTTagCompound trigger = new NBTTagCompound();
        trigger.func_74757_a("Enabled", tile.isRedstoneEnabled());
        trigger.func_74757_a("Inverted", tile.isRedstoneInverted());
        out.func_74782_a("redstone_trigger", trigger);
        out.func_74757_a("placement_ceiling", tile.isCeilingMounted());
        // A negative ceiling position is skipped by applyHousing, so -1 here leaves the target's
        // position as it is.
        out.func_74768_a("placement_ceiling_position", tile.getCeilingPosition(-1));
        out.func_74768_a("placement_wall_position", tile.getWallPosition());
    }

    public static boolean apply(World world, BlockPos pos, NBTTagCompound settings) {
        // Without a player there is no permission check.
        return apply(world, pos, settings, null);
    }

    /**
     * Writes the keys present in settings into the block at pos (or its device's owner). False
     * when there is nothing to write into, the player may not edit it, or nothing applied.
     */
    public static boolean apply(World world, BlockPos pos, NBTTagCompound settings, EntityPlayer player) {
        if (world == null || pos == null || settings == null || settings.func_82582_d()) return false;
        BlockPos target = ProgrammableTarget.settingsPos(world, pos);
        TileEntity tile = world.func_175625_s(target);
        if (tile == null) return false;
        // The player must be allowed to modify the target block.
        if (player != null && !world.func_175660_a(player, target)) return false;
        // Undo is recorded before any write, even when nothing ends up applied.
        DuplifierUndo.before(player, world, target);
        boolean applied = false;
        if (tile instanceof TileEntityAnimatedScreenSelector)
            applied = applyHousing((TileEntityAnimatedScreenSelector) tile, settings);
        else if (settings.func_150297_b("block_configuration", 10)) {
            NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
            // A copy, so stripping place keys leaves the caller's tag untouched.
            NBTTagCompound incoming = settings.func_74775_l("block_configuration").func_74737_b();
            for (String key : PLACE_KEYS) incoming.func_82580_o(key);
            if (!incoming.func_82582_d()) {
                // Incoming keys overwrite the current save and all others keep their values; the
                // merged tag is then loaded back into the tile.
                saved.func_179237_a(incoming);
                tile.func_145839_a(saved);
                applied = true;
            }
        }
        FrameAppearance frame = FrameAppearance.of(tile);
        if (frame != null && settings.func_150297_b("FrameAppearance", 10)) {
            frame.read(settings.func_74775_l("FrameAppearance"));
            applied = true;
        }
        if (tile instanceof RedstoneChannelMember && settings.func_74764_b("redstone_channel")) {
            ChannelList channels;
            try {
                // Type 11 is an int array. An int is clamped to 0 or more, so -4 becomes 0. An
                // IllegalArgumentException from ChannelList.of leaves the channels unchanged.
                channels = settings.func_150297_b("redstone_channel", 11)
                        ? ChannelList.of(settings.func_74759_k("redstone_channel"))
                        : ChannelList.of(Math.max(0, settings.func_74762_e("redstone_channel")));
            } catch (IllegalArgumentException invalid) {
                channels = null;
            }
            if (channels != null) {
                // A lone channel 0 is stored as the empty list.
                if (channels.size() == 1 && channels.first() == 0) channels = ChannelList.EMPTY;
                ((RedstoneChannelMember) tile).setRedstoneChannels(channels);
                applied = true;
            }
        }
        if (!applied) return false;
        tile.func_70296_d();
        IBlockState state = world.func_180495_p(target);
        // Same old and new state; flag 3 notifies neighbours and sends the change to clients.
        world.func_184138_a(target, state, state, 3);
        return true;
    }

    /**
     * Each key is applied only when it is present with the expected tag type, and 99 matches any
     * numeric type. The result is true for any non-empty tag, whether or not a key here matched.
     */
    private static boolean applyHousing(TileEntityAnimatedScreenSelector tile, NBTTagCompound s) {
        int before = s.func_150296_c().size();
        if (s.func_150297_b("wall_texture", 99)) tile.setHousingTexture(s.func_74762_e("wall_texture"));
        if (s.func_150297_b("side_texture", 99)) tile.setSideTexture(s.func_74762_e("side_texture"));
        if (s.func_150297_b("texture_layout", 99)) tile.setMainTextureLayout(s.func_74762_e("texture_layout"));
        if (s.func_150297_b("slab_tile_sides", 99)) tile.setSlabTileSides(s.func_74767_n("slab_tile_sides"));
        if (s.func_150297_b("texture_join_policy", 10)) {
            NBTTagCompound policy = s.func_74775_l("texture_join_policy");
            tile.setTextureJoin(new TextureJoinSettings(policy.func_74762_e("Direction"), policy.func_74762_e("Parity")));
        }
        if (s.func_150297_b("face_textures", 10)) {
            NBTTagCompound faces = s.func_74775_l("face_textures");
            // Missing choices fall back to the tile's own, as happens when capture saw faces
            // disabled; only a set of six is applied.
            int[] choices = faces.func_150297_b("choices", 11) ? faces.func_74759_k("choices") : tile.getFaceTextures().choices();
            if (choices.length == 6) tile.setFaceTextures(new FaceTextures(faces.func_74767_n("enabled"), choices));
        }
        // Tread and roll are set together, so a missing one keeps the tile's current value.
        if (s.func_150297_b("stair_tread", 99) || s.func_150297_b("stair_roll", 99))
            tile.setStairGeometry(s.func_150297_b("stair_tread", 99) ? s.func_74762_e("stair_tread") : tile.stairTread(),
                    s.func_150297_b("stair_roll", 99) ? s.func_74762_e("stair_roll") : tile.stairRoll());
        if (s.func_150297_b("diagonal_geometry", 10)) {
            NBTTagCompound geometry = s.func_74775_l("diagonal_geometry");
            // The join has no setter of its own: it goes in through the tile's save, as
            // block_configuration does for other tiles.
            if (geometry.func_150297_b("join", 99)) {
                NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
                saved.func_74768_a(WallSettings.JOIN, geometry.func_74762_e("join"));
                tile.func_145839_a(saved);
            }
            // Mode and fill read as 0 if the nested tag lacks them.
            tile.setDiagonalGeometry(geometry.func_74762_e("mode"), geometry.func_74762_e("fill"));
        }
        if (s.func_150297_b("diagonal_full_width", 99)) tile.setDiagonalFullWidth(s.func_74767_n("diagonal_full_width"));
        if (s.func_150297_b("join", 99)) tile.setJoinPortholes(s.func_74767_n("join"));
        if (s.func_150297_b("porthole_shape", 99)) tile.setPortholeShape(s.func_74762_e("porthole_shape"));
        if (s.func_150297_b("glass_shade", 99)) tile.setGlassShade(s.func_74762_e("glass_shade"));
        if (s.func_150297_b("glass_material", 99)) tile.setGlassMaterial(s.func_74762_e("glass_material"));
        // Tint and frame are set together, so a missing one keeps the tile's value.
        if (s.func_150297_b("glass_tint", 99) || s.func_150297_b("framed", 99))
            tile.setGlassAppearance(s.func_150297_b("glass_tint", 99) ? s.func_74762_e("glass_tint") : tile.getGlassTint(),
                    s.func_150297_b("framed", 99) ? s.func_74767_n("framed") : tile.isGlassFramed());
        if (s.func_150297_b("glass_layout", 10)) {
            NBTTagCompound layout = s.func_74775_l("glass_layout");
            // Stretch and TextureJoin read as false when absent; Mode is applied only when
            // present.
            tile.setGlassLayout(layout.func_74767_n("Stretch"), layout.func_74767_n("TextureJoin"));
            if (layout.func_150297_b("Mode", 99)) tile.setGlassTextureLayout(layout.func_74762_e("Mode"));
        }
        if (s.func_150297_b("display_mode", 99)) tile.setDisplayMode(s.func_74762_e("display_mode"));
        if (s.func_150297_b("animation_speed", 99)) tile.setAnimationSpeedIndex(s.func_74762_e("animation_speed"));
        if (s.func_150297_b("small_input", 99)) tile.setSmallInput(s.func_74767_n("small_input"));
        // Type 8 is a string tag.
        if (s.func_150297_b("input_panel", 8)) tile.setInputPanel(s.func_74779_i("input_panel"));
        if (s.func_150297_b("redstone_trigger", 10)) {
            NBTTagCompound trigger = s.func_74775_l("redstone_trigger");
            tile.setRedstoneEnabled(trigger.func_74767_n("Enabled"));
            tile.setRedstoneInverted(trigger.func_74767_n("Inverted"));
        }
        if (s.func_150297_b("placement_ceiling", 99)) tile.setCeilingMounted(s.func_74767_n("placement_ceiling"));
        // Negative positions, such as the -1 capture may write, are skipped.
        if (s.func_150297_b("placement_ceiling_position", 99) && s.func_74762_e("placement_ceiling_position") >= 0)
            tile.setCeilingPosition(s.func_74762_e("placement_ceiling_position"));
        if (s.func_150297_b("placement_wall_position", 99) && s.func_74762_e("placement_wall_position") >= 0)
            tile.setWallPosition(s.func_74762_e("placement_wall_position"));
        return before > 0;
    }

    /**
     * A one-item copy of a block item that places with these settings; empty for anything that
     * places no block or when there are no settings.
     */
    public static ItemStack applyToItem(ItemStack stack, NBTTagCompound settings) {
        // Only a non-empty ItemBlock stack with non-empty settings qualifies; anything else gets
        // the empty stack.
        if (stack == null || stack.func_190926_b() || !(stack.func_77973_b() instanceof ItemBlock)
                || settings == null || settings.func_82582_d()) return ItemStack.field_190927_a;
        // The copy has a count of 1 and its own copy of the settings, so later changes to either
        // do not reach it.
        ItemStack out = stack.func_77946_l();
        out.func_190920_e(1);
        out.func_77983_a(ITEM_TAG, settings.func_74737_b());
        return out;
    }
}
