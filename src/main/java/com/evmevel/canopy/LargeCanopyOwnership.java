/*
 * Works out which block cells a large canopy occupies, and changes the settings of a canopy
 * already placed, resizing its footprint when needed. Cell lists come from shellCells, which keeps
 * the cells of a grid beside the anchor that the canopy's posed collision boxes cut into.
 * itemCells and fitsItem use it before placement, and apply uses it to compute the next footprint.
 * apply checks every cell it would touch before writing anything. In the resizing path it also
 * snapshots the block states and tile data of old and new cells, so a failure partway through the
 * writes can be rolled back.
 */
package com.evmevel.canopy;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockCanopy;
import com.evmevel.tiles.TileEntityCanopy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class LargeCanopyOwnership {
    /**
     * Reads settings from the stack's tag when it has one; otherwise default settings are used.
     * Kinds that LargeCanopySettings supports get their cells from shellCells. Every other kind
     * falls back to block.cells with the block's own length, and with a width widened to 3 for the
     * space_visor_2x1 kind.
     */
    public static List<BlockPos> itemCells(BlockCanopy block, BlockPos anchor, EnumFacing facing,
                                           ItemStack stack) {
        LargeCanopySettings settings = new LargeCanopySettings();
        if (stack.func_77942_o()) settings.read(stack.func_77978_p());
        int depth = LargeCanopySettings.supports(block.kind) ? settings.length() : block.length;
        int occupiedWidth = block.kind.equals("space_visor_2x1") ? 3 : block.width;
        return LargeCanopySettings.supports(block.kind)
                ? shellCells(block, anchor, facing, settings)
                : block.cells(anchor, facing, depth, occupiedWidth);
    }

    public static List<BlockPos> shellCells(BlockCanopy block, BlockPos anchor, EnumFacing facing,
                                            LargeCanopySettings settings) {
        return shellCells(block, anchor, facing, settings, true);
    }

    /**
     * Returns, in candidate order (width, then height, then depth), the candidate cells that the
     * posed collision surfaces actually cut into, plus the anchor whenever it is a candidate.
     * backAnchored is passed through to the geometry; the four-argument form passes true.
     */
    public static List<BlockPos> shellCells(BlockCanopy block, BlockPos anchor, EnumFacing facing,
                                            LargeCanopySettings settings, boolean backAnchored) {
        List<AxisAlignedBB> surfaces = CanopyMesh.collision(CanopyPose.faces(
                LargeCanopyGeometry.faces(block.width, settings, backAnchored), block.kind, block.width,
                settings, 0), block.kind, block.width, 0, facing, anchor);
        List<BlockPos> candidates = new ArrayList<BlockPos>();
        // Mounts 2 and above swap the grid axes: the height comes from depth in sixteenths plus a
        // small margin, rounded up, and the depth axis takes the block's height. Example: depth 16
        // gives ceil(1.0 + 0.0665) = 2 rows and depth 8 gives ceil(0.5665) = 1. Depth 0 still
        // gives 1, because of the 1/64 floor.
        int h = settings.mount >= 2
                ? (int) Math.ceil(Math.max(1 / 64.0, settings.depth / 16.0) + 0.0665)
                : block.height;
        int d = settings.mount >= 2 ? block.height : settings.length();
        for (int x = 0; x < block.width; x++) {
            for (int y = 0; y < h; y++) {
                for (int z = 0; z < d; z++) {
                    // x steps toward the facing rotated clockwise and z steps behind the facing.
                    // Mount 3 hangs the rows downward, so y covers -(h-1)..0 instead of 0..h-1.
                    candidates.add(anchor.func_177967_a(facing.func_176746_e(), x).func_177981_b(
                            settings.mount == 3 ? y - h + 1 : y)
                            .func_177967_a(facing.func_176734_d(), z));
                }
            }
        }
        Set<BlockPos> allowed = new HashSet<BlockPos>(candidates);
        Set<BlockPos> occupied = new HashSet<BlockPos>();
        // Marking the anchor up front keeps it in the result even when no surface reaches into it.
        occupied.add(anchor);
        for (AxisAlignedBB surface : surfaces) {
            // Building BlockPos from doubles floors the corners, so the sampled range covers every
            // cell the box touches. When a max face lies exactly on a block boundary, the range
            // also takes in the next cell, and the intersection test below drops it again.
            BlockPos min = new BlockPos(surface.field_72340_a, surface.field_72338_b, surface.field_72339_c);
            BlockPos max = new BlockPos(surface.field_72336_d, surface.field_72337_e, surface.field_72334_f);
            for (BlockPos sample : BlockPos.func_177980_a(min, max)) {
                // The sample cell is shrunk by 1.0E-5, so a surface that only touches a cell face
                // does not claim that cell.
                if (allowed.contains(sample)
                        && surface.func_72326_a(new AxisAlignedBB(sample).func_186664_h(1.0E-5)))
                    occupied.add(sample.func_185334_h());
            }
        }
        List<BlockPos> result = new ArrayList<BlockPos>();
        // Filtering the candidate list rather than returning the set gives a result in stable grid
        // order.
        for (BlockPos cell : candidates) if (occupied.contains(cell)) result.add(cell);
        return result;
    }

    /**
     * True only when every item cell passes available; an empty cell list passes.
     */
    public static boolean fitsItem(BlockCanopy block, World world, BlockPos anchor,
                                   EnumFacing facing, ItemStack stack) {
        for (BlockPos cell : itemCells(block, anchor, facing, stack)) {
            if (!available(block, world, cell)) return false;
        }
        return true;
    }

    /**
     * Opening blocks limit the angle to 3 for length-3 blocks and to 2 otherwise. With no block,
     * the angle is never rejected here.
     */
    private static boolean blockAngleInvalid(TileEntityCanopy tile, LargeCanopySettings settings) {
        return tile.block() != null && tile.block().opening()
                && settings.angle > (tile.block().length == 3 ? 3 : 2);
    }

    /**
     * A cell counts as free when it is within build height and inside the world border, is loaded,
     * and either holds a replaceable block or passes block.sharesUpperSpace.
     */
    private static boolean available(BlockCanopy block, World world, BlockPos cell) {
        return cell.func_177956_o() >= 0 && cell.func_177956_o() < world.func_72800_K()
                && world.func_175723_af().func_177746_a(cell) && world.func_175667_e(cell)
                && (world.func_180495_p(cell).func_177230_c().func_176200_f(world, cell)
                || block.sharesUpperSpace(world, cell));
    }

    /**
     * Copies the current settings through an NBT round trip, so every field not given here keeps
     * its value, then overrides depth, scale, shade and tint.
     */
    public static boolean apply(TileEntityCanopy tile, EntityPlayer player, int depth, int scale,
                                int shade, int tint) {
        NBTTagCompound tag = new NBTTagCompound();
        tile.large.write(tag);
        LargeCanopySettings next = new LargeCanopySettings();
        next.read(tag);
        next.depth = depth; next.scale = scale; next.shade = shade; next.tint = tint;
        return apply(tile, player, next);
    }

    public static boolean apply(TileEntityCanopy tile, EntityPlayer player,
                                LargeCanopySettings nextSettings) {
        int depth = nextSettings.depth;
        int scale = nextSettings.scale;
        int shade = nextSettings.shade;
        int tint = nextSettings.tint;
        // These rejections happen before the world is touched; the value check covers only depth,
        // scale, shade and tint.
        if (blockAngleInvalid(tile, nextSettings) || !tile.configurable() || !tile.draws()
                || !LargeCanopySettings.valid(depth, scale, shade, tint)) return false;
        World world = tile.func_145831_w();
        BlockCanopy block = tile.block();
        // The mount must stay the same; while the canopy is not at rest its operating
        // geometry must also stay the same.
        if (nextSettings.mount != tile.large.mount
                || (tile.progress != 0
                && (nextSettings.motion != tile.large.motion
                || nextSettings.slideForward != tile.large.slideForward
                || nextSettings.angle != tile.large.angle
                || nextSettings.hinge != tile.large.hinge
                || nextSettings.openable != tile.large.openable))) return false;
        // Serialized once so that every member reads identical settings.
        NBTTagCompound nextTag = new NBTTagCompound();
        nextSettings.write(nextTag);

        // A footprint that cannot be resized only receives new settings. Each column of
        // block.width cells is led by a constituent that this tile must own, and every reserved
        // cell of each constituent must hold a member owned by the tile and be editable. All
        // checks finish before any member is written, so a refusal leaves nothing half applied.
        // Example: tile width 6 with block width 2 checks constituents at offsets 0, 2 and 4.
        if (!tile.resizable()) {
            List<TileEntityCanopy> members = new ArrayList<TileEntityCanopy>();
            for (int column = 0; column < tile.width() / block.width; column++) {
                TileEntityCanopy constituent = TileEntityCanopy.at(world,
                        tile.func_174877_v().func_177967_a(tile.facing().func_176746_e(), column * block.width));
                if (constituent == null || constituent.owner() != tile) return false;
                for (BlockPos cell : constituent.reservedCells()) {
                    TileEntityCanopy member = TileEntityCanopy.at(world, cell);
                    if (member == null || member.owner() != tile
                            || !editable(world, player, cell)) return false;
                    members.add(member);
                }
            }
            for (TileEntityCanopy member : members) {
                member.large.read(nextTag);
                member.sync();
            }
            tile.reservationGeometryChanged();
            tile.setRedstoneChannels(nextSettings.channels);
            tile.refreshPower();
            return true;
        }

        // When cells have been released, a change that keeps the shape only rewrites settings in
        // the reserved cells. Each of those cells must be loaded, hold a member whose constituent
        // is this tile, and be editable.
        if (tile.hasReleasedCells()) {
            boolean sameShape = nextSettings.depth == tile.large.depth
                    && nextSettings.scale == tile.large.scale
                    && nextSettings.mount == tile.large.mount
                    && nextSettings.hinge == tile.large.hinge
                    && nextSettings.openable == tile.large.openable
                    && nextSettings.motion == tile.large.motion
                    && nextSettings.slideForward == tile.large.slideForward
                    && nextSettings.angle == tile.large.angle;
            if (sameShape) {
                for (BlockPos cell : tile.reservedCells()) {
                    TileEntityCanopy member = TileEntityCanopy.at(world, cell);
                    if (!world.func_175667_e(cell) || member == null
                            || member.constituent() != tile || !editable(world, player, cell))
                        return false;
                }
                for (BlockPos cell : tile.reservedCells()) {
                    TileEntityCanopy member = TileEntityCanopy.at(world, cell);
                    member.large.read(nextTag);
                    member.sync();
                }
                tile.reservationGeometryChanged();
                tile.setRedstoneChannels(nextSettings.channels);
                tile.refreshPower();
                return true;
            }
            // Every current cell and every cell of the next shell must be loaded and
            // editable before the released cells are restored.
            Set<BlockPos> existing = new HashSet<BlockPos>(tile.cells());
            for (BlockPos cell : existing) {
                if (!world.func_175667_e(cell) || !editable(world, player, cell)) return false;
                // Released cells need not hold the canopy block, so only loading and permission
                // are checked for them.
                if (tile.isReleasedCell(cell)) continue;
                TileEntityCanopy member = TileEntityCanopy.at(world, cell);
                if (world.func_180495_p(cell).func_177230_c() != block || member == null
                        || !tile.func_174877_v().equals(member.anchor))
                    return false;
            }
            for (BlockPos cell : shellCells(block, tile.func_174877_v(), tile.facing(),
                    nextSettings, tile.centeredPlacement)) {
                // A next cell may be one the canopy already covers, or else a free cell.
                if (!world.func_175667_e(cell) || !editable(world, player, cell)
                        || !(existing.contains(cell) || available(block, world, cell)))
                    return false;
            }
            // Once the footprint is restored, the general resize below handles it like any other;
            // a failed restore refuses the change.
            if (!CanopyReservations.restoreFootprint(tile)) return false;
            tile.reservationGeometryChanged();
        }
        Set<BlockPos> old = new HashSet<BlockPos>(tile.cells());
        List<BlockPos> next = shellCells(block, tile.func_174877_v(), tile.facing(),
                nextSettings, tile.centeredPlacement);
        // Every old cell must still be this canopy block, with a member anchored at the tile, and
        // be editable.
        for (BlockPos cell : old) {
            TileEntityCanopy member = TileEntityCanopy.at(world, cell);
            if (!world.func_175667_e(cell) || world.func_180495_p(cell).func_177230_c() != block
                    || member == null || !tile.func_174877_v().equals(member.anchor)
                    || !editable(world, player, cell)) return false;
        }
        // New cells must be loaded, editable and free; cells shared with the old footprint skip
        // the free-space check because the canopy already holds them.
        for (BlockPos cell : next) {
            if (!world.func_175667_e(cell) || !editable(world, player, cell))
                return false;
            if (old.contains(cell)) continue;
            if (!available(block, world, cell)) return false;
        }
        // Snapshots block state and tile NBT for the union of old and new cells; the catch block
        // restores exactly these.
        Set<BlockPos> affected = new HashSet<BlockPos>(old);
        affected.addAll(next);
        Map<BlockPos, IBlockState> before = new LinkedHashMap<BlockPos, IBlockState>();
        Map<BlockPos, NBTTagCompound> data = new HashMap<BlockPos, NBTTagCompound>();
        for (BlockPos cell : affected) {
            before.put(cell, world.func_180495_p(cell));
            TileEntity member = world.func_175625_s(cell);
            if (member != null) data.put(cell, member.func_189515_b(new NBTTagCompound()));
        }
        // The tile stays flagged as removing while cells are placed and cleared; the finally block
        // clears the flag on every exit path.
        tile.removing = true;
        try {
            for (BlockPos cell : next) {
                // New cells take the anchor's block state with flag 2, which sends the change to
                // clients without neighbour updates. A refused write throws, so the catch block
                // undoes everything done so far.
                if (!old.contains(cell) && !world.func_180501_a(cell,
                        world.func_180495_p(tile.func_174877_v()), 2))
                    throw new IllegalStateException("Canopy expansion was refused");
                TileEntityCanopy member = TileEntityCanopy.at(world, cell);
                if (member == null) throw new IllegalStateException("Missing canopy footprint member");
                member.anchor = tile.func_174877_v();
                member.centeredPlacement = tile.centeredPlacement;
            }
            // Cells left outside the new shell are flagged as removing before being set to air; a
            // refused removal also triggers the rollback.
            for (BlockPos cell : old) if (!next.contains(cell)) {
                TileEntityCanopy member = TileEntityCanopy.at(world, cell);
                member.removing = true;
                if (!world.func_175698_g(cell))
                    throw new IllegalStateException("Canopy contraction was refused");
            }
            tile.setFootprint(next);
            tile.large.read(nextTag);
            // The tile's settings are written back out after reading, so members copy what the
            // tile actually stored rather than nextTag.
            NBTTagCompound settings = new NBTTagCompound();
            tile.large.write(settings);
            for (BlockPos cell : next) {
                TileEntityCanopy member = TileEntityCanopy.at(world, cell);
                member.large.read(settings);
                member.hollowPlacement = true;
                member.sync();
            }
            tile.removing = false;
            tile.reservationGeometryChanged();
            tile.setRedstoneChannels(nextSettings.channels);
            tile.refreshPower();
            tile.sync();
            // Neighbours are notified once here, because the individual writes used flag 2.
            world.func_175685_c(tile.func_174877_v(), block, false);
            return true;
        } catch (RuntimeException failure) {
            // Every member still in the affected cells is flagged as removing before the old
            // states are written back. The flag is cleared again after each canopy tile reloads
            // its saved data.
            for (BlockPos cell : affected) {
                TileEntityCanopy member = TileEntityCanopy.at(world, cell);
                if (member != null) member.removing = true;
            }
            // Restores each snapshot state with flag 2, reloads the saved NBT into whatever tile
            // entity now sits there, and marks it dirty. Cells that had no tile entity get only
            // their state back.
            for (Map.Entry<BlockPos, IBlockState> entry : before.entrySet()) {
                BlockPos cell = entry.getKey();
                world.func_180501_a(cell, entry.getValue(), 2);
                TileEntity member = world.func_175625_s(cell);
                if (member != null && data.containsKey(cell)) {
                    member.func_145839_a(data.get(cell));
                    member.func_70296_d();
                    if (member instanceof TileEntityCanopy) {
                        ((TileEntityCanopy) member).removing = false;
                        ((TileEntityCanopy) member).sync();
                    }
                }
            }
            EvmeVel.logger.warn("Canopy resize was rolled back", failure);
            return false;
        } finally {
            tile.removing = false;
        }
    }

    /**
     * A null player skips the permission checks. Otherwise the world must allow modification, and
     * the player must be able to edit the cell from above with the main-hand item.
     */
    private static boolean editable(World world, EntityPlayer player, BlockPos cell) {
        return player == null || world.func_175660_a(player, cell)
                && player.func_175151_a(cell, EnumFacing.UP, player.func_184614_ca());
    }
    private LargeCanopyOwnership() {}
}
