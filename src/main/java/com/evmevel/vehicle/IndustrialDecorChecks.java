/*
 * For each listed mod that is loaded, checks that every named block is registered under exactly
 * that name. Each distinct metadata state is then sent through roundTrip, which places it beside a
 * seat, validates it, turns it four quarter turns, and rebuilds the structure from its saved form
 * after every turn. Doors are only driven from their lower half, and roundTrip adds the upper half
 * itself after proving a lone lower half is refused. Blocks that have an item form and pass the
 * compat chip test must also be accepted by the recipe chip as a plain stack but rejected once the
 * stack carries an owner tag.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.machines.BlockRecipeData;
import com.evmevel.vehicle.VehicleStructure.Cell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.Loader;

/** Native-state, rotation, and saved-data proof for installed decorative/industrial mods. */
public final class IndustrialDecorChecks {
    /**
     * Test position for the block; a door's upper half goes one step above it at (1,2,2).
     */
    private static final BlockPos POS = new BlockPos(1, 1, 2);

    public static void run(WorldServer world) {
        // Each entry is a mod id followed by the block paths checked when that mod is loaded.
        String[] required = {
            "matteroverdrive:decorative.beams,industrial_glass",
            "minejurassic:concrete_stairs,acu_logo,door",
            "hbm:concrete,door_metal",
            "mwc:copper_ore",
            "powersuits:tinkertable",
            "nefdecomod:mug,oak_table",
            "ntmdoors:concrete",
            "techguns:bunkerdoor,metalpanel"
        };
        int blocks = 0;
        int states = 0;
        for (String family : required) {
            // Entry format is a mod id, a colon, then comma-separated block paths under that id.
            String[] sides = family.split(":");
            if (!Loader.isModLoaded(sides[0])) continue;
            for (String name : sides[1].split(",")) {
                String identity = sides[0] + ":" + name;
                Block block = Block.func_149684_b(identity);
                // The looked-up block must exist and its registry name must equal the requested
                // one exactly, or the run stops.
                require(block != null && block.getRegistryName().toString().equals(identity), "missing " + identity);
                Set<IBlockState> seen = Collections.newSetFromMap(new IdentityHashMap<>());
                for (int meta = 0; meta < 16; meta++) {
                    IBlockState state;
                    try {
                        state = block.func_176203_a(meta);
                    } catch (IndexOutOfBoundsException | IllegalArgumentException ignored) {
                        continue;
                    }
                    if (!seen.add(state)) continue;
                    // Upper door halves are skipped because roundTrip builds the matching upper
                    // half for each lower half it is given.
                    if (block instanceof BlockDoor
                        && state.func_177229_b(BlockDoor.field_176523_O)
                        == BlockDoor.EnumDoorHalf.UPPER) {
                        continue;
                    }
                    roundTrip(world, state);
                    states++;
                }
                Item item = Item.func_150898_a(block);
                // The stack uses the default state's metadata. The same stack must pass
                // eligibility plain and fail once an "Owner" string is set in its tag.
                if (item instanceof ItemBlock && IndustrialDecorCompat.chipSafe(block.func_176223_P())) {
                    ItemStack plain = new ItemStack(item, 1, block.func_176201_c(block.func_176223_P()));
                    require(BlockRecipeData.eligible(plain), "chip rejects " + identity);
                    NBTTagCompound personal = new NBTTagCompound();
                    personal.func_74778_a("Owner", "fixture");
                    plain.func_77982_d(personal);
                    require(!BlockRecipeData.eligible(plain), "chip accepted owner payload on " + identity);
                }
                blocks++;
            }
        }
        System.out.println("[evmevel] industrial-decor PASS blocks=" + blocks + " states=" + states);
    }

    /**
     * Takes the block's default tile data as the baseline, wraps the state in a seat-plus-block
     * structure, and requires that four rotate-and-reload cycles return the original written form.
     */
    private static void roundTrip(WorldServer world, IBlockState state) {
        Block block = state.func_177230_c();
        TileEntity tile = block.hasTileEntity(state) ? block.createTileEntity(world, state) : null;
        NBTTagCompound data = null;
        if (tile != null) {
            tile.func_145834_a(world);
            tile.func_174878_a(POS);
            data = tile.func_189515_b(new NBTTagCompound());
        }
        List<Cell> cells = new ArrayList<>();
        cells.add(new Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        cells.add(new Cell(POS, state, data));
        // The seat plus a lower half alone must fail validation with IllegalArgumentException. An
        // upper half from the default state with a RIGHT hinge is then added above, so the full
        // door is what gets rotated.
        if (block instanceof BlockDoor) {
            // A native two-tall door never gets an illegal loose lower half.
            VehicleStructure partial = new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 3);
            boolean caught = false;
            try {
                MovingBlockSupport.validate(partial, new VehicleWorld(world, partial));
            } catch (IllegalArgumentException expected) {
                caught = true;
            }
            require(caught, "cropped door accepted " + state);
            cells.add(new Cell(POS.func_177984_a(), block.func_176223_P()
                .func_177226_a(BlockDoor.field_176523_O, BlockDoor.EnumDoorHalf.UPPER)
                .func_177226_a(BlockDoor.field_176521_M, BlockDoor.EnumHingePosition.RIGHT), null));
        }
        VehicleStructure source = new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 3);
        VehicleStructure structure = source;
        // Every turn validates in a fresh vehicle world, rotates by one quarter, and reloads from
        // the written form, so any state or data the saved form loses shows up in the final
        // comparison.
        for (int turn = 0; turn < 4; turn++) {
            VehicleWorld vehicle = new VehicleWorld(world, structure);
            MovingBlockSupport.validate(structure, vehicle);
            structure = VehicleRotation.rotate(structure, vehicle, 1);
            if (turn == 0) {
                // First-turn checks at the block's rotated position: facing values must turn
                // clockwise, and axis values swap X and Z while Y stays the same.
                BlockPos rotated = VehicleRotation.cell(POS, (int) source.bounds.field_72336_d,
                    (int) source.bounds.field_72334_f, 1);
                Cell moved = structure.at(rotated);
                for (IProperty<?> property : state.func_177227_a()) {
                    Object old = state.func_177229_b(property);
                    if (old instanceof EnumFacing)
                        require(moved.state.func_177229_b(property)
                            == Rotation.CLOCKWISE_90.func_185831_a((EnumFacing) old), "facing " + state);
                    if (old instanceof EnumFacing.Axis) {
                        EnumFacing.Axis expected = (EnumFacing.Axis) old == EnumFacing.Axis.X
                            ? EnumFacing.Axis.Z : (EnumFacing.Axis) old == EnumFacing.Axis.Z
                            ? EnumFacing.Axis.X : (EnumFacing.Axis) old;
                        require(moved.state.func_177229_b(property) == expected, "axis " + state);
                    }
                }
                // Every state with tile data, not only the one named in the message, must store an
                // "f" integer whose facing has turned a quarter clockwise.
                if (data != null)
                    require(moved.tileData().func_74762_e("f")
                                == Rotation.CLOCKWISE_90.func_185831_a(EnumFacing.func_82600_a(data.func_74762_e("f"))).func_176745_a(),
                            "Tinker Table tile facing");
            }
            structure = VehicleStructure.read(structure.write());
        }
        // After four quarter turns and four reloads, the whole saved structure must equal the
        // starting one.
        require(structure.write().equals(source.write()), "four-turn saved state " + state);
    }

    private static void require(boolean ok, String explanation) {
        if (!ok) throw new IllegalStateException("industrial-decor: " + explanation);
    }

    private IndustrialDecorChecks() {}
}
