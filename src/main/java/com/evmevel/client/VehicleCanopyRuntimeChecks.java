/*
 * Builds vehicle structures in memory, with a pilot seat at the origin and canopy cells from
 * ANCHOR, and checks the collision hulls they produce. For four canopy kinds in every horizontal
 * facing, it requires the canopy to add hull surfaces within the box limit across four quarter
 * turns. The regular glass must keep a hollow cabin, three-wide proxy cells must add nothing, and
 * opening kinds must change the hull between closed and open. It runs the sliding canopy in both
 * slide directions through VehicleCanopyMotionRuntimeChecks and four parking rotations. It also
 * sweeps the configurable five-wide block over depths and scales, then prints the largest merged
 * box count seen.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Builds actual installed shells and exercises posed collision for every canopy style and facing. */
public final class VehicleCanopyRuntimeChecks {
    /**
     * Fixed first canopy column, kept away from the seat at the origin.
     */
    private static final BlockPos ANCHOR = new BlockPos(8, 2, 8);
    private static void require(boolean condition, String what) {
        if (!condition) throw new IllegalStateException("vehicle canopy: " + what);
    }

    /**
     * Defaults are depth 16, scale 71 and slide forward false.
     */
    private static VehicleStructure fixture(BlockCanopy block, EnumFacing facing, int constituents, float progress) {
        return fixture(block, facing, constituents, progress, 16, 71);
    }

    private static VehicleStructure fixture(BlockCanopy block, EnumFacing facing, int constituents,
            float progress, int depth, int scale) {
        return fixture(block, facing, constituents, progress, depth, scale, false);
    }

