/*
 * Block entity for a fluid port that stores a single `FluidStack` of at most `CAPACITY` units. Six
 * `Face` handlers, one per direction, let neighbours fill and drain the same shared stack, and
 * each face obeys its input or output setting. `transferTick` first pulls from neighbours on input
 * faces when pulling is enabled. It then measures how much each output neighbour would accept,
 * lets the base class's `allocate` split the stored amount into per-face grants, and fills the
 * neighbours. `readContents` accepts a strict legacy form or the modern saved stack and rejects
 * anything else.
 */
package com.evmevel.neoforge.ports;

import com.evmevel.ports.ResourcePortSettings;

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
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class NativeFluidPortEntity extends NativeResourcePortEntity {
    /**
     * Upper bound for the stored amount, checked on pull, on fill and on load.
     */
    public static final int CAPACITY = 64000;

    /**
     * Held as `FluidStack.EMPTY` whenever nothing is stored; `remove` restores this after the
     * stack shrinks to zero.
     */
    private FluidStack fluid = FluidStack.EMPTY;
    /**
     * Indexed by `Direction.get3DDataValue()`, from 0 to 5, to match the face indices used by
     * settings, input and output.
     */
    private final IFluidHandler[] faces = new IFluidHandler[6];

    public NativeFluidPortEntity(BlockPos pos, BlockState state) {
        super(pos, state, NativePortKind.FLUID);
        for (int i = 0; i < 6; i++) faces[i] = new Face(i);
    }

    /**
     * Returns a copy, so callers cannot change the stored stack through it.
     */
    public FluidStack stored() { return fluid.copy(); }

    /**
     * Returns no handler when the port is inert, the side is null or that face is disabled; a face
     * set only for input or only for output still gets one.
     */
    public IFluidHandler fluid(Direction side) {
        return !inert() && side != null && settings().face(side.get3DDataValue())
                != ResourcePortSettings.Face.DISABLED ? faces[side.get3DDataValue()] : null;
    }

    @Override protected int storedUnits() { return fluid.getAmount(); }

    /**
     * An empty offer is always refused; otherwise an empty port takes any fluid, and a filled port
     * takes only the same fluid with the same components.
     */
    private boolean accepts(FluidStack input) {
        return !input.isEmpty() && (fluid.isEmpty()
                || FluidStack.isSameFluidSameComponents(fluid, input));
    }

    private void add(FluidStack input, int amount) {
        // The first fill stores a copy of the input at the given amount rather than keeping the
        // caller's stack.
        if (fluid.isEmpty()) fluid = input.copyWithAmount(amount);
        else fluid.grow(amount);
    }

    private void remove(int amount) {
        fluid.shrink(amount);
        if (fluid.isEmpty()) fluid = FluidStack.EMPTY;
    }

    @Override protected Object resolve(BlockPos target, Direction face) {
        return level.getCapability(Capabilities.FluidHandler.BLOCK, target, face);
    }

    @Override protected boolean compatible(Object raw, boolean ignoredInput) {
        // A neighbour counts as compatible when it has a fluid handler with at least one tank; the
        // direction flag is ignored.
        return raw instanceof IFluidHandler handler && handler.getTanks() > 0;
    }

    @Override protected int simulateCapacity(int side, int amount) {
        // Returns how much of `amount` the neighbour on `side` would accept of the stored fluid,
        // clamped to between 0 and `amount`.
        if (fluid.isEmpty() || amount <= 0) return 0;
        Object raw = neighbor(side);
        return raw instanceof IFluidHandler handler ? Math.min(amount, Math.max(0,
                handler.fill(fluid.copyWithAmount(amount),
                        IFluidHandler.FluidAction.SIMULATE))) : 0;
    }

    @Override protected void transferTick() {
        if (settings().pullInputs && fluid.getAmount() < CAPACITY) {
            for (int i = 0; i < 6 && fluid.getAmount() < CAPACITY; i++) {
                if (!input(i)) continue;
                Object raw = neighbor(i);
                if (!(raw instanceof IFluidHandler source)) continue;
                int room = CAPACITY - fluid.getAmount();
                // An empty port asks for any fluid up to the free room; a filled port asks only
                // for its own fluid, for example 4000 units of the same fluid when it holds 60000.
                FluidStack offer = fluid.isEmpty()
                        ? source.drain(room, IFluidHandler.FluidAction.SIMULATE)
                        : source.drain(fluid.copyWithAmount(room),
                        IFluidHandler.FluidAction.SIMULATE);
                if (!accepts(offer)) continue;
                // The real drain asks for no more than the room or the simulated offer, whichever
                // is smaller.
                FluidStack actual = source.drain(offer.copyWithAmount(Math.min(room,
                        offer.getAmount())), IFluidHandler.FluidAction.EXECUTE);
                if (actual.isEmpty()) continue;
                // give back whatever the source drained beyond what fits or matches
                if (accepts(actual) && actual.getAmount() <= room) {
                    // Drained fluid that fits is stored and recorded as input on this face.
                    add(actual, actual.getAmount());
                    transferred(i, actual.getAmount(), false);
                } else source.fill(actual, IFluidHandler.FluidAction.EXECUTE);
            }
        }
        // The push phase is skipped when the port is empty or the base class reports no output
        // allowance.
        if (fluid.isEmpty() || availableOutput() == 0) return;
        int offer = boundedOutput(fluid.getAmount());
        for (int i = 0; i < 6; i++) {
            // Each face is reset to 0 so that faces that are not outputs, or that lack a handler,
            // get nothing from `allocate`.
            capacities[i] = 0;
            if (!output(i)) continue;
            Object raw = neighbor(i);
            if (raw instanceof IFluidHandler handler) capacities[i] = Math.min(offer,
                    Math.max(0, handler.fill(fluid.copyWithAmount(offer),
                            IFluidHandler.FluidAction.SIMULATE)));
        }
        // `allocate` works from the capacities just measured, and the loop below reads the
        // per-face grants it leaves.
        allocate(fluid.getAmount());
        for (int i = 0; i < 6; i++) {
            if (grants[i] <= 0 || fluid.isEmpty()) continue;
            Object raw = neighbor(i);
            if (!(raw instanceof IFluidHandler handler)) continue;
            // Each grant is bounded again against the amount still stored, because earlier faces
            // in this loop have already drained some.
            int count = (int) Math.min(grants[i], boundedOutput(fluid.getAmount()));
            if (count <= 0) continue;
            // The fill result is clamped to between 0 and `count`, so a handler reporting too much
            // cannot remove more than was offered.
            int accepted = Math.min(count, Math.max(0, handler.fill(
                    fluid.copyWithAmount(count),
                    IFluidHandler.FluidAction.EXECUTE)));
            if (accepted > 0) {
                remove(accepted);
                transferred(i, accepted, true);
            }
        }
    }

    @Override protected void writeContents(CompoundTag tag, HolderLookup.Provider registries) {
        // An empty port removes the key instead of writing an empty stack.
        if (!fluid.isEmpty()) tag.put("PortFluid", fluid.save(registries));
        else tag.remove("PortFluid");
    }

    @Override protected void readContents(CompoundTag tag, HolderLookup.Provider registries) {
        // legacy format: FluidName/Amount compound without the schema marker
        if (tag.get("PortFluid") instanceof CompoundTag old && old.contains("FluidName")) {
            // A legacy compound is rejected if the schema marker is present, if `FluidName` is not
            // a string, if `Amount` is not an int, or if the amount is not positive.
            if (tag.contains("NativePortSchema") || !old.contains("FluidName", Tag.TAG_STRING)
                    || !old.contains("Amount", Tag.TAG_INT) || old.getInt("Amount") <= 0)
                throw new IllegalArgumentException("Invalid legacy fluid port contents");
            // Only `FluidName`, `Amount` and `Tag` are allowed in the legacy compound.
            for (String key : old.getAllKeys())
                if (!Set.of("FluidName", "Amount", "Tag").contains(key))
                    throw new IllegalArgumentException("Unknown legacy fluid fields");
            // A legacy `Tag` is accepted only as an empty compound, so the rebuilt stack carries
            // no components.
            if (old.contains("Tag") && (!(old.get("Tag") instanceof CompoundTag extra)
                    || !extra.isEmpty())) throw new IllegalArgumentException(
                        "Unsupported legacy fluid metadata");
            ResourceLocation id = ResourceLocation.tryParse(old.getString("FluidName"));
            if (id == null || !BuiltInRegistries.FLUID.containsKey(id))
                throw new IllegalArgumentException("Unknown legacy fluid identity");
            Fluid type = BuiltInRegistries.FLUID.get(id);
            // An id that resolves to the empty fluid is refused, so the legacy branch always
            // produces a non-empty stack.
            if (type == Fluids.EMPTY) throw new IllegalArgumentException(
                    "Empty legacy fluid identity");
            fluid = new FluidStack(type, old.getInt("Amount"));
        } else fluid = tag.contains("PortFluid") ? FluidStack.parse(registries,
                tag.get("PortFluid")).orElseThrow(() ->
                        new IllegalArgumentException("Unknown fluid port contents"))
                : FluidStack.EMPTY;
        // Applies to both branches: a stack above 64000 units is refused.
        if (fluid.getAmount() > CAPACITY) throw new IllegalArgumentException(
                "Oversized fluid port contents");
        // modern contents must round-trip exactly, rejecting any extra fields
        if (tag.contains("PortFluid") && (!(tag.get("PortFluid") instanceof CompoundTag
                portFluid) || !portFluid.contains("FluidName")) && (fluid.isEmpty()
                || !fluid.save(registries).equals(tag.get("PortFluid"))))
            throw new IllegalArgumentException("Unknown fluid port fields");
    }

    /**
     * Side handler that exposes the shared stack as one tank; `side` decides whether fill and
     * drain are allowed here.
     */
    private final class Face implements IFluidHandler {
        final int side;

        Face(int side) {
            this.side = side;
        }

        @Override public int getTanks() {
            // Exactly one tank; `check` rejects any other tank index.
            return 1;
        }

        @Override public FluidStack getFluidInTank(int tank) {
            check(tank);
            return stored();
        }

        @Override public int getTankCapacity(int tank) {
            check(tank);
            return CAPACITY;
        }

        @Override public boolean isFluidValid(int tank, FluidStack input) {
            check(tank);
            // Reports a fluid as valid only when this side is an input and the port would accept
            // that fluid.
            return input(side) && accepts(input);
        }

        private void check(int tank) {
            if (tank != 0) throw new IllegalArgumentException("Invalid fluid port tank");
        }

        @Override public int fill(FluidStack input, FluidAction action) {
            if (!input(side) || !transferAllowed() || !accepts(input)) return 0;
            // Fills up to the free room; for example, with 63000 stored, an offer of 5000 gives
            // 1000.
            int count = Math.min(input.getAmount(), CAPACITY - fluid.getAmount());
            if (action.execute() && count > 0) {
                add(input, count);
                transferred(side, count, false);
            }
            return count;
        }

        @Override public FluidStack drain(FluidStack input, FluidAction action) {
            // Drains by stack only when the requested fluid and components match what is stored;
            // otherwise it returns empty.
            return input.isEmpty() || fluid.isEmpty() || !FluidStack.isSameFluidSameComponents(
                    input, fluid) ? FluidStack.EMPTY : drain(input.getAmount(), action);
        }

        @Override public FluidStack drain(int max, FluidAction action) {
            if (max <= 0 || !output(side) || !transferAllowed() || fluid.isEmpty())
                return FluidStack.EMPTY;
            // The per-side output bound limits the count, as does the amount stored.
            int count = Math.min(fluid.getAmount(), boundedOutput(side, max));
            if (count <= 0) return FluidStack.EMPTY;
            // The result is copied before `remove` runs, so the caller receives the amount that
            // was drained even if the store becomes empty.
            FluidStack result = fluid.copyWithAmount(count);
            if (action.execute()) {
                remove(count);
                transferred(side, count, true);
            }
            return result;
        }
    }
}
