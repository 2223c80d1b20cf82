/*
 * Supports craft assembly around ramp controllers by freezing and thawing their saved NBT,
 * recovering the blocks a ramp displaced, and widening the world snapshot to cover ramp parts.
 * paused/legacyPaused write frozen copies of saved controller NBT and parked thaws one with a
 * given tick. original() maps a world position to the cell the ramp replaced, by way of the owning
 * controller. needsExpandedSnapshot() tells whether expandedWorldSnapshot() is needed; that method
 * re-bases every cell and the seat on the minimum corner of all gathered positions.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockControlledRamp;
import com.evmevel.blocks.BlockRampController;
import com.evmevel.compat.RampStairs;
import com.evmevel.persistence.LegacyBlockStates;
import com.evmevel.tiles.TileEntityControlledRamp;
import com.evmevel.tiles.TileEntityRampController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Ramp controller state and snapshot helpers for assembled vehicles. */
public final class VehicleEscalators {
    private VehicleEscalators() {}
    /**
     * A tile counts as an active ramp only when it is a TileEntityRampController.
     */
    public static boolean active(TileEntity tile) { return tile instanceof TileEntityRampController; }

    /**
     * Works on a copy of the saved NBT, marks it frozen for the vehicle and stops the escalator
     * with both ticks zeroed.
     */
    public static NBTTagCompound paused(NBTTagCompound saved) {
        NBTTagCompound freeze = saved.func_74737_b(); freeze.func_74757_a("VehicleRampFrozen", true); freeze.func_74757_a("EscalatorRunning", false);
        freeze.func_74772_a("EscalatorTick", 0L); freeze.func_74772_a("LastStepTick", 0L); return freeze;
    }

    /**
     * Clears every source and cell list and every motion flag and zeroes pose, ticks and distance,
     * leaving a ramp with nothing to restore.
     */
    public static NBTTagCompound legacyPaused(NBTTagCompound saved) {
        NBTTagCompound freeze = saved.func_74737_b(); freeze.func_74782_a("Sources", new NBTTagList()); freeze.func_74782_a("Cells", new NBTTagList()); freeze.func_74782_a("RampSourceTiles", new NBTTagList());
        for (String key : new String[] { "Open", "Moving", "Error", "RecoveryPending", "SignalKnown", "Latched", "EscalatorRunning" }) freeze.func_74757_a(key, false);
        freeze.func_74780_a("StartPose", 0); freeze.func_74772_a("StartTick", 0); freeze.func_74772_a("LastStepTick", 0); freeze.func_74772_a("EscalatorTick", 0); freeze.func_74780_a("EscalatorDistance", 0); freeze.func_74778_a("Status", "Ramp paused for vehicle"); return freeze;
    }

    /**
     * Reads X/Y/Z ints when "X" is present, otherwise the packed long "Pos".
     */
    private static BlockPos position(NBTTagCompound tag) { return tag.func_74764_b("X") ? new BlockPos(tag.func_74762_e("X"), tag.func_74762_e("Y"), tag.func_74762_e("Z")) : BlockPos.func_177969_a(tag.func_74763_f("Pos")); }
    /**
     * Reads the controller's NBT. The string-encoded original state is used when it decodes,
     * otherwise the "Original" compound. Each source position becomes a cell whose state
     * RampStairs adjusts using that position's copied tile NBT.
     */
    public static List<VehicleStructure.Cell> originals(TileEntityRampController ramp) {
        NBTTagCompound saved = ramp.func_189515_b(new NBTTagCompound()); IBlockState state = LegacyBlockStates.decode(saved.func_74779_i("OriginalState"));
        if (state == null) state = NBTUtil.func_190008_d(saved.func_74775_l("Original"));
        Map<BlockPos,NBTTagCompound> tiles = new HashMap<BlockPos,NBTTagCompound>(); NBTTagList list = saved.func_150295_c("RampSourceTiles", 10);
        for (int i = 0; i < list.func_74745_c(); i++) { NBTTagCompound entry = list.func_150305_b(i); tiles.put(position(entry), entry.func_74775_l("Tile").func_74737_b()); }
        List<VehicleStructure.Cell> out = new ArrayList<VehicleStructure.Cell>();
        // Tile NBT is kept only when the resulting block has a tile entity; a source with no saved
        // entry gets null.
        for (BlockPos p : ramp.vehicleSources()) { NBTTagCompound tile = tiles.get(p); IBlockState actual = RampStairs.state(state, tile); out.add(new VehicleStructure.Cell(p, actual, actual.func_177230_c().hasTileEntity(actual) ? tile : null)); }
        return out;
    }
    private static VehicleStructure.Cell original(VehicleStructure craft, BlockPos origin, TileEntityRampController ramp, BlockPos p) {
        // The controller's craft cell must have tile data without the frozen flag; a frozen ramp
        // has no originals to offer.
        VehicleStructure.Cell controller = craft.at(ramp.func_174877_v().func_177973_b(origin)); if (controller == null || controller.tileData() == null || controller.tileData().func_74767_n("VehicleRampFrozen")) return null;
        for (VehicleStructure.Cell cell : originals(ramp)) if (cell.pos.equals(p)) return cell; return null;
    }
    /**
     * Returns null when the craft has no cell at p or the cell is a controlled ramp block.
     */
    public static VehicleStructure.Cell original(World world, VehicleStructure craft, BlockPos origin, BlockPos p) {
        VehicleStructure.Cell saved = craft.at(p.func_177973_b(origin));
        if (saved == null || saved.state.func_177230_c() instanceof BlockControlledRamp) return null;
        TileEntity tile = world.func_175625_s(p);
        // A ramp part at p only resolves through a loaded controller that owns it.
        if (tile instanceof TileEntityControlledRamp) {
            TileEntityControlledRamp part = (TileEntityControlledRamp) tile;
            TileEntity maybe = world.func_175625_s(part.controller);
            if (!active(maybe) || !((TileEntityRampController) maybe).owns(part)) return null;
            return original(craft, origin, (TileEntityRampController) maybe, p);
        }
        // Any other non-air block at p means nothing the ramp replaced is there.
        if (!world.func_175623_d(p)) return null;
        // For an air position, each ramp controller in the craft is asked in cell order and the
        // first match wins.
        for (VehicleStructure.Cell cell : craft.cells) {
            if (!(cell.state.func_177230_c() instanceof BlockRampController)) continue;
            TileEntity maybe = world.func_175625_s(origin.func_177971_a(cell.pos));
            if (active(maybe)) { VehicleStructure.Cell original = original(craft, origin, (TileEntityRampController) maybe, p); if (original != null) return original; }
        }
        return null;
    }

