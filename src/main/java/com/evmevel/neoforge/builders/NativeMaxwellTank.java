/*
 * Holds a drive's fuel as one fluid stack, a burn remainder in millionths of a fuel unit, and the
 * current active level. Each game tick it burns fuel at a rate that MaxwellEngine computes from
 * width, level and load. read checks every saved field and throws on any bad value. write clears
 * its four keys and then puts back only the non-zero ones. inlet exposes an insert-only fluid
 * handler that is gated by a supplier and reports executed fills through a callback.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.drives.DriveControlPolicy;
import com.evmevel.drives.MaxwellEngine;

import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class NativeMaxwellTank {
    public static final String FUEL_TAG = "MaxwellFuel";
    public static final String ACTIVE_TAG = "MaxwellActiveLevel";
    public static final String LEGACY_BURN_TAG = "MaxwellBurnUnits";
    public static final String BURN_TAG = "MaxwellBurnMicro";
    /**
     * Fluids in this tag are accepted in addition to the path names below.
     */
    public static final TagKey<Fluid> FUELS = TagKey.create(
            Registries.FLUID,
            ResourceLocation.parse("evmevel:maxwell_fuels")
    );

    /**
     * Matched on the registry path alone, with the namespace ignored, so "ethanol" from any
     * namespace qualifies.
     */
    private static final Set<String> REGISTERED_NAMES = Set.of(
            "refined_fuel", "ethanol", "fuelium", "rocket_fuel", "rocketfuel", "fuelgc"
    );

    private FluidStack fuel = FluidStack.EMPTY;
    private int width = 3;
    /**
     * Burn remainder in millionths of a fuel unit; tick's modulo keeps it in 0..999999.
     */
    private int burnUnits;
    /**
     * Value read from LEGACY_BURN_TAG (1..2999). It is kept so that write stores it back unchanged
     * until the first active tick clears it.
     */
    private int legacyBurnUnits;
    private int active;
    /**
     * Starts at Long.MIN_VALUE so the first tick at any game time proceeds. Later calls with the
     * same game time are ignored, so fuel never burns twice in one tick.
     */
    private long lastTick = Long.MIN_VALUE;

    public int amount() {
        return fuel.getAmount();
    }

    public int capacity() {
        return MaxwellEngine.tankCapacity(width);
    }

    public int activeLevel() {
        return active;
    }

    /**
     * Returns a copy, so callers cannot change the tank's stack through it.
     */
    public FluidStack contents() {
        return fuel.copy();
    }

    public static boolean acceptsFluid(FluidStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        final var id = BuiltInRegistries.FLUID.getKey(stack.getFluid());
        // && binds tighter than ||, so the two galacticraft namespace checks apply only to the
        // path "fuel".
        return stack.is(FUELS)
                || REGISTERED_NAMES.contains(id.getPath())
                || id.getPath().equals("fuel") && (id.getNamespace().equals("galacticraft")
                || id.getNamespace().equals("galacticraftcore"));
    }

    /**
     * An empty tank takes any acceptable fuel; otherwise the stack must be the same fluid with the
     * same components, so two fuels never mix.
     */
    private boolean compatible(FluidStack stack) {
        return acceptsFluid(stack) && (fuel.isEmpty() || FluidStack.isSameFluidSameComponents(fuel, stack));
    }

    /**
     * An empty tank always yields 0; otherwise the settings are forwarded together with the signal
     * clamped by DriveControlPolicy.
     */
    public int throttle(NativeDriveSettings settings, int signal, boolean flightDemand) {
        return fuel.isEmpty()
                ? 0
                : MaxwellEngine.throttle(
                settings.redstone(),
                settings.levels(),
                settings.inverted(),
                DriveControlPolicy.clampLevel(signal),
                flightDemand
        );
    }

    /**
     * Returns true when the active level or the fuel amount changed, so the caller knows when to
     * save or sync.
     */
    public boolean tick(int level, long gameTime, double loadFactor) {
        if (gameTime == lastTick) {
            return false;
        }
        lastTick = gameTime;
        final var oldLevel = active;
        final var oldAmount = amount();
        // Without fuel the drive stays idle regardless of the commanded level.
        active = fuel.isEmpty() ? 0 : DriveControlPolicy.clampLevel(level);
        if (active != 0) {
            // The sum is held in a long. Example: remainder 600000 plus a burn of 1500000 gives
            // 2100000, which consumes 2 units and leaves 100000.
            final long total = burnUnits + MaxwellEngine.burnMicroUnits(width, active, loadFactor);
            // Legacy residue was already converted to micro units on read; from now on only the micro format is kept.
            legacyBurnUnits = 0;
            final var consumed = (int) (total / 1000000L);
            burnUnits = (int) (total % 1000000L);
            if (consumed != 0) {
                fuel.shrink(consumed);
                if (fuel.isEmpty()) {
                    // Purging also zeroes the remainder and the active level, so no burn carries
                    // over into the next fill, and the level change makes tick return true.
                    purge();
                }
            }
        }
        return oldLevel != active || oldAmount != amount();
    }

    public void stop() {
        active = 0;
    }

    /**
     * Only the width is stored; fuel already in the tank is not trimmed to the new capacity.
     */
    void resize(int width) {
        this.width = width;
    }

    public void purge() {
        fuel = FluidStack.EMPTY;
        burnUnits = 0;
        legacyBurnUnits = 0;
        active = 0;
    }

    public static NativeMaxwellTank read(CompoundTag tag, HolderLookup.Provider registries) {
        // Refuse to silently repair or purge a tank whose saved data is invalid.
        final var values = new NativeMaxwellTank();
        if (tag.contains("MaxwellWidth")) {
            if (!tag.contains("MaxwellWidth", Tag.TAG_INT)) {
                throw invalid();
            }
            values.resize(tag.getInt("MaxwellWidth"));
            MaxwellEngine.depth(values.width);
        }
        if (tag.contains(FUEL_TAG)) {
            if (!tag.contains(FUEL_TAG, Tag.TAG_COMPOUND)) {
                throw invalid();
            }
            final var fuelTag = tag.getCompound(FUEL_TAG);
            values.fuel = FluidStack.parse(registries, fuelTag).orElseThrow(NativeMaxwellTank::invalid);
            // Saving the parsed stack again must reproduce the stored compound exactly, so extra
            // or non-canonical keys are rejected.
            if (!acceptsFluid(values.fuel)
                    || values.amount() > MaxwellEngine.maxSavedFuel()
                    || !values.fuel.save(registries).equals(fuelTag)) {
                throw invalid();
            }
        }
        // The legacy and micro remainders are mutually exclusive. A legacy value is converted into
        // burnUnits but also kept in legacyBurnUnits.
        values.legacyBurnUnits = scalar(tag, LEGACY_BURN_TAG, 2999);
        values.burnUnits = scalar(tag, BURN_TAG, 999999);
        if (values.legacyBurnUnits != 0) {
            if (values.burnUnits != 0) {
                throw invalid();
            }
            values.burnUnits = MaxwellEngine.legacyBurnToMicro(values.legacyBurnUnits);
        }
        values.active = scalar(tag, ACTIVE_TAG, 15);
        // A remainder or an active level without fuel is inconsistent, because purge always zeroes
        // both.
        if (values.fuel.isEmpty() && (values.burnUnits != 0 || values.active != 0)) {
            throw invalid();
        }
        return values;
    }

    /**
     * An absent key yields 0. A present key must be an int in 1..maximum, so a stored 0 is
     * rejected, matching write, which never stores zeros.
     */
    private static int scalar(CompoundTag tag, String key, int maximum) {
        if (!tag.contains(key)) {
            return 0;
        }
        final var value = tag.getInt(key);
        if (!tag.contains(key, Tag.TAG_INT) || value <= 0 || value > maximum) {
            throw invalid();
        }
        return value;
    }

    /**
     * Removing the keys first makes values that have dropped to zero disappear from a reused tag.
     * The legacy remainder takes precedence over the micro one, keeping read's exclusivity.
     */
    public void write(CompoundTag tag, HolderLookup.Provider registries) {
        tag.remove(FUEL_TAG);
        tag.remove(BURN_TAG);
        tag.remove(LEGACY_BURN_TAG);
        tag.remove(ACTIVE_TAG);
        if (!fuel.isEmpty()) {
            tag.put(FUEL_TAG, fuel.save(registries));
        }
        if (legacyBurnUnits != 0) {
            tag.putInt(LEGACY_BURN_TAG, legacyBurnUnits);
        } else if (burnUnits != 0) {
            tag.putInt(BURN_TAG, burnUnits);
        }
        if (active != 0) {
            tag.putInt(ACTIVE_TAG, active);
        }
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid Maxwell Drive fuel data");
    }

    /**
     * While available returns false, contents are hidden and fills are refused, but capacity is
     * still reported.
     */
    public IFluidHandler inlet(BooleanSupplier available, Runnable changed) {
        return new IFluidHandler() {
            @Override
            public int getTanks() {
                return 1;
            }

            @Override
            public int getTankCapacity(int tank) {
                return tank == 0 ? capacity() : 0;
            }

            @Override
            public FluidStack getFluidInTank(int tank) {
                return tank == 0 && available.getAsBoolean() ? contents() : FluidStack.EMPTY;
            }

            @Override
            public boolean isFluidValid(int tank, FluidStack stack) {
                return tank == 0 && available.getAsBoolean() && compatible(stack);
            }

            @Override
            public int fill(FluidStack stack, IFluidHandler.FluidAction action) {
                if (!available.getAsBoolean() || !compatible(stack)) {
                    return 0;
                }
                // Free space is floored at 0 in case the amount exceeds capacity. Example:
                // capacity 8000, amount 7500, offer 1000 accepts 500.
                final var accepted = Math.min(stack.getAmount(), Math.max(0, capacity() - amount()));
                if (accepted > 0 && action.execute()) {
                    if (fuel.isEmpty()) {
                        // copyWithAmount gives the tank its own stack rather than keeping the
                        // caller's.
                        fuel = stack.copyWithAmount(accepted);
                    } else {
                        fuel.grow(accepted);
                    }
                    // The callback runs only for executed fills that accepted something; simulated
                    // fills leave state untouched.
                    changed.run();
                }
                return accepted;
            }

            @Override
            public FluidStack drain(FluidStack stack, IFluidHandler.FluidAction action) {
                // Both drains return EMPTY, so fuel leaves the tank only by burning or purge.
                return FluidStack.EMPTY;
            }

            @Override
            public FluidStack drain(int amount, IFluidHandler.FluidAction action) {
                return FluidStack.EMPTY;
            }
        };
    }
}
