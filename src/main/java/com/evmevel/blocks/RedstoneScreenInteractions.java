/*
 * Maps a player's click on a screen block or display arm to what it hit: a chip, a vehicle status
 * panel action, or a redstone row or slider segment. activate() builds a five-block ray from the
 * eye in block-relative coordinates. It then tries chip handling, status panels on slots 0 and 1,
 * and redstone rows on slots 0 to 3, in that order, and stops at the first that takes the click.
 * Each test asks projection() for the surface layout, which depends on the family decoded from the
 * block's registry path and metadata and on the tile's mounting options. On the server the hit
 * changes the tile; on the client it only consumes the click.
 */
package com.evmevel.blocks;

import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.ScreenControlLayout;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.RedstoneScreenContents;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityDisplayArm;
import com.evmevel.vehicle.VehicleStatus;

import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/**
 * Hit testing and actions on the redstone rows (and parked status panels) a screen surface shows.
 * Geometry comes from the shared ScreenControlLayout for the block's screen family and pose; rays
 * are given relative to the block's lower corner, in block units. Slots 0 and 1 are the primary
 * and secondary surfaces, 2 and 3 the top and bottom halves of a split primary surface.
 */
public final class RedstoneScreenInteractions {
    /** Reach of a click on a screen, in blocks. */
    private static final double REACH = 5.0D;

    private RedstoneScreenInteractions() {}

    /** The screen family of the block, or null for a block that is no screen. */
    public static ScreenFamily family(Block block) {
        // The family is looked up by registry path alone, so any block whose path names a family
        // is treated as a screen.
        ResourceLocation id = block == null ? null : block.getRegistryName();
        return id == null ? null : ScreenFamily.fromId(id.func_110623_a());
    }

    /** Screens, and display arms, whose screen follows the arm's pose. */
    public static boolean supports(Block block) { return family(block) != null || block instanceof BlockDisplayArm; }

    /** Split halves exist on families whose primary surface is full height. */
    public static boolean supportsSplitVehiclePanel(Block block) {
        ScreenFamily family = family(block);
        return family != null && !family.half(0);
    }

    public static boolean supportsSlot(Block block, int slot) {
        // Display arms have only a primary and a secondary surface, never split halves.
        if (block instanceof BlockDisplayArm) return slot == 0 || slot == 1;
        ScreenFamily family = family(block);
        if (family == null) return false;
        // Slots 2 and 3 are halves of the primary surface, so they exist only where the primary
        // surface is full height.
        return slot == 2 || slot == 3 ? !family.half(0) : family.supportsSlot(slot);
    }

    /** Split halves and half-height surfaces have no header. */
    public static boolean half(Block block, int slot) {
        // On an arm, every surface but the primary counts as half height.
        if (block instanceof BlockDisplayArm) return slot != 0;
        ScreenFamily family = family(block);
        // A block that is neither an arm nor a screen reports full height for slots 0 and 1.
        return slot >= 2 || family != null && family.half(slot);
    }

    public static int displayHeight(Block block, int slot) {
        return half(block, slot) ? ScreenControlLayout.HALF_HEIGHT : ScreenControlLayout.FULL_HEIGHT;
    }

    public static int rowTop(Block block, int slot) {
        return half(block, slot) ? ScreenControlLayout.HALF_ROW_TOP : ScreenControlLayout.FULL_ROW_TOP;
    }

    private static ScreenFamily.State pose(IBlockState state) {
        ScreenFamily family = family(state.func_177230_c());
        // The pose is decoded from the block's metadata, so a state change that keeps the metadata
        // also keeps the pose.
        return family == null ? null : family.decode(state.func_177230_c().func_176201_c(state));
    }

    /** The face the screen looks out of. */
    public static EnumFacing facing(IBlockState state) {
        ScreenFamily.State pose = pose(state);
        // Blocks without a family fall back to north, the frame in which local() applies no
        // rotation.
        return pose == null ? EnumFacing.NORTH : EnumFacing.func_82600_a(pose.facing);
    }