    /**
     * A copy without the frozen flag comes back unchanged; a frozen one is unflagged, stopped and
     * stamped with the given tick for both tick fields.
     */
    public static NBTTagCompound parked(NBTTagCompound saved, long tick) {
        NBTTagCompound rest = saved.func_74737_b(); if (!rest.func_74767_n("VehicleRampFrozen")) return rest; rest.func_82580_o("VehicleRampFrozen");
        rest.func_74757_a("EscalatorRunning", false); rest.func_74772_a("EscalatorTick", tick); rest.func_74772_a("LastStepTick", tick); return rest;
    }

    /**
     * Pairs the re-based structure with the world corner its cell positions are relative to.
     */
    public static final class WorldSnapshot {
        public final VehicleStructure structure; public final BlockPos origin;
        WorldSnapshot(VehicleStructure s, BlockPos p) { structure = s; origin = p; }
    }
    public static boolean needsExpandedSnapshot(World world, VehicleStructure craft, BlockPos origin) { for (VehicleStructure.Cell cell : craft.cells) if (active(world.func_175625_s(origin.func_177971_a(cell.pos)))) return true; return false; }
    public static WorldSnapshot expandedWorldSnapshot(World world, VehicleStructure craft, BlockPos origin) throws IOException {
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<BlockPos>();
        // Ramp parts must be loaded and owned by their controller, or assembly fails with an
        // exception. The LinkedHashSet drops parts that are already craft cells.
        for (VehicleStructure.Cell cell : craft.cells) { BlockPos p = origin.func_177971_a(cell.pos); positions.add(p); TileEntity tile = world.func_175625_s(p); if (active(tile)) for (BlockPos part : ((TileEntityRampController) tile).vehicleCells()) { if (!world.func_175667_e(part)) throw new IllegalArgumentException("Load all ramp chunks before assembly."); TileEntity owned = world.func_175625_s(part); if (!(owned instanceof TileEntityControlledRamp) || !((TileEntityRampController) tile).owns((TileEntityControlledRamp) owned)) throw new IllegalArgumentException("Ramp changed; inspect the craft again."); positions.add(part); } }
        // The new origin is the per-axis minimum. Origin (10,64,10) with a part at (8,63,12) gives
        // (8,63,10).
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE; for (BlockPos p : positions) { minX = Math.min(minX,p.func_177958_n()); minY = Math.min(minY,p.func_177956_o()); minZ = Math.min(minZ,p.func_177952_p()); } BlockPos expandedOrigin = new BlockPos(minX,minY,minZ);
        // Air positions are skipped. Tile NBT is translated by the negated expanded origin, so
        // with that corner its saved coordinates become relative too.
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>(); for (BlockPos p : positions) { if (world.func_175623_d(p)) continue; TileEntity tile = world.func_175625_s(p); cells.add(new VehicleStructure.Cell(p.func_177973_b(expandedOrigin), world.func_180495_p(p), tile == null ? null : VehicleTileData.translated(tile.func_189515_b(new NBTTagCompound()), BlockPos.field_177992_a.func_177973_b(expandedOrigin)))); }
        // The seat is moved into world space and re-based on the new corner, and the structure is
        // encoded before it is returned.
        VehicleStructure expanded = new VehicleStructure(cells, origin.func_177971_a(craft.seat).func_177973_b(expandedOrigin), craft.facing, craft.gearCount); expanded.encode(); return new WorldSnapshot(expanded, expandedOrigin);
    }
}
