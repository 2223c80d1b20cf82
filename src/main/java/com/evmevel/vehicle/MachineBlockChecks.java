/*
 * Runs a four-quarter-turn round trip for every tile-bearing block state in the thermalexpansion
 * and mekanism namespaces whose tile MachineBlockCompat.supported accepts, once for each facing.
 * Each case seeds a fresh tile and edits its compound with facing, energy and side values where
 * those keys already exist. The tile then reloads that compound, is wrapped into a one-cell
 * VehicleStructure and is turned four times through VehicleRotation, with
 * MovingBlockSupport.validate after each step. The final state and tile data must equal the
 * starting ones; failures are collected and thrown together, and a run that tested nothing also
 * throws.
 */
package com.evmevel.vehicle;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Items;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.Constants;

/** Four-turn rotation checks for every installed standalone machine family and facing. */
public final class MachineBlockChecks
{
    /**
     * Throws IllegalStateException listing up to 20 distinct failures, or when total stays zero;
     * otherwise prints the number of passing state and facing cases and the tested class names.
     */
    public static void run(WorldServer world)
    {
        int total = 0;
        // Sorted sets give the printed class list and failure list a stable name order, and
        // duplicate entries collapse.
        Set<String> families = new TreeSet<String>();
        Set<String> failures = new TreeSet<String>();
        for (Block block : Block.field_149771_c)
        {
            String namespace = block.getRegistryName().func_110624_b();
            if (!namespace.equals("thermalexpansion") && !namespace.equals("mekanism")) continue;
            // Identity set per block: when several of the 16 metadata values yield the same state
            // object, that state is tested only once.
            Set<IBlockState> done = Collections.newSetFromMap(
                    new IdentityHashMap<IBlockState, Boolean>());
            for (int meta = 0; meta < 16; meta++)
            {
                IBlockState state;
                // A metadata value that throws is skipped rather than failing the run.
                try { state = block.func_176203_a(meta); }
                catch (RuntimeException ignored) { continue; }
                if (!done.add(state) || !block.hasTileEntity(state)) continue;
                // The prototype only decides support and names the family; each facing below
                // builds its own tile, so edits made for one facing never carry into the next.
                TileEntity prototype = block.createTileEntity(world, state);
                if (!MachineBlockCompat.supported(prototype)) continue;
                String family = prototype.getClass().getName();
                families.add(family);
                for (EnumFacing facing : EnumFacing.values())
                {
                    try
                    {
                        TileEntity tile = block.createTileEntity(world, state);
                        tile.func_145834_a(world);
                        tile.func_174878_a(BlockPos.field_177992_a);
                        // A three-item stack in slot 0 gives inventory tiles non-empty contents
                        // that must survive the four turns.
                        if (tile instanceof IInventory && ((IInventory)tile).func_70302_i_() > 0)
                            ((IInventory)tile).func_70299_a(0,
                                    new ItemStack(Items.field_151045_i, 3));
                        NBTTagCompound editable = tile.func_189515_b(new NBTTagCompound());
                        // Each key is rewritten only when it is already present with the expected
                        // NBT type, so tiles that lack it keep their own compound shape.
                        if (editable.func_150297_b("Facing", Constants.NBT.TAG_BYTE))
                            editable.func_74774_a("Facing", (byte)facing.func_176745_a());
                        if (editable.func_150297_b("facing", Constants.NBT.TAG_INT))
                            editable.func_74768_a("facing", facing.func_176745_a());
                        // Fixed values that the final comparison must find again after the turns.
                        if (editable.func_150297_b("Energy", Constants.NBT.TAG_INT))
                            editable.func_74768_a("Energy", 1234);
                        if (editable.func_150297_b("electricityStored", Constants.NBT.TAG_DOUBLE))
                            editable.func_74780_a("electricityStored", 2345);
                        if (editable.func_150297_b("SideCache", Constants.NBT.TAG_BYTE_ARRAY))
                        {
                            byte[] cache = editable.func_74770_j("SideCache");
                            // Fills the existing array with 0,1,2 repeating; six entries become
                            // 0,1,2,0,1,2, so any shift between sides changes the data.
                            for (int i = 0; i < cache.length; i++) cache[i] = (byte)(i % 3);
                            editable.func_74773_a("SideCache", cache);
                        }
                        // Loading and then writing again makes the baseline whatever the tile
                        // actually kept, not the raw edits.
                        tile.func_145839_a(editable);
                        editable = tile.func_189515_b(new NBTTagCompound());
                        VehicleStructure original = VehicleStructure.display(Collections.singletonList(
                                new VehicleStructure.Cell(BlockPos.field_177992_a, state, editable)));
                        VehicleStructure current = original;
                        // The unturned structure is validated first, so a structure that is
                        // already invalid fails before any turn.
                        MovingBlockSupport.validate(current, new VehicleWorld(world, current));
                        for (int turn = 0; turn < 4; ++turn)
                        {
                            current = VehicleRotation.rotate(current,
                                    new VehicleWorld(world, current), 1);
                            MovingBlockSupport.validate(current,
                                    new VehicleWorld(world, current));
                        }
                        // States are compared by reference; the tile data must equal the reloaded
                        // baseline taken before the structure was built.
                        if (current.cells.get(0).state != original.cells.get(0).state
                                || !current.cells.get(0).tileData().equals(editable))
                            throw new IllegalStateException("four-turn own state mismatch");
                        ++total;
                    }
                    catch (RuntimeException | LinkageError error)
                    {
                        // Only the first 20 distinct messages are kept; later failures still stop
                        // the run through the non-empty set.
                        if (failures.size() < 20)
                            failures.add(family + ' ' + state + " facing=" + facing
                                    + ": " + error);
                    }
                }
            }
        }
        if (!failures.isEmpty()) throw new IllegalStateException(
                "Installed standalone machine failures=" + failures);
        // Guards against a pass when no supported machine from either namespace is installed.
        if (total == 0) throw new IllegalStateException(
                "No installed standalone machine fixtures");
        System.out.println("[evmevel] arm-machine-matrix PASS variants/faces="
                + total + " classes=" + families);
    }

    private MachineBlockChecks() {}
}
