/*
 * Reads and rewrites the fluid stored by a Mekanism fluid tank in its raw tile tag, and reports
 * tank capacity. supports accepts four tier block ids together with the exact tank class. capacity
 * builds a fresh block entity and asks NeoForge's fluid handler capability for it. contents
 * accepts only one tank-0 entry whose FluidStack saves back unchanged, and write produces that
 * same shape.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.transfer.NativeRawCell;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Capacity and stored-fluid access for an installed Mekanism fluid tank. */
final class NativeVehicleMekanismTank {
    /**
     * Tag key for the tank list; contents and write share its one-entry layout.
     */
    static final String TANKS = "fluid_tanks";
    private static final Set<String> TIERS = Set.of(
            "basic_fluid_tank", "advanced_fluid_tank", "elite_fluid_tank", "ultimate_fluid_tank");

    static boolean supports(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id.getNamespace().equals("mekanism") && TIERS.contains(id.getPath());
    }

    /**
     * Requires the exact runtime class name as well as a supported block id.
     */
    static boolean supports(BlockEntity tile) {
        return tile.getClass().getName().equals("mekanism.common.tile.TileEntityFluidTank")
                && supports(tile.getBlockState());
    }

    /**
     * The new block entity has no saved tag loaded into it, so the capacity it reports depends
     * only on the cell's block state and position.
     */
    static int capacity(NativeRawCell cell, Level world) {
        BlockEntity tile = ((EntityBlock) cell.state.getBlock())
                .newBlockEntity(cell.pos, cell.state);
        if (tile == null || !supports(tile)) throw new IllegalArgumentException("Missing Mekanism tank factory");
        // The handler is queried from the UP side.
        IFluidHandler handler = Capabilities.FluidHandler.BLOCK.getCapability(
                world, cell.pos, cell.state, tile, Direction.UP);
        // Exactly one tank with a positive capacity is required; otherwise this throws.
        if (handler == null || handler.getTanks() != 1 || handler.getTankCapacity(0) <= 0) {
            throw new IllegalArgumentException("Unsupported Mekanism tank capacity");
        }
        return handler.getTankCapacity(0);
    }

    static FluidStack contents(CompoundTag raw, HolderLookup.Provider registries) {
        // A missing key means an empty tank.
        if (!raw.contains(TANKS)) return FluidStack.EMPTY;
        if (!(raw.get(TANKS) instanceof ListTag tanks) || tanks.size() != 1
                || !(tanks.get(0) instanceof CompoundTag entry)
                || !entry.getAllKeys().equals(Set.of("tank", "stored"))
                || !entry.contains("tank", Tag.TAG_BYTE) || entry.getByte("tank") != 0
                || !entry.contains("stored", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Unknown Mekanism fluid tank storage");
        }
        // After parsing, the stack is saved again and compared with the stored tag. Any fluid or
        // component that would not survive the round trip is rejected, and so is an empty stack.
        FluidStack fluid = FluidStack.parse(registries, entry.getCompound("stored"))
                .orElseThrow(() -> new IllegalArgumentException("Invalid Mekanism tank fluid"));
        if (fluid.isEmpty() || !fluid.save(registries).equals(entry.get("stored"))) {
            throw new IllegalArgumentException("Cannot preserve Mekanism fluid components");
        }
        return fluid;
    }

    /**
     * Empty contents remove the key, so contents returns EMPTY for it; anything else becomes one
     * entry with tank byte 0.
     */
    static void write(CompoundTag raw, FluidStack contents, HolderLookup.Provider registries) {
        if (contents.isEmpty()) {
            raw.remove(TANKS);
            return;
        }
        CompoundTag entry = new CompoundTag();
        entry.putByte("tank", (byte) 0);
        entry.put("stored", contents.save(registries));
        ListTag tanks = new ListTag();
        tanks.add(entry);
        raw.put(TANKS, tanks);
    }

    private NativeVehicleMekanismTank() {}
}