    private static VehicleStructure fixture(BlockCanopy block, EnumFacing facing, int constituents,
            float progress, int depth, int scale, boolean forward) {
        // The seat cell at the origin comes first; then each canopy column adds one cell per
        // position returned by block.cells.
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        IBlockState state = block.func_176223_P().func_177226_a(BlockCanopy.FACING, facing);
        for (int column = 0; column < constituents; column++) {
            // Each column is offset one block further from ANCHOR along the direction
            // func_176746_e gives for the facing.
            BlockPos part = ANCHOR.func_177967_a(facing.func_176746_e(), column);
            boolean configurable = LargeCanopySettings.supports(block.kind);
            for (BlockPos pos : block.cells(part, facing,
                    configurable ? Math.max(1, (depth + 15) / 16) : block.length)) {
                TileEntityCanopy tile = new TileEntityCanopy(); tile.func_174878_a(pos);
                // Each tile records its own column's anchor, and with more than one column each
                // also gets ANCHOR as pair.
                tile.anchor = part; if (constituents > 1) tile.pair = ANCHOR;
                // previous equals progress so no interpolation is pending, and any nonzero
                // progress targets open.
                tile.previous = progress; tile.progress = progress; tile.targetOpen = progress > 0;
                NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound());
                // With several columns the stored width is the column count; otherwise it is the
                // block's own width.
                tag.func_74768_a("CanopyWidth", constituents > 1 ? constituents : block.width);
                // The forward flag sets both the slide direction and the tile-material flag, and
                // only forward fixtures store a material value.
                tag.func_74757_a("CanopySlideForward", forward);
                tag.func_74757_a("CanopyTileMaterial", forward);
                if (forward) tag.func_74768_a("CanopyMaterial", 8);
                if (configurable) { tag.func_74768_a("CanopyDepth", depth); tag.func_74768_a("CanopyScale", scale); }
                cells.add(new VehicleStructure.Cell(pos, state, tag));
            }
        }
        return new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1);
    }

    public static void check(World world) {
        // Largest merged box count seen across all hulls, reported in the PASS line.
        int max = 0;
        for (String id : new String[] { "regular_canopy_glass", "canopy", "long_canopy",
                "front_canopy_glass" }) {
            BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:" + id);
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                // Opening kinds are built nine columns wide, other kinds as a single column.
                VehicleStructure structure = fixture(block, facing, block.opening() ? 9 : 1, 0F);
                // Each quarter turn rebuilds the view and collision from the rotated structure
                // before checking.
                for (int turn = 0; turn < 4; turn++) {
                    VehicleWorld view = new VehicleWorld(world, structure);
                    VehicleCollision hull = new VehicleCollision(view);
                    TileEntity selected = null;
                    // Keeps the last drawing canopy tile in cell order as the owner.
                    for (VehicleStructure.Cell cell : structure.cells)
                        if (view.func_175625_s(cell.pos) instanceof TileEntityCanopy
                                && ((TileEntityCanopy) view.func_175625_s(cell.pos)).draws())
                            selected = view.func_175625_s(cell.pos);
                    TileEntityCanopy owner = (TileEntityCanopy) selected;
                    require(owner != null, "drawing owner exists");
                    // Growing the owner's first box by 1e-6 makes boxes that only touch it count
                    // as intersecting.
                    AxisAlignedBB surface = owner.boxes().get(0).func_186662_g(1.0E-6);
                    require(hull.boxes.stream().anyMatch(box -> box.func_72326_a(surface)),
                            "canopy contributes local hull surfaces " + id);
                    require(hull.boxes.size() <= 8192, "merged hull respects limit " + id);
                    max = Math.max(max, hull.boxes.size());
                    if (id.equals("regular_canopy_glass")) {
                        // The owner's block cell, shrunk by 0.3 on each side, must not intersect
                        // any box of the closed pose.
                        AxisAlignedBB interior = new AxisAlignedBB(owner.func_174877_v()).func_186664_h(0.3);
                        require(hull.pose(0F).stream().noneMatch(box -> box.intersects(interior)),
                                "canopy cabin stays hollow");
                    }
                    structure = VehicleRotation.rotate(structure, view, 1);
                }
                // Compares the hull's string form for a full single canopy with one for only the
                // seat and ANCHOR cells.
                if (block.width == 3) { // Proxy cells must add nothing beyond the anchor's hull.
                    VehicleStructure full = fixture(block, facing, 1, 0F);
                    List<VehicleStructure.Cell> roots = new ArrayList<>();
                    for (VehicleStructure.Cell cell : full.cells)
                        if (cell.pos.equals(BlockPos.field_177992_a) || cell.pos.equals(ANCHOR)) roots.add(cell);
                    VehicleStructure anchorsOnly = new VehicleStructure(roots, BlockPos.field_177992_a,
                            EnumFacing.NORTH, 1);
                    require(new VehicleCollision(new VehicleWorld(world, full)).boxes.toString().equals(
                            new VehicleCollision(new VehicleWorld(world, anchorsOnly)).boxes.toString()),
                            "proxy cells do not duplicate canopy hull " + id);
                }
                // Three-column fixtures at progress 0 and 1 must give different hulls.
                if (block.opening()) {
                    VehicleCollision closed = new VehicleCollision(new VehicleWorld(world,
                            fixture(block, facing, 3, 0F)));
                    VehicleCollision open = new VehicleCollision(new VehicleWorld(world,
                            fixture(block, facing, 3, 1F)));
                    require(!closed.boxes.toString().equals(open.boxes.toString()),
                            "captured shell pose changes hull " + id);
                }
            }
        }
        BlockCanopy sliding = (BlockCanopy) Block.func_149684_b("evmevel:canopy");
        for (boolean forward : new boolean[] { false, true }) {
            VehicleStructure snapshot = fixture(sliding, EnumFacing.NORTH, 3, 0F, 16, 71, forward), rotated = snapshot;
            // ANCHOR is the cell the motion checks hit and toggle.
            VehicleCanopyMotionRuntimeChecks.run(world, snapshot, ANCHOR);
            for (int turn = 0; turn < 4; turn++) {
                VehicleWorld view = new VehicleWorld(world, rotated);
                // Every cell of the sliding block must keep both flags equal to the fixture's
                // direction after each turn.
                for (VehicleStructure.Cell cell : rotated.cells) if (cell.state.func_177230_c() == sliding)
                    require(cell.tileData().func_74767_n("CanopySlideForward") == forward
                            && cell.tileData().func_74767_n("CanopyTileMaterial") == forward,
                            "parking rotation keeps slide direction");
                rotated = VehicleRotation.rotate(rotated, view, 1);
            }
            // Four quarter turns must bring the written snapshot back exactly to the original.
            require(rotated.write().equals(snapshot.write()),
                    "direction and canopy snapshot survive four parking rotations");
        }
        BlockCanopy largest = (BlockCanopy) Block.func_149684_b("evmevel:large_front_canopy_glass");
        // The lookup result is checked for null before the sweep uses the block.
        require(largest != null, "configurable five-wide block registered");
        // Depths 0 and 80 give 1 and 5 cells deep, each tried at scales 10, 71 and 100.
        for (EnumFacing facing : EnumFacing.field_176754_o) for (int depth : new int[] { 0, 80 })
            for (int scale : new int[] { 10, 71, 100 }) {
            VehicleStructure structure = fixture(largest, facing, 1, 0F, depth, scale);
            VehicleWorld view = new VehicleWorld(world, structure);
            VehicleCollision hull = new VehicleCollision(view); max = Math.max(max, hull.boxes.size());
            require(hull.boxes.size() <= 8192, "five-wide maximum depth hull fits collision budget");
            // With a single column, the owner tile sits at ANCHOR.
            TileEntityCanopy owner = (TileEntityCanopy) view.func_175625_s(ANCHOR);
            require(hull.boxes.stream().anyMatch(box -> box.func_72326_a(
                    owner.boxes().get(0).func_186662_g(1.0E-6))), "configurable large surfaces join vehicle hull");
        }
        System.out.println("[evmevel][reprolab] vehicle-canopy-hull PASS local-surfaces hollow-interior"
                + " proxy-dedup rotated-poses sliding-directions taxi-motion"
                + " max-merged-boxes=" + max);
    }
}
