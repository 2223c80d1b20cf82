/*
 * Power version of the resource port, storing up to one million energy units in an int and
 * exposing them through NeoForge energy capabilities. The shared runtime and NativePowerTransfer
 * move energy, reading and changing the stored amount through the anonymous buffer, while this
 * class supplies neighbour lookups and persistence.
 */
package com.evmevel.neoforge.ports;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class NativePowerPortEntity extends NativeResourcePortEntity {

    public static final int CAPACITY = 1_000_000;
    private int energy;
    /**
     * legacyRate 0 leaves per-call amounts bounded only by the runtime budget and buffer; change
     * applies differences as given, and the transfer code sizes each one to keep energy within
     * 0..CAPACITY.
     */
    private final NativePowerTransfer transfer = new NativePowerTransfer(runtime(), new NativePowerTransfer.Buffer() {
        public int amount() {
            return energy;
        }

        public int capacity() {
            return CAPACITY;
        }

        public int legacyRate() {
            return 0;
        }

        public boolean inert() {
            return NativePowerPortEntity.this.inert();
        }

        public void change(int difference) {
            energy += difference;
        }
    }, capacities, grants);

    public NativePowerPortEntity(BlockPos pos, BlockState state) {
        super(pos, state, NativePortKind.POWER);
    }

    public int stored() {
        return energy;
    }

    public IEnergyStorage energy(Direction side) {
        return transfer.energy(side, false);
    }

    @Override
    protected int storedUnits() {
        return energy;
    }

    @Override
    protected Object resolve(BlockPos pos, Direction side) {
        // Resolves the neighbour's energy capability on its side facing this port.
        return level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side);
    }

    @Override
    protected boolean compatible(Object raw, boolean receiving) {
        return NativePowerTransfer.compatible(raw, receiving);
    }

    @Override
    protected int simulateCapacity(int side, int limit) {
        return transfer.simulateCapacity(side, limit);
    }

    @Override
    protected void transferTick() {
        transfer.tick();
    }

    @Override
    protected void writeContents(CompoundTag root, HolderLookup.Provider registries) {
        root.putInt("PortEnergy", energy);
    }

    @Override
    protected void readContents(CompoundTag root, HolderLookup.Provider registries) {
        // A key of another type is rejected; a missing key reads as 0.
        if (root.contains("PortEnergy") && !root.contains("PortEnergy", Tag.TAG_INT)) {
            throw new IllegalArgumentException("Invalid power port buffer type");
        }

        int stored = root.getInt("PortEnergy");

        // Stored energy outside 0..CAPACITY is rejected instead of clamped.
        if (stored < 0 || stored > CAPACITY) {
            throw new IllegalArgumentException("Invalid power port buffer");
        }

        energy = stored;
    }
}
