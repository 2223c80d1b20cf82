/*
 * Holds an integer energy store up to a fixed capacity and moves it through Forge energy.
 * Neighbors push or pull through one Face object per side, exposed as the energy capability, while
 * transferTick pulls from input neighbors and then pushes to output neighbors using the base
 * class's capacities, grants, allocate and boundedOutput. Subclasses can cap every transfer
 * through transferLimit and react to every change through energyChanged.
 */
package com.evmevel.ports;

import com.evmevel.vehicle.VehicleResources;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;

public class PowerPortTile extends ResourcePortTile {
    /**
     * Capacity used by the public constructor.
     */
    public static final int CAPACITY = 1_000_000;
    protected int energy;
    private final int capacity;
    /**
     * One Face per side index, built once; getCapability hands out these same instances.
     */
    private final IEnergyStorage[] faces = new IEnergyStorage[6];

    public PowerPortTile() {
        this(CAPACITY);
    }

    /**
     * A capacity of zero or less is rejected.
     */
    protected PowerPortTile(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("Invalid energy capacity");
        }
        this.capacity = capacity;
        for (int i = 0; i < 6; i++) {
            faces[i] = new Face(i);
        }
    }

    public final int energyCapacity() {
        return capacity;
    }

    public int stored() {
        return energy;
    }

    /** @return the amount of carried energy accepted back into storage. */
    public final int returnCarriedEnergy(int amount) {
        // Non-positive amounts and tiles where VehicleResources.live is false accept nothing;
        // otherwise the amount is capped by free space, so capacity 1000, energy 900 and amount
        // 250 accept 100.
        if (amount <= 0 || !VehicleResources.live(this)) return 0;
        int accepted = Math.min(amount, capacity - energy);
        energy += accepted;
        if (accepted > 0) {
            energyChanged();
            func_70296_d();
        }
        return accepted;
    }

    /**
     * The default only clamps negative requests to zero.
     */
    protected int transferLimit(int requested) {
        return Math.max(0, requested);
    }

    protected void energyChanged() {
    }

    @Override
    protected int storedUnits() { return energy; }

    @Override
    protected int simulateOutputCapacity(int side, int budget) {
        Object raw = neighbor(side);
        // A neighbor that is missing or cannot receive counts as zero capacity; a negative
        // simulated reply is treated as zero.
        return compatible(raw, true)
                ? Math.min(budget, Math.max(0, ((IEnergyStorage) raw).receiveEnergy(transferLimit(budget), true)))
                : 0;
    }

    @Override
    protected Object findHandler(TileEntity other, EnumFacing toward) {
        // When field_145850_b is a VehicleWorld, the energy handler comes from
        // VehicleResources.endpoint; otherwise from the neighbor's own capability toward the face.
        return field_145850_b instanceof VehicleWorld
                ? VehicleResources.endpoint(other, toward, CapabilityEnergy.ENERGY)
                : other.getCapability(CapabilityEnergy.ENERGY, toward);
    }

    @Override
    protected boolean compatible(Object raw, boolean insertion) {
        return raw instanceof IEnergyStorage
                && (insertion ? ((IEnergyStorage) raw).canReceive() : ((IEnergyStorage) raw).canExtract());
    }

    @Override
    protected void transferTick() {
        // Pull phase visits input faces in index order until full; each source is simulated first,
        // then asked for that offer, with the result clamped to 0..offer. With capacity 1000,
        // energy 600 and a source able to give 500, the offer is 400.
        if (settings().pullInputs && energy < capacity) {
            for (int i = 0; i < 6 && energy < capacity; i++) {
                if (!input(i)) continue;
                Object raw = neighbor(i);
                if (!compatible(raw, false)) continue;
                IEnergyStorage source = (IEnergyStorage) raw;
                int offer = Math.min(transferLimit(capacity - energy), Math.max(0,
                        source.extractEnergy(transferLimit(capacity - energy), true)));
                if (offer > 0) {
                    int received = Math.max(0, Math.min(offer, source.extractEnergy(offer, false)));
                    if (received > 0) {
                        energy += received;
                        energyChanged();
                        transferred(i, received, false);
                    }
                }
            }
        }
        // Nothing to push when empty or when the base class reports no output allowance.
        if (energy == 0 || availableOutput() == 0L) {
            return;
        }
        int offer = transferLimit(boundedOutput(energy));
        for (int i = 0; i < 6; i++) {
            // Capacities are cleared every tick so non-output or incompatible faces get no grant.
            capacities[i] = 0L;
            if (!output(i)) continue;
            Object raw = neighbor(i);
            if (compatible(raw, true)) {
                capacities[i] = Math.min(offer,
                        Math.max(0, ((IEnergyStorage) raw).receiveEnergy(offer, true)));
            }
        }
        allocate(energy);
        for (int i = 0; i < 6; i++) {
            // Faces are skipped once energy runs out, even with a grant left.
            if (grants[i] <= 0L || energy <= 0) continue;
            Object raw = neighbor(i);
            if (!compatible(raw, true)) {
                continue;
            }
            // Each grant is bounded again by current energy, since earlier faces have already
            // drained some.
            int amount = transferLimit((int) Math.min(grants[i], boundedOutput(energy)));
            if (amount <= 0) continue;
            int accepted = Math.min(amount,
                    Math.max(0, ((IEnergyStorage) raw).receiveEnergy(amount, false)));
            if (accepted > 0) {
                energy -= accepted;
                energyChanged();
                transferred(i, accepted, true);
            }
        }
    }

    @Override
    protected void writeContents(NBTTagCompound tag) {
        tag.setInteger("PortEnergy", energy);
    }

    @Override
    protected void readContents(NBTTagCompound tag) {
        // A tag holding fluid or item keys is rejected; PortEnergy must be an int (type 3) within
        // 0..capacity, and a missing key loads as 0.
        if (tag.hasKey("PortFluid") || tag.hasKey("Items")) throw new IllegalArgumentException("Mixed power port resource owners");
        if (tag.hasKey("PortEnergy") && (!tag.hasKey("PortEnergy", 3)
                || tag.getInteger("PortEnergy") < 0 || tag.getInteger("PortEnergy") > capacity))
            throw new IllegalArgumentException("Invalid saved power port charge");
        energy = tag.getInteger("PortEnergy");
    }

    @Override
    public boolean hasCapability(Capability<?> capability, EnumFacing face) {
        // Energy is offered only on a non-null face that is not DISABLED while the tile is not
        // inert.
        return capability == CapabilityEnergy.ENERGY
                ? !inert() && face != null && settings().face(face.getIndex()) != ResourcePortSettings.Face.DISABLED
                : super.hasCapability(capability, face);
    }

    @Override
    public <T> T getCapability(Capability<T> capability, EnumFacing face) {
        if (capability == CapabilityEnergy.ENERGY) {
            // Hands out the shared Face for that side.
            return hasCapability(capability, face) ? CapabilityEnergy.ENERGY.cast(faces[face.getIndex()]) : null;
        }
        return super.getCapability(capability, face);
    }

    private final class Face implements IEnergyStorage {
        private final int side;

        Face(int side) {
            this.side = side;
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Refuses on a non-input side or when transferAllowed is false; otherwise accepts up
            // to free space.
            if (!input(side) || !transferAllowed()) {
                return 0;
            }
            int amount = Math.min(transferLimit(maxReceive), capacity - energy);
            if (!simulate && amount > 0) {
                energy += amount;
                energyChanged();
                transferred(side, amount, false);
            }
            return amount;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // Extraction is bounded by stored energy and by boundedOutput for this side.
            if (maxExtract <= 0 || !output(side) || !transferAllowed()) {
                return 0;
            }
            int amount = Math.min(energy, transferLimit(boundedOutput(side, maxExtract)));
            if (!simulate && amount > 0) {
                energy -= amount;
                energyChanged();
                transferred(side, amount, true);
            }
            return amount;
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return capacity;
        }

        @Override
        public boolean canExtract() {
            // Reflects only the face mode, not stored energy or transferAllowed.
            return output(side);
        }

        @Override
        public boolean canReceive() {
            return input(side);
        }
    }
}
