/*
 * Holds one fuel fluid and a burn remainder finer than a millibucket, so fuel can be burned in
 * millionths of a millibucket while the stack counts only whole millibuckets. Fuel enters only
 * through the handler from inlet, leaves through burn or purge, and is saved with write and
 * restored with read. Each fill, burn or purge that alters the stack runs the changed callback. A
 * legacy counter read from older save data is written back unchanged until a burn or purge takes
 * effect.
 */
package com.evmevel.drives;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.FluidTankProperties;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidTankProperties;
import net.minecraftforge.fml.common.Loader;

public final class MaxwellTank {
    private static final String FUEL_TAG = "MaxwellFuel";
    private static final String LEGACY_BURN_TAG = "MaxwellBurnUnits";
    public static final String BURN_TAG = "MaxwellBurnMicro";
    private static final int MICRO_PER_MB = 1_000_000;

    private final Runnable changed;
    private final IntSupplier capacity;
    private FluidStack fuel;
    /**
     * Burned part of the current whole millibucket, in millionths; burn keeps it below
     * MICRO_PER_MB.
     */
    private int burnUnits;
    private int legacyBurnUnits;
    private boolean legacyBurnPresent;

    public MaxwellTank(Runnable changed, IntSupplier capacity) {
        this.changed = changed;
        this.capacity = capacity;
    }

    public int capacity() { return capacity.getAsInt(); }
    public int amount() { return fuel == null ? 0 : fuel.amount; }
    /**
     * Fuel left in millionths: 3 mB with burnUnits 250_000 gives 3_000_000 - 250_000 = 2_750_000.
     * The long cast keeps large amounts from overflowing int.
     */
    public long remainingMicroUnits() { return (long) amount() * MICRO_PER_MB - burnUnits; }
    /**
     * Returns a copy, so callers cannot change the stored amount through the result.
     */
    public FluidStack contents() { return fuel == null ? null : fuel.copy(); }

    /**
     * Accepts a non-empty stack whose fluid name, lower-cased, is on the fixed list; "fuel" counts
     * only when a particular mod is loaded. Null or non-positive amounts are rejected before the
     * name is read.
     */
    private static boolean fuel(FluidStack resource) {
        if (resource == null || resource.amount <= 0) return false;
        switch (resource.getFluid().getName().toLowerCase(Locale.ROOT)) {
            case "refined_fuel":
            case "ethanol":
            case "fuelium":
            case "rocketfuel":
            case "fuelgc":
                return true;
            case "fuel":
                return Loader.isModLoaded("galacticraftcore");
            default:
                return false;
        }
    }

    private boolean accepts(FluidStack resource) {
        // Once the tank holds fuel, only the same fluid may be added, so two fluids never mix.
        return fuel(resource) && (fuel == null || fuel.isFluidEqual(resource));
    }

    /**
     * The returned handler checks available on every call, so a disconnected inlet reports no
     * contents and accepts nothing; it never gives fuel back.
     */
    public IFluidHandler inlet(BooleanSupplier available) {
        return new IFluidHandler() {
            @Override
            public IFluidTankProperties[] getTankProperties() {
                boolean connected = available.getAsBoolean();
                return new IFluidTankProperties[] {new FluidTankProperties(connected ? contents() : null, capacity(), connected, false) {
                    @Override public boolean canFillFluidType(FluidStack resource) {
                        return connected && accepts(resource);
                    }

                    @Override public boolean canDrainFluidType(FluidStack resource) {
                        return false;
                    }
                }};
            }

            @Override
            public int fill(FluidStack resource, boolean commit) {
                if (!available.getAsBoolean() || !accepts(resource)) return 0;
                // Free room, clamped at zero because capacity comes from a supplier and may drop
                // below the stored amount. Example: capacity 4000, amount 3500 and an offer of
                // 1000 give 500.
                int count = Math.max(0, Math.min(resource.amount, capacity() - amount()));
                // A simulated fill only reports the count and leaves the tank and the callback
                // untouched.
                if (commit && count > 0) {
                    if (fuel == null) fuel = new FluidStack(resource, count);
                    else fuel.amount += count;
                    changed.run();
                }
                return count;
            }

            @Override public FluidStack drain(FluidStack resource, boolean commit) { return null; }
            @Override public FluidStack drain(int maximum, boolean commit) { return null; }
        };
    }

    public void burn(long microUnits) {
        if (fuel == null || microUnits <= 0) return;
        // Any burn switches saving to the micro counter, so write stops echoing the legacy value.
        legacyBurnPresent = false;
        long total = burnUnits + microUnits;
        // Example: burnUnits 400_000 plus 1_700_000 gives 2_100_000, so two whole millibuckets
        // leave the stack and 100_000 stays as the remainder.
        long whole = total / MICRO_PER_MB;
        burnUnits = (int) (total % MICRO_PER_MB);
        if (whole == 0) return;
        // Burning at least what is left empties the tank and drops the remainder, so nothing
        // carries over to the next fill.
        if (whole >= fuel.amount) {
            fuel = null;
            burnUnits = 0;
        } else {
            fuel.amount -= (int) whole;
        }
        changed.run();
    }

    public void purge() {
        if (fuel == null) return;
        fuel = null;
        burnUnits = 0;
        legacyBurnPresent = false;
        changed.run();
    }

    public void read(NBTTagCompound tag) {
        // Only an entry of the expected type is loaded; fuel that is not accepted or exceeds the
        // engine's saved-fuel limit is dropped and leaves the tank empty.
        FluidStack saved = tag.func_150297_b(FUEL_TAG, 10)
                ? FluidStack.loadFluidStackFromNBT(tag.func_74775_l(FUEL_TAG)) : null;
        fuel = fuel(saved) && saved.amount <= MaxwellEngine.maxSavedFuel() ? saved : null;
        if (fuel == null) {
            burnUnits = 0;
        } else if (tag.func_150297_b(BURN_TAG, 3)) {
            burnUnits = Math.max(0, Math.min(MICRO_PER_MB - 1, tag.func_74762_e(BURN_TAG)));
        } else {
            burnUnits = MaxwellEngine.legacyBurnToMicro(Math.min(2999, tag.func_74762_e(LEGACY_BURN_TAG)));
        }
        legacyBurnUnits = tag.func_74762_e(LEGACY_BURN_TAG);
        // The legacy value is kept for write only when fuel is present, no micro entry exists, and
        // the legacy entry is an int in 0..2999.
        legacyBurnPresent = fuel != null && !tag.func_74764_b(BURN_TAG)
                && tag.func_150297_b(LEGACY_BURN_TAG, 3)
                && legacyBurnUnits >= 0 && legacyBurnUnits < 3000;
    }

    public void write(NBTTagCompound tag) {
        if (fuel != null) tag.func_74782_a(FUEL_TAG, fuel.writeToNBT(new NBTTagCompound()));
        // Both counters are removed first, so a reused tag keeps no stale entry; at most one is
        // then written, and a zero remainder writes neither.
        tag.func_82580_o(LEGACY_BURN_TAG);
        tag.func_82580_o(BURN_TAG);
        if (legacyBurnPresent) tag.func_74768_a(LEGACY_BURN_TAG, legacyBurnUnits);
        else if (burnUnits != 0) tag.func_74768_a(BURN_TAG, burnUnits);
    }
}
