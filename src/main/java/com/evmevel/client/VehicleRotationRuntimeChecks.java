/*
 * Walks every registered block in the minecraft and evmevel namespaces and gathers its distinct
 * states. Each state is packed, with freshly written tile data, into vehicle structures whose seat
 * is at the origin. A minecraft-namespace block whose runtime class lies outside
 * net.minecraft.block is first probed alone: if VehicleRotation.validate rejects it with a "No
 * lossless block-data adapter" message, rotate must refuse it too, and the state is counted and
 * left out. Accepted cells are passed to check in batches; check tests one quarter turn for
 * glass-wall boxes and floor/ceiling switch mounts. It then requires four turns to write out
 * exactly the same structure.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Rotates every block state from the minecraft and evmevel registries and checks that four
 * quarter turns restore state and tile NBT exactly.
 */
public final class VehicleRotationRuntimeChecks {
    /**
     * Every failure in this class goes through here, so messages share the "vehicle rotation: "
     * prefix.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("vehicle rotation: " + message);
    }

    public static void run(WorldServer world) {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        int blocks = 0;
        int states = 0;
        int refusedStates = 0;
        // Holds registry names already logged, so a refused block with several states prints one
        // line.
        Set<String> replacements = new HashSet<>();
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        for (Block block : Block.field_149771_c) {
            String domain = block.getRegistryName().func_110624_b();
            if (!domain.equals("minecraft") && !domain.equals("evmevel")) continue;
            ++blocks;
            // Metas that map to an already-seen state collapse here, while insertion order is
            // kept.
            Set<IBlockState> variants = new LinkedHashSet<>();
            variants.add(block.func_176223_P());
            for (int meta = 0; meta < 16; ++meta) {
                // Metas the block rejects with either exception are skipped.
                try { variants.add(block.func_176203_a(meta)); }
                catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {}
            }
            for (IBlockState state : variants) {
                int n = cells.size();
                // n is the next cell index, with x = n % 32, z = (n / 32) % 32 and y = n / 1024;
                // for example, n 33 gives (1, 0, 1) and n 1025 gives (1, 1, 0). Index 0 is the
                // seat, so no state lands on the seat's position.
                BlockPos pos = new BlockPos(n % 32, n / 1024, (n / 32) % 32);
                TileEntity tile = state.func_177230_c().hasTileEntity(state) ? state.func_177230_c().createTileEntity(world, state) : null;
                NBTTagCompound data = null;
                if (tile != null) {
                    // World and position are set on the tile before it writes the data stored in
                    // the cell.
                    tile.func_145834_a(world);
                    tile.func_174878_a(pos);
                    data = tile.func_189515_b(new NBTTagCompound());
                }
                // Only minecraft-namespace blocks whose runtime class is outside
                // net.minecraft.block are probed; all other states go straight into the batch.
                if (domain.equals("minecraft") && !block.getClass().getName().startsWith("net.minecraft.block.")) {
                    List<VehicleStructure.Cell> probeCells = Arrays.asList(
                            new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null),
                            new VehicleStructure.Cell(pos, state, data));
                    VehicleStructure probe = new VehicleStructure(probeCells, BlockPos.field_177992_a, EnumFacing.NORTH,
                            1);
                    try { VehicleRotation.validate(probe, new VehicleWorld(world, probe)); }
                    catch (IllegalArgumentException unsupported) {
                        // A rejection with any other message means the adapter exists but failed,
                        // which ends the run.
                        require(unsupported.getMessage().startsWith("No lossless block-data adapter"),
                                "replacement adapter failed its rotation checks: " + state +
                                " class=" + block.getClass().getName());
                        boolean denied = false;
                        try { VehicleRotation.rotate(probe, new VehicleWorld(world, probe), 1); }
                        catch (IllegalArgumentException expected) { denied = true; }
                        require(denied, "unsupported replacement must refuse rotated restoration: " + state);
                        ++refusedStates;
                        if (replacements.add(block.getRegistryName().toString())) {
                            System.out.println("[evmevel][reprolab] vehicle-rotation-replacement REFUSED block=" +
                                    block.getRegistryName() + " runtime-class=" + block.getClass().getName() +
                                    " tile-class=" + (tile == null ? "none" : tile.getClass().getName()));
                        }
                        // Skips adding the cell, so refused states never reach check or the states
                        // count.
                        continue;
                    }
                }
                cells.add(new VehicleStructure.Cell(pos, state, data));
                ++states;
                // A batch is the seat plus 3999 states, which keeps y at 3 or below; the next
                // batch starts again with its own seat cell.
                if (cells.size() == 4000) {
                    check(world, cells);
                    cells = new ArrayList<>();
                    cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
                }
            }
        }
        // The last partial batch is checked only if it holds at least one state besides the seat.
        if (cells.size() > 1) check(world, cells);
        System.out.println("[evmevel][reprolab] vehicle-rotation-registry PASS blocks=" + blocks + " states=" +
                states + " refused-replacement-states=" + refusedStates +
                " four-turn state/NBT restoration; unsupported replacements refused");
    }

    private static void check(WorldServer world, List<VehicleStructure.Cell> cells) {
        VehicleStructure source = new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1);
        VehicleStructure rotated = source;
        // This single quarter turn is used only for the per-cell checks; the four-turn chain below
        // starts again from source.
        VehicleStructure quarter = VehicleRotation.rotate(source, new VehicleWorld(world, source), 1);
        for (VehicleStructure.Cell cell : source.cells) {
            // Each source cell is looked up in the turned structure at the position
            // VehicleRotation.cell gives from the cell's position and two coordinates of the
            // source bounds.
            VehicleStructure.Cell turned = quarter.at(VehicleRotation.cell(cell.pos, (int) source.bounds.field_72336_d,
                    (int) source.bounds.field_72334_f, 1));
            if (cell.state.func_177230_c() instanceof BlockGlassWall) {
                AxisAlignedBB box = cell.state.func_185900_c(world, cell.pos);
                // The expected glass box is the original box turned within the unit block: one
                // horizontal extent is mirrored against 1.0, the other is copied across, and the
                // vertical extent is unchanged.
                AxisAlignedBB expected = new AxisAlignedBB(1.0 - box.field_72334_f, box.field_72338_b,
                        box.field_72340_a, 1.0 - box.field_72339_c, box.field_72337_e, box.field_72336_d);
                require(expected.equals(turned.state.func_185900_c(world, turned.pos)),
                        "quarter-turn glass depth/axis " + cell.state);
            }
            if (cell.state.func_177230_c() instanceof BlockVandorSwitch &&
                    ((EnumFacing) cell.state.func_177229_b(BlockVandorSwitch.FACING)).func_176740_k() ==
                    EnumFacing.Axis.Y && cell.tileData() != null) {
                // MountRotation must advance by one, wrapping within 0 to 3; for example, 3
                // becomes (3 + 1) & 3 = 0.
                require(turned.tileData().func_74762_e("MountRotation") ==
                        ((cell.tileData().func_74762_e("MountRotation") + 1) & 3),
                        "quarter-turn floor/ceiling control orientation");
            }
        }
        // Each turn gets a new VehicleWorld over the current structure, not over source.
        for (int n = 0; n < 4; ++n)
            rotated = VehicleRotation.rotate(rotated, new VehicleWorld(world, rotated), 1);
        // Comparing the written form means tile data, not only block states, has to come back
        // identical.
        require(source.write().equals(rotated.write()),
                "four turns must preserve every block state and complete private tile data");
    }
}