    /**
     * A point relative to the block's lower corner (block units) in the screen's local frame, in
     * pixels: the frame in which the surfaces are laid out, as for facing north.
     */
    public static Vec3d local(Vec3d point, EnumFacing facing) {
        // Coordinates are first centred on the cell so that each facing becomes a rotation about
        // the middle.
        double x = point.field_72450_a - 0.5D, y = point.field_72448_b - 0.5D, z = point.field_72449_c - 0.5D;
        double lx = x, ly = y, lz = z;
        // Indices follow the face order down, up, north, south, west, east, and north (2) takes
        // the unchanged default branch. Example: facing south, the point (0.25, 0.5, 0.9) centres
        // to (-0.25, 0, 0.4), turns to (0.25, 0, -0.4) and comes back as (12, 8, 1.6) pixels.
        switch (facing.func_176745_a()) {
            case 0: ly = -z; lz = y; break;
            case 1: lx = -x; ly = -z; lz = -y; break;
            case 3: lx = -x; lz = -z; break;
            case 4: lx = -z; lz = x; break;
            case 5: lx = z; lz = -x; break;
            default: break;
        }
        return new Vec3d((lx + 0.5D) * 16.0D, (ly + 0.5D) * 16.0D, (lz + 0.5D) * 16.0D);
    }

    /** The projection of one surface, or null where the block has none. */
    public static ScreenControlLayout.Projection projection(IBlockState state, TileEntityAnimatedScreenSelector tile, int slot) {
        // A display arm's surfaces follow the arm's geometry; an arm with no geometry yet, or any
        // slot above 1, has no projection.
        if (tile instanceof TileEntityDisplayArm) {
            DisplayArmGeometry arm = ((TileEntityDisplayArm) tile).geometry();
            return arm == null || slot > 1 ? null : ScreenControlLayout.forArm(arm, slot);
        }
        ScreenFamily family = family(state.func_177230_c());
        if (family == null || tile == null || !supportsSlot(state.func_177230_c(), slot)) return null;
        // Only a half console whose secondary surface shows the chip surface is laid out as a chip
        // deck.
        boolean chipDeck = family == ScreenFamily.HALF_CONSOLE
                && tile.getSurfaceTexture(1) == TileEntityAnimatedScreenSelector.CHIP_SURFACE;
        try {
            // Split slots are laid out as the full primary surface first and then halved.
            ScreenControlLayout.Projection full = ScreenControlLayout.of(family, pose(state), slot >= 2 ? 0 : slot,
                    tile.isSmallInput(), tile.getWallPosition(), tile.isCeilingMounted(), tile.getCeilingPosition(-1),
                    chipDeck, tile.isShallowDiagonalScreen());
            if (slot < 2) return full;
            boolean framed = tile.hasSplitRedstone() && tile.frameAppearance.front >= 0 && !tile.frameAppearance.bare;
            // Slot 2 takes the top half and slot 3 the bottom; framed tells the halving that a
            // split frame is drawn.
            return full.half(slot == 2, framed);
        } catch (IllegalArgumentException | IllegalStateException unsupported) {
            return null;
        }
    }

    public static ScreenSurface.Quad surface(IBlockState state, TileEntityAnimatedScreenSelector tile, int slot) {
        ScreenControlLayout.Projection projection = projection(state, tile, slot);
        return projection == null ? null : projection.surface;
    }

    private static ScreenControlLayout.Sample sample(IBlockState state, TileEntityAnimatedScreenSelector tile, int slot,
            Vec3d start, Vec3d end) {
        ScreenControlLayout.Projection projection = projection(state, tile, slot);
        return projection == null ? null : projection.sample(start.field_72450_a, start.field_72448_b, start.field_72449_c,
                end.field_72450_a, end.field_72448_b, end.field_72449_c);
    }

    /** The row (of count) the segment start-end hits on the surface, or -1. */
    public static int hitRow(IBlockState state, TileEntityAnimatedScreenSelector tile, int slot, Vec3d start, Vec3d end,
            int count) {
        ScreenControlLayout.Sample sample = sample(state, tile, slot, start, end);
        // count is clamped to 0..12 before the row lookup.
        return sample == null ? -1 : sample.row(Math.max(0, Math.min(12, count)));
    }

    /** The canvas column (0..128 across the surface) the segment hits, or -1. */
    public static double hitColumn(IBlockState state, TileEntityAnimatedScreenSelector tile, int slot, Vec3d start, Vec3d end) {
        ScreenControlLayout.Sample sample = sample(state, tile, slot, start, end);
        return sample == null ? -1.0D : sample.column;
    }

    /** The status panel action the segment hits on the surface, or -1. */
    public static int statusAction(IBlockState state, TileEntityAnimatedScreenSelector tile, int slot, Vec3d start, Vec3d end) {
        ScreenControlLayout.Projection projection = projection(state, tile, slot);
        if (projection == null) return -1;
        // A split status panel on the primary surface is tested top half first, so the top panel
        // wins if both halves report an action.
        if (slot == 0 && tile.hasSplitVehiclePanel(0)) {
            int top = panelAction(tile.frameAppearance.splitTop, projection.half(true), start, end);
            if (top >= 0) return top;
            return panelAction(tile.frameAppearance.splitBottom, projection.half(false), start, end);
        }
        return panelAction(tile.getSurfaceTexture(slot), projection, start, end);
    }

