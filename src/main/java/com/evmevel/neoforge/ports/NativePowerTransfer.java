/*
 * Moves energy between a power port's buffer and its neighbours, using the runtime for face modes,
 * gating, budgets and the fair split. tick() first pulls from neighbours on input faces, then
 * simulates how much each output neighbour accepts, has the runtime split the stored amount into
 * grants, and pushes those grants. Neighbours can also push or pull directly through the per-face
 * IEnergyStorage views, which apply the same face checks and output budget.
 */
package com.evmevel.neoforge.ports;

import com.evmevel.ports.ResourcePortSettings;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class NativePowerTransfer {

    private final NativePortRuntime runtime;
    private final Buffer buffer;
    private final long[] capacities;
    private final long[] grants;
    /**
     * One view per face, plus an unsided view that maps onto the first matching face.
     */
    private final IEnergyStorage[] faces = new IEnergyStorage[6];
    private final IEnergyStorage unsided = new Face(-1);

    public NativePowerTransfer(
            NativePortRuntime runtime,
            Buffer buffer,
            long[] capacities,
            long[] grants) {
        this.runtime = runtime;
        this.buffer = buffer;
        this.capacities = capacities;
        this.grants = grants;

        for (int i = 0; i < 6; i++) {
            faces[i] = new Face(i);
        }
    }

    public IEnergyStorage energy(Direction side, boolean mergeUnsided) {
        // Null when inert, for disabled faces, and for a null side unless mergeUnsided asks for
        // the unsided view.
        return buffer.inert()
                ? null
                : side == null
                        ? mergeUnsided ? unsided : null
                        : runtime.settings().face(side.get3DDataValue())
                                == ResourcePortSettings.Face.DISABLED
                                ? null
                                : faces[side.get3DDataValue()];
    }

    public static boolean compatible(Object raw, boolean receiving) {
        return raw instanceof IEnergyStorage energy
                && (receiving ? energy.canReceive() : energy.canExtract());
    }

    /**
     * Clamps negatives to 0 and, when legacyRate is positive, caps at it. Example: rate 500 turns
     * 800 into 500; rate 0 leaves 800.
     */
    private int legacyBound(int amount) {
        return buffer.legacyRate() > 0
                ? Math.min(Math.max(0, amount), buffer.legacyRate())
                : Math.max(0, amount);
    }

    public int simulateCapacity(int side, int limit) {
        Object raw = runtime.neighbor(side);
        // The neighbour's simulated result is clamped to 0..limit before use.
        return compatible(raw, true)
                ? Math.min(limit, Math.max(0,
                        ((IEnergyStorage) raw).receiveEnergy(legacyBound(limit), true)))
                : 0;
    }

    public void tick() {
        // Pull from neighbours on input faces first.
        if (runtime.settings().pullInputs && buffer.amount() < buffer.capacity()) {
            for (int i = 0; i < 6 && buffer.amount() < buffer.capacity(); i++) {
                if (!runtime.input(i)) {
                    continue;
                }

                Object raw = runtime.neighbor(i);

                if (!compatible(raw, false)) {
                    continue;
                }

                IEnergyStorage source = (IEnergyStorage) raw;
                int room = legacyBound(buffer.capacity() - buffer.amount());
                // A simulated extract sizes the real one, and both results are clamped so a
                // neighbour reporting too much or a negative value cannot overfill or drain the
                // buffer.
                int offer = Math.min(room, Math.max(0, source.extractEnergy(room, true)));

                if (offer > 0) {
                    int count = Math.min(offer, Math.max(0, source.extractEnergy(offer, false)));

                    if (count > 0) {
                        buffer.change(count);
                        // Pulled energy is reported as incoming, so it does not use the output
                        // budget.
                        runtime.transferred(i, count, false);
                    }
                }
            }
        }

        if (buffer.amount() == 0 || runtime.availableOutput() == 0L) {
            return;
        }

        // The offer is capped by stored energy and the remaining tick budget.
        int offer = legacyBound(runtime.boundedOutput(buffer.amount()));

        for (int i = 0; i < 6; i++) {
            capacities[i] = 0L;

            if (runtime.output(i)) {
                Object raw = runtime.neighbor(i);

                if (compatible(raw, true)) {
                    // Each face's capacity is its simulated acceptance of the offer; allocate then
                    // cuts these to fair shares and fills grants.
                    capacities[i] = Math.min(offer,
                            Math.max(0, ((IEnergyStorage) raw).receiveEnergy(offer, true)));
                }
            }
        }

        runtime.allocate(buffer.amount());

        for (int i = 0; i < 6; i++) {
            if (grants[i] <= 0L || buffer.amount() <= 0) {
                continue;
            }

            Object raw = runtime.neighbor(i);

            if (!compatible(raw, true)) {
                continue;
            }

            // Re-bounded against the live budget and buffer, because earlier faces in this loop
            // have already spent some.
            int count = legacyBound((int) Math.min(grants[i], runtime.boundedOutput(buffer.amount())));

            if (count > 0) {
                int accepted = Math.min(count,
                        Math.max(0, ((IEnergyStorage) raw).receiveEnergy(count, false)));

                if (accepted > 0) {
                    buffer.change(-accepted);
                    runtime.transferred(i, accepted, true);
                }
            }
        }
    }

    public interface Buffer {
        int amount();

        int capacity();

        int legacyRate();

        boolean inert();

        void change(int difference);
    }

    private final class Face implements IEnergyStorage {

        final int side;

        Face(int side) {
            this.side = side;
        }

        // The unsided view uses the first face configured for the direction.
        private int effective(boolean receive) {
            // Returns -1 when no face has the needed mode, and every operation then refuses.
            if (side >= 0) {
                return side;
            }

            for (int i = 0; i < 6; i++) {
                if (receive ? runtime.input(i) : runtime.output(i)) {
                    return i;
                }
            }

            return -1;
        }

        @Override
        public int receiveEnergy(int amount, boolean simulate) {
            int face = effective(true);

            // Inbound energy is gated by redstone but not by the output budget.
            if (face < 0 || !runtime.input(face) || !runtime.transferAllowed()) {
                return 0;
            }

            // Example: a buffer holding 999,500 of 1,000,000 offered 800 with no legacy rate takes
            // 500.
            int count = Math.min(
                    legacyBound(amount),
                    buffer.capacity() - buffer.amount());

            if (count > 0 && !simulate) {
                buffer.change(count);
                runtime.transferred(face, count, false);
            }

            return count;
        }

        @Override
        public int extractEnergy(int amount, boolean simulate) {
            int face = effective(false);

            // boundedOutput(face, ...) marks the face as pulling, so prepareFair keeps a full
            // share for it over the next 40 ticks.
            if (amount <= 0 || face < 0 || !runtime.output(face) || !runtime.transferAllowed()) {
                return 0;
            }

            int count = Math.min(
                    buffer.amount(),
                    legacyBound(runtime.boundedOutput(face, amount)));

            if (count > 0 && !simulate) {
                buffer.change(-count);
                runtime.transferred(face, count, true);
            }

            return count;
        }

        @Override
        public int getEnergyStored() {
            // Reports 0 while inert.
            return buffer.inert() ? 0 : buffer.amount();
        }

        @Override
        public int getMaxEnergyStored() {
            return buffer.capacity();
        }

        @Override
        public boolean canExtract() {
            // The unsided view can extract only if some face is set to output.
            return !buffer.inert() && effective(false) >= 0 && runtime.output(effective(false));
        }

        @Override
        public boolean canReceive() {
            return !buffer.inert() && effective(true) >= 0 && runtime.input(effective(true));
        }
    }
}
