/*
 * Holds one APU's generator data: settings, a single-fluid fuel tank of 4000, stored energy capped
 * at 20000 when read, and a fuel remainder that charges each full 400 energy against one fuel
 * unit. Generation runs at most once per game tick, and every supply call in a tick shares a
 * budget of 80 energy that beginTick resets when the tick number changes. fill and the inlet
 * handler accept only fluids NativeMaxwellTank allows and never drain. read validates every key
 * and throws IllegalArgumentException on a wrong type or range, and write stores the same keys.
 */
package com.evmevel.neoforge.apu;

import com.evmevel.appliance.ApuRules;
import com.evmevel.neoforge.builders.NativeMaxwellTank;
import com.evmevel.redstone.ChannelList;

import java.util.function.BooleanSupplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class NativeApuState {
    public static final String FUEL = "ApuFuel";
    public static final String ENERGY = "ApuEnergy";

    private static final String REMAINDER = "ApuFuelRemainder";
    private static final String MODE = "ApuMode";
    private static final String ACTIVATION = "ApuReceive";
    private static final String POWER_CHANNELS = "ApuRfChannels";
    private static final String FUEL_CHANNELS = "ApuFuelChannels";

    public record Settings(int mode, ChannelList activation, ChannelList power, ChannelList fuel) {
        public static final Settings DEFAULT = new Settings(
                0,
                ChannelList.EMPTY,
                ChannelList.EMPTY,
                ChannelList.EMPTY
        );

        /**
         * Rejects modes outside 0 to 3, null lists, and lists of more than 64 channels.
         */
        public Settings {
            if (mode < 0
                    || mode >= 4
                    || activation == null
                    || power == null
                    || fuel == null
                    || activation.size() > 64
                    || power.size() > 64
                    || fuel.size() > 64) {
                throw new IllegalArgumentException("APU settings");
            }
        }
    }

    private Settings settings = Settings.DEFAULT;
    private FluidStack fuel = FluidStack.EMPTY;
    private int energy;
    /**
     * Energy already produced but not yet charged as a whole fuel unit, kept between 0 and 399.
     */
    private int remainder;
    /**
     * Energy handed out in the current tick, checked against the 80-per-tick cap.
     */
    private int delivered;
    private boolean running;
    private long lastTick = Long.MIN_VALUE;
    private long generatedAt = Long.MIN_VALUE;

    public Settings settings() {
        return settings;
    }

    public void configure(Settings next) {
        settings = next;
    }

    public int fuel() {
        return fuel.getAmount();
    }

    public int energy() {
        return energy;
    }

    public boolean running() {
        return running;
    }

    public int powerLevel() {
        return ApuRules.level(energy, 20000);
    }

    public int fuelLevel() {
        return ApuRules.level(fuel(), 4000);
    }

    public FluidStack contents() {
        return fuel.copy();
    }

    public void generate(long tick, boolean powered) {
        if (generatedAt == tick) {
            return;
        }
        generatedAt = tick;
        beginTick(tick);
        boolean enabled = ApuRules.enabled(settings.mode, powered);
        // Capped by what the remaining fuel can still pay for: fuel 2 with remainder 300 allows at
        // most 500.
        int made = Math.min(
                ApuRules.generation(enabled, energy, fuel()),
                fuel() * 400 - remainder
        );
        if (made > 0) {
            energy += made;
            // With remainder 300 and 160 made, paid is 460, so one fuel unit is removed and
            // remainder becomes 60.
            int paid = remainder + made;
            fuel.shrink(paid / 400);
            remainder = paid % 400;
        }
        // Still running when enabled with fuel and stored energy, even in a tick that produced
        // nothing.
        running = enabled && (made > 0 || fuel() > 0 && energy > 0);
    }

    private void beginTick(long tick) {
        // Both generate and supply call this, so whichever runs first in a new tick resets the
        // delivered budget.
        if (lastTick == tick) {
            return;
        }
        lastTick = tick;
        delivered = 0;
    }

    public int supply(long tick, int wanted, boolean simulate) {
        beginTick(tick);
        // Takes the smallest of the request, stored energy and remaining budget: delivered 50,
        // energy 1000 and wanted 80 give 30; a negative request gives 0.
        int sent = Math.max(0, Math.min(wanted, Math.min(energy, 80 - delivered)));
        if (!simulate) {
            energy -= sent;
            delivered += sent;
        }
        return sent;
    }

    public int fill(FluidStack resource, boolean simulate) {
        if (!NativeMaxwellTank.acceptsFluid(resource)
                || !fuel.isEmpty() && !FluidStack.isSameFluidSameComponents(resource, fuel)) {
            return 0;
        }
        // Fills only up to the 4000 capacity; a different fluid or different components already
        // returned 0 above.
        int accepted = Math.min(resource.getAmount(), 4000 - fuel());
        if (!simulate && accepted > 0) {
            if (fuel.isEmpty()) {
                // An empty tank takes a sized copy of the incoming stack so its components are
                // kept.
                fuel = resource.copyWithAmount(accepted);
            } else {
                fuel.grow(accepted);
            }
        }
        return accepted;
    }

    public IFluidHandler inlet(BooleanSupplier available, Runnable changed) {
        return new IFluidHandler() {
            @Override
            public int getTanks() {
                return 1;
            }

            @Override
            public int getTankCapacity(int index) {
                return index == 0 ? 4000 : 0;
            }

            @Override
            public FluidStack getFluidInTank(int index) {
                return index == 0 && available.getAsBoolean() ? contents() : FluidStack.EMPTY;
            }

            @Override
            public boolean isFluidValid(int index, FluidStack resource) {
                return index == 0
                        && available.getAsBoolean()
                        && NativeMaxwellTank.acceptsFluid(resource)
                        && (fuel.isEmpty() || FluidStack.isSameFluidSameComponents(resource, fuel));
            }

            @Override
            public int fill(FluidStack resource, FluidAction action) {
                if (!available.getAsBoolean()) {
                    return 0;
                }
                int accepted = NativeApuState.this.fill(resource, action.simulate());
                // Only a real fill that accepted something reports a change to the owner.
                if (accepted > 0 && action.execute()) {
                    changed.run();
                }
                return accepted;
            }

            @Override
            public FluidStack drain(FluidStack resource, FluidAction action) {
                return FluidStack.EMPTY;
            }

            @Override
            public FluidStack drain(int amount, FluidAction action) {
                return FluidStack.EMPTY;
            }
        };
    }

    /**
     * Absent keys default to 0 or empty lists; present keys must have the right type and range or
     * the read throws.
     */
    public static NativeApuState read(CompoundTag raw, HolderLookup.Provider registries) {
        NativeApuState state = new NativeApuState();
        state.settings = new Settings(
                value(raw, MODE, 3),
                channels(raw, ACTIVATION),
                channels(raw, POWER_CHANNELS),
                channels(raw, FUEL_CHANNELS)
        );
        state.energy = value(raw, ENERGY, 20000);
        state.remainder = value(raw, REMAINDER, 399);
        if (raw.contains(FUEL)) {
            if (!raw.contains(FUEL, Tag.TAG_COMPOUND)) {
                throw new IllegalArgumentException("APU fuel type");
            }
            CompoundTag saved = raw.getCompound(FUEL);
            state.fuel = FluidStack.parse(registries, saved)
                    .orElseThrow(() -> new IllegalArgumentException("APU fuel data"));
            if (!NativeMaxwellTank.acceptsFluid(state.fuel)
                    || state.fuel() > 4000
                    || !state.fuel.save(registries).equals(saved)) {
                throw new IllegalArgumentException("APU fuel bounds");
            }
        }
        // A remainder is only meaningful with fuel left to charge it against.
        if (state.fuel.isEmpty() && state.remainder != 0) {
            throw new IllegalArgumentException("APU fuel remainder");
        }
        return state;
    }

    public void write(CompoundTag raw, HolderLookup.Provider registries) {
        raw.putInt(MODE, settings.mode);
        raw.putIntArray(ACTIVATION, settings.activation.toArray());
        raw.putIntArray(POWER_CHANNELS, settings.power.toArray());
        raw.putIntArray(FUEL_CHANNELS, settings.fuel.toArray());
        raw.putInt(ENERGY, energy);
        raw.putInt(REMAINDER, remainder);
        if (fuel.isEmpty()) {
            // Removed explicitly because raw may already hold a fuel entry, such as one merged in
            // from a retained tag.
            raw.remove(FUEL);
        } else {
            raw.put(FUEL, fuel.save(registries));
        }
    }

    /**
     * Limit is inclusive; a missing key yields 0 and a non-int or out-of-range value throws.
     */
    private static int value(CompoundTag raw, String key, int limit) {
        if (!raw.contains(key)) {
            return 0;
        }
        int value = raw.getInt(key);
        if (!raw.contains(key, Tag.TAG_INT) || value < 0 || value > limit) {
            throw new IllegalArgumentException("APU " + key);
        }
        return value;
    }

    private static ChannelList channels(CompoundTag raw, String key) {
        if (raw.contains(key) && !raw.contains(key, Tag.TAG_INT_ARRAY)) {
            throw new IllegalArgumentException("APU " + key);
        }
        // A missing key yields an empty int array here; the 64-entry limit is enforced later by
        // the Settings constructor.
        return ChannelList.of(raw.getIntArray(key));
    }
}