    private static int panelAction(int choice, ScreenControlLayout.Projection projection, Vec3d start, Vec3d end) {
        // Only interactive instrument choices can produce an action, and the hit point is sampled
        // only for those.
        if (!VehicleInstrument.interactive(choice)) return -1;
        ScreenControlLayout.Sample sample = projection.sample(start.field_72450_a, start.field_72448_b, start.field_72449_c,
                end.field_72450_a, end.field_72448_b, end.field_72449_c);
        return VehicleStatus.panelAction(choice, projection.height, sample.column, sample.line);
    }

    /**
     * A main-hand, non-sneaking click on a chip deck or display inserts, takes or pages the chip, a
     * click on a row toggles, pulses or sets a slider, and a click on a status panel runs its action. True when the click is consumed; clients only report the hit.
     */
    public static boolean activate(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand) {
        // Rejects off-hand clicks and players who are sneaking, not alive or in another world. It
        // also rejects players whose squared distance from the block centre exceeds 64, that is,
        // more than 8 blocks away.
        if (hand != EnumHand.MAIN_HAND || player.func_70093_af() || !player.func_70089_S() || player.field_70170_p != world
                || player.func_70092_e(pos.func_177958_n() + 0.5D, pos.func_177956_o() + 0.5D, pos.func_177952_p() + 0.5D) > 64.0D)
            return false;
        TileEntity raw = world.func_175625_s(pos);
        if (!(raw instanceof TileEntityAnimatedScreenSelector) || !supports(state.func_177230_c())) return false;
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) raw;
        Vec3d corner = new Vec3d(pos);
        // The eye position is shifted by the block's corner so the ray is in the block-relative
        // units projection() expects; end lies REACH blocks along the look direction.
        Vec3d start = player.func_174824_e(1.0F).func_178788_d(corner);
        Vec3d look = player.func_70040_Z();
        Vec3d end = start.func_72441_c(look.field_72450_a * REACH, look.field_72448_b * REACH, look.field_72449_c * REACH);
        // Chip handling comes first, so a click that a chip deck consumes never reaches the rows.
        if (ScreenChipSupport.activate(tile, player, hand, start, end)) return true;
        // Status panels are checked on slots 0 and 1 only, and slot 0 also counts when it carries
        // a split vehicle panel.
        for (int slot = 0; slot < 2; slot++) {
            if (!tile.hasVehicleStatusControls(slot) && !(slot == 0 && tile.hasSplitVehiclePanel(0))) continue;
            if (!supportsSlot(state.func_177230_c(), slot)) continue;
            int action = statusAction(state, tile, slot, start, end);
            if (action < 0) continue;
            // Both sides return true so the click is consumed, but only the server runs the
            // action.
            if (!world.field_72995_K) VehicleStatus.activate(world, pos, player, action);
            return true;
        }
        // Rows are checked on all four slots, but only on surfaces that show redstone and publish
        // their rows.
        for (int slot = 0; slot < 4; slot++) {
            if (tile.getSurfaceTexture(slot) != TileEntityAnimatedScreenSelector.REDSTONE_SURFACE
                    || !tile.publishesRedstoneRows(slot) || !supportsSlot(state.func_177230_c(), slot)) continue;
            RedstoneScreenContents contents = RedstoneScreenContents.of(tile, slot);
            List<RedstoneScreenContents.Row> rows = contents.rows();
            // The row count is the smaller of the rows present and the contents' limit; hitRow()
            // then clamps it again to 12.
            int row = hitRow(state, tile, slot, start, end, Math.min(rows.size(), contents.maxRows()));
            // Status rows only display, so a hit on one falls through to the later slots.
            if (row < 0 || rows.get(row).status) continue;
            int step = -1;
            if (rows.get(row).slider) {
                double column = hitColumn(state, tile, slot, start, end);
                // Sliders respond only in canvas columns 60 up to 120; outside that band the click
                // passes on.
                if (column < 60.0D || column >= 120.0D) continue;
                // The 60-column band is split evenly into the row's segments; with 4 segments,
                // column 90 gives 30 * 4 / 60 = 2 and column 119.9 truncates to 3.
                step = (int) ((column - 60.0D) * rows.get(row).segments() / 60.0D);
            }
            // Returning here leaves the row change to the server while the client still consumes
            // the click.
            if (world.field_72995_K) return true;
            if (step >= 0) contents.selectSegment(row, step);
            else contents.toggleRow(row);
            return true;
        }
        return false;
    }
}
