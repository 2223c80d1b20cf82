/*
 * Tracks one vehicle's committed general-body pose, a newer pending frame waiting to be applied,
 * the highest epoch seen, and raw NBT kept until it is parsed or replaced. Local changes go
 * through commit(), which assigns epochs. Incoming frames go through receive(), which drops stale
 * or conflicting ones and passes the rest to applyPending() and a Receiver. write() saves the
 * retained tag while one is held, and otherwise the committed frame.
 */
package com.evmevel.vehicle;

import java.util.List;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;

/** Pending/committed general-body pose state. */
final class VehicleBodyPoseState {
    private VehicleBodyPoseFrame committed = VehicleBodyPoseFrame.NONE;
    private VehicleBodyPoseFrame pending = VehicleBodyPoseFrame.NONE;
    /**
     * receive() ignores frames below this epoch, and commit() adds one to it when the layout
     * changes.
     */
    private long highestEpoch;
    private NBTBase retained;
    /**
     * Set while a Receiver runs, so a re-entrant applyPending() returns false instead of applying
     * a second time.
     */
    private boolean applying;

    /**
     * Returns null for a null tag, and parsing waits until readRetained().
     */
    static VehicleBodyPoseState retain(NBTBase raw) {
        if (raw == null) return null;
        VehicleBodyPoseState state = new VehicleBodyPoseState();
        state.retained = raw.func_74737_b();
        return state;
    }

    /**
     * May throw; retained stays set either way, so write() keeps saving that tag until commit() or
     * a successful apply clears it.
     */
    void readRetained() {
        if (retained == null) return;
        if (!(retained instanceof NBTTagCompound)) {
            throw new IllegalArgumentException("Invalid retained general body envelope type");
        }
        VehicleBodyPoseFrame parsed = VehicleBodyPoseFrame.readNBT((NBTTagCompound) retained);
        committed = parsed;
        // A saved reset frame is taken as settled, while any other saved frame also stays pending
        // so that a Receiver applies it again.
        pending = parsed.reset() ? VehicleBodyPoseFrame.NONE : parsed;
        highestEpoch = parsed.epoch;
    }

    void write(NBTTagCompound tag) {
        if (retained != null) {
            tag.func_74782_a(VehicleBodyPoseFrame.NBT_KEY, retained.func_74737_b());
        } else if (committed.present()) {
            tag.func_74782_a(VehicleBodyPoseFrame.NBT_KEY, committed.writeNBT());
        } else {
            tag.func_82580_o(VehicleBodyPoseFrame.NBT_KEY);
        }
    }

    VehicleBodyPoseFrame current() {
        return committed;
    }

    boolean ready() {
        return !pending.present();
    }

    boolean usesGeneral() {
        return committed.layout != 0L || pending.layout != 0L;
    }

    VehicleBodyPoseFrame commit(long layout, List<VehicleBodyPoseFrame.Body> bodies) {
        // Committing an empty layout while nothing is committed stays absent instead of starting
        // an epoch.
        if (layout == 0L && bodies != null && bodies.isEmpty() && !committed.present()) {
            return VehicleBodyPoseFrame.NONE;
        }
        // The same layout keeps the epoch. A new layout bumps the highest accepted epoch, e.g. 4 to
        // 5 or 0 to 1, and addExact throws rather than wraps. A failing constructor leaves state
        // untouched.
        long epoch = committed.present() && committed.layout == layout ? committed.epoch
                : Math.addExact(highestEpoch, 1L);
        VehicleBodyPoseFrame prepared = new VehicleBodyPoseFrame(epoch, layout, bodies);
        committed = prepared;
        pending = VehicleBodyPoseFrame.NONE;
        highestEpoch = epoch;
        retained = null;
        return prepared;
    }

    boolean receive(VehicleBodyPoseFrame frame, Receiver receiver, boolean localDriver) {
        if (frame == null || !frame.present() || frame.epoch < highestEpoch) return false;
        VehicleBodyPoseFrame known = pending.present() ? pending : committed;
        // A frame at the current highest epoch but with a different layout from the frame known at
        // that epoch conflicts. For example, with highest 5 and known layout 9 at epoch 5, a frame
        // at epoch 5 with layout 8 is dropped, while one at epoch 6 is taken.
        if (frame.epoch == highestEpoch && known.present()
                && known.epoch == highestEpoch && frame.layout != known.layout) {
            return false;
        }
        highestEpoch = frame.epoch;
        pending = frame;
        return applyPending(receiver, localDriver);
    }

    boolean applyPending(Receiver receiver, boolean localDriver) {
        if (applying || !pending.present()) return false;
        // Without a receiver, only reset frames, which carry no bodies, can commit; any other
        // frame stays pending.
        if (receiver == null) {
            if (!pending.reset()) return false;
            committed = pending;
            pending = VehicleBodyPoseFrame.NONE;
            retained = null;
            return true;
        }
        VehicleBodyPoseFrame frame = pending;
        applying = true;
        try {
            // A false result or an exception leaves pending in place for a later try, and the
            // finally block clears applying in both cases.
            if (!receiver.apply(frame, localDriver)) return false;
            committed = frame;
            // The receiver may call receive() and replace pending with a newer frame, which is
            // then kept rather than cleared.
            if (pending == frame) pending = VehicleBodyPoseFrame.NONE;
            retained = null;
            return true;
        } finally {
            applying = false;
        }
    }

    interface Receiver {
        boolean apply(VehicleBodyPoseFrame frame, boolean localDriver);
    }
}
