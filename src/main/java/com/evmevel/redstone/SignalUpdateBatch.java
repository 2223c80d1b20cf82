/*
 * Defers callbacks, one per owner, until a signal pass ends. A thread-local Pending record marks
 * an open batch. The outermost apply installs it, runs the pass and drains the queue in rounds,
 * and nested apply calls just run their pass inside it. afterSignals may only be called while a
 * batch is open. Owners are keyed by identity, so equal but distinct objects queue separately.
 */
package com.evmevel.redstone;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.tileentity.TileEntity;

/**
 * One batch per thread. Callbacks queued while a batch runs are held until the outermost apply
 * has finished its signal pass; each owner keeps one callback, the latest.
 */
public final class SignalUpdateBatch {
    private static final class Pending {
        /**
         * Latest action per owner; an owner in order always has an entry here until both are
         * removed together.
         */
        final Map<Object, Runnable> jobs = new IdentityHashMap<>();
        final ArrayDeque<Object> order = new ArrayDeque<>();
    }

    /**
     * Null means no batch is open on this thread.
     */
    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();

    private SignalUpdateBatch() {}

    public static boolean isActive() {
        return PENDING.get() != null;
    }

    /** Queues a callback to run after the current signal pass; a later call for the same owner replaces the action. */
    public static void afterSignals(Object owner, Runnable action) {
        Pending pending = PENDING.get();
        if (pending == null) throw new IllegalStateException("No active signal batch");
        Objects.requireNonNull(owner);
        // An owner keeps its first place in the queue.
        if (!pending.jobs.containsKey(owner)) pending.order.add(owner);
        pending.jobs.put(owner, Objects.requireNonNull(action));
    }

    /** Runs the signal pass; the outermost call then runs the queued callbacks until none remain. */
    public static void apply(Runnable signals) {
        // A nested call runs its pass directly, and anything it queues is drained by the outermost
        // call.
        if (isActive()) {
            signals.run();
            return;
        }
        Pending pending = new Pending();
        PENDING.set(pending);
        Throwable failure = null;
        try {
            signals.run();
        } catch (RuntimeException | Error exception) {
            // The pass's failure is kept so that callback errors can be attached to it instead of
            // replacing it; the queue is still drained in finally.
            failure = exception;
            throw exception;
        } finally {
            try {
                int rounds = 0;
                // Callbacks may queue more callbacks; each round runs the owners queued when it began.
                while (!pending.order.isEmpty()) {
                    // The cap of 10,000 rounds stops callbacks that keep queueing each other
                    // forever.
                    if (++rounds > 10_000) throw new IllegalStateException("Signal callbacks did not converge");
                    // The size is taken first, so owners queued during this round wait for the
                    // next one; if A queues B while running, B runs in round two.
                    int count = pending.order.size();
                    for (int i = 0; i < count && !pending.order.isEmpty(); i++) {
                        Object owner = pending.order.remove();
                        Runnable action = pending.jobs.remove(owner);
                        if (action == null) continue;
                        // A tile removed from its world meanwhile is skipped.
                        if (owner instanceof TileEntity && (((TileEntity) owner).func_145837_r()
                                || ((TileEntity) owner).func_145831_w() == null)) continue;
                        action.run();
                    }
                }
            } catch (RuntimeException | Error derived) {
                // If the pass succeeded, the callback error propagates; otherwise the original
                // failure is rethrown with it suppressed.
                if (failure == null) throw derived;
                failure.addSuppressed(derived);
            } finally {
                // Clearing and removing here leaves the thread with no open batch even after a
                // failure, so the next apply starts fresh.
                pending.jobs.clear();
                pending.order.clear();
                PENDING.remove();
            }
        }
    }
}
