/*
 * Stores up to 16,000 units of one fluid per tank block and exposes the whole connected group as a
 * single multi-tank IFluidHandler. The group comes from NativeTankGroups.members, sorted along the
 * facing axis, and fill and drain walk that list in order, so members with the lower axis
 * coordinate fill and drain first. Each member keeps its own FluidStack, and the handler calls are
 * the only code here that changes it. The fluid is saved under one NBT key, and a second, nested
 * layout under Tank is also accepted on read.
 */
package com.evmevel.neoforge.reservoir;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class NativeHexTankEntity extends NativeBufferEntity implements IFluidHandler {
    /**
     * Capacity of one block; each group member reports this same value as its tank capacity.
     */
    public static final int CAPACITY = 16 * 1000;
    private FluidStack fluid = FluidStack.EMPTY;

    public NativeHexTankEntity(BlockPos pos, BlockState state) {
        super(NativeBufferBindings.TANK_ENTITY, pos, state, false);
    }

    /**
     * Only the two faces on the facing axis, or a null side, get the handler; faces across the
     * axis get null.
     */
    public IFluidHandler fluid(Direction side) { return side == null || side.getAxis() == facing().getAxis() ? this : null; }
    public FluidStack localFluid() { return inert() ? FluidStack.EMPTY : fluid.copy(); }
    /**
     * On the client, or before a level is attached, the live stack is returned uncopied; on the
     * server callers get a copy, so changing it cannot touch the stored fluid.
     */
    public FluidStack visibleFluid() { return inert() ? FluidStack.EMPTY : getLevel() == null || getLevel().isClientSide ? fluid : fluid.copy(); }
    /**
     * Raw access with no inert check and no copy, used by the square grouping to compare fluids.
     */
    FluidStack storedFluid() { return fluid; }
    @Override public int amount() { return inert() ? 0 : fluid.getAmount(); }
    @Override public int capacity() { return CAPACITY; }

    /** Tanks connected to this one, ordered along its axis. */
    public List<NativeHexTankEntity> members() { return NativeTankGroups.members(this); }
    /**
     * Each group member counts as one tank, so tank indices are positions in members().
     */
    @Override public int getTanks() { return members().size(); }

    private NativeHexTankEntity member(int tank) {
        List<NativeHexTankEntity> members = members();
        if (tank < 0 || tank >= members.size()) throw new IndexOutOfBoundsException();
        return members.get(tank);
    }

    @Override public FluidStack getFluidInTank(int tank) { return member(tank).localFluid(); }
    /**
     * member(tank) is called here only for its bounds check, which throws
     * IndexOutOfBoundsException for an index outside the group.
     */
    @Override public int getTankCapacity(int tank) { member(tank); return CAPACITY; }
    @Override public boolean isFluidValid(int tank, FluidStack stack) { member(tank); return !stack.isEmpty(); }

    @Override public int fill(FluidStack offered, FluidAction action) {
        if (!installed() || offered.isEmpty()) return 0;
        List<NativeHexTankEntity> members = members();
        // The group acts as a single-fluid pool: if any member holds a different fluid the whole
        // offer is refused, even when other members are empty.
        for (NativeHexTankEntity member : members)
            if (!member.fluid.isEmpty() && !FluidStack.isSameFluidSameComponents(member.fluid, offered)) return 0;

        int remaining = offered.getAmount();
        for (NativeHexTankEntity member : members) {
            // Example: offering 20,000 to members holding 10,000 and 0 gives 6,000 to the first
            // and 14,000 to the second and returns 20,000; simulate mode computes the same numbers
            // but changes nothing.
            int quantity = Math.min(remaining, CAPACITY - member.fluid.getAmount());
            if (quantity > 0 && action.execute()) {
                // True when this fill takes the member from empty to holding fluid.
                boolean empty = member.fluid.isEmpty();
                // An empty member gets a new stack with the offered type and components, so the
                // caller's object is never stored.
                if (member.fluid.isEmpty()) member.fluid = offered.copyWithAmount(quantity);
                else member.fluid.grow(quantity);
                member.contentsChanged(empty);
            }
            remaining -= quantity;
            if (remaining == 0) break;
        }
        return offered.getAmount() - remaining;
    }

    @Override public FluidStack drain(FluidStack requested, FluidAction action) {
        if (!installed() || requested.isEmpty()) return FluidStack.EMPTY;
        int remaining = requested.getAmount(), drained = 0;
        for (NativeHexTankEntity member : members()) {
            // Members holding nothing or another fluid are skipped.
            if (member.fluid.isEmpty() || !FluidStack.isSameFluidSameComponents(member.fluid, requested)) continue;
            int quantity = Math.min(remaining, member.fluid.getAmount());
            if (action.execute() && quantity > 0) {
                // True when this drain empties the member; the shrunk stack is then swapped for
                // FluidStack.EMPTY.
                boolean empty = quantity == member.fluid.getAmount();
                member.fluid.shrink(quantity);
                if (member.fluid.isEmpty()) member.fluid = FluidStack.EMPTY;
                member.contentsChanged(empty);
            }
            remaining -= quantity;
            drained += quantity;
            if (remaining == 0) break;
        }
        // Example: asking 5,000 from members holding 3,000 and 16,000 takes 3,000 then 2,000 and
        // returns 5,000 of the requested type.
        return drained == 0 ? FluidStack.EMPTY : requested.copyWithAmount(drained);
    }

    @Override public FluidStack drain(int requested, FluidAction action) {
        if (requested <= 0 || !installed()) return FluidStack.EMPTY;
        for (NativeHexTankEntity member : members()) {
            // The first non-empty member decides which fluid is drained, then the typed drain runs
            // over the whole group.
            if (member.fluid.isEmpty()) continue;
            return drain(member.fluid.copyWithAmount(requested), action);
        }
        return FluidStack.EMPTY;
    }

    @Override protected void readContents(CompoundTag tag, HolderLookup.Provider registries) {
        // Starts empty so a tag with neither key loads as an empty tank.
        fluid = FluidStack.EMPTY;
        // A Tank entry that is not a compound is rejected rather than ignored.
        if (tag.contains("Tank") && !tag.contains("Tank", Tag.TAG_COMPOUND)) throw new IllegalArgumentException("Malformed legacy tank");
        if (tag.contains("NativeTankFluid")) {
            fluid = FluidStack.parse(registries, tag.get("NativeTankFluid"))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown tank fluid"));
            // Re-saving the parsed stack must reproduce the tag exactly, so extra or unrecognized
            // fields cause a rejection instead of being dropped.
            if (fluid.isEmpty() || !fluid.save(registries).equals(tag.get("NativeTankFluid")))
                throw new IllegalArgumentException("Unknown tank fluid fields");
        } else if (tag.contains("Tank", Tag.TAG_COMPOUND)) {
            CompoundTag legacy = tag.getCompound("Tank");
            if ((legacy.contains("FluidName") && !legacy.contains("FluidName", Tag.TAG_STRING))
                    || (legacy.contains("Amount") && !legacy.contains("Amount", Tag.TAG_INT))
                    || (legacy.contains("Tag") && !legacy.contains("Tag", Tag.TAG_COMPOUND)))
                throw new IllegalArgumentException("Malformed legacy fluid fields");
            // Only these four keys are allowed; a compound without FluidName, such as one holding
            // only Empty, loads as an empty tank.
            for (String key : legacy.getAllKeys()) if (!Set.of("FluidName", "Amount", "Tag", "Empty").contains(key))
                throw new IllegalArgumentException("Unknown legacy tank field");
            if (legacy.contains("FluidName")) {
                // getInt yields 0 for a missing Amount, so a name without a positive amount fails.
                if (legacy.getInt("Amount") <= 0) throw new IllegalArgumentException("Invalid legacy tank amount");
                ResourceLocation id = ResourceLocation.tryParse(legacy.getString("FluidName"));
                // A non-empty Tag compound is refused because the stack is rebuilt from name and
                // amount alone.
                if (id == null || !BuiltInRegistries.FLUID.containsKey(id) || legacy.contains("Tag") && !legacy.getCompound("Tag").isEmpty())
                    throw new IllegalArgumentException("Unsupported legacy tank fluid");
                Fluid value = BuiltInRegistries.FLUID.get(id);
                if (value == Fluids.EMPTY) throw new IllegalArgumentException("Unknown legacy tank fluid");
                fluid = new FluidStack(value, legacy.getInt("Amount"));
            }
        }
        // Both layouts are bounded by one block's capacity.
        if (fluid.getAmount() < 0 || fluid.getAmount() > CAPACITY) throw new IllegalArgumentException("Oversized tank fluid");
    }

    @Override protected void writeContents(CompoundTag tag, HolderLookup.Provider registries) {
        // Both keys are cleared first so a nested Tank entry never sits next to NativeTankFluid,
        // and an empty tank writes nothing.
        tag.remove("Tank");
        tag.remove("NativeTankFluid");
        if (!fluid.isEmpty()) tag.put("NativeTankFluid", fluid.save(registries));
    }
}
