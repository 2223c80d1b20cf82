/*
 * Holds callbacks that must run after a pass of signal changes on the current thread and runs them
 * once the outermost pass ends. apply opens a thread-local batch, nested apply calls just run
 * inside it, and afterSignals queues one callback per owner, which keeps its first position.
 * Draining goes in rounds until the queue is empty, skipping owners that are inactive or in a
 * closed level, and the batch is always discarded afterwards.
 */
package com.evmevel.neoforge.redstone;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class NativeSignalUpdateBatch {
    private static final class Pending {
        /**
         * jobs holds the latest callback per owner; order lists each queued owner once, in
         * first-queued order.
         */
        final Map<NativeChannelMember, Runnable> jobs = new IdentityHashMap<>();
        final ArrayDeque<NativeChannelMember> order = new ArrayDeque<>();
    }

    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();

    public static boolean isActive() {
        return PENDING.get() != null;
    }

    // Queues a callback to run after the current signal pass; a later call for the same owner replaces the earlier one.
    public static void afterSignals(NativeChannelMember owner, Runnable action) {
        Pending pending = PENDING.get();
        if (pending == null) throw new IllegalStateException("No active native signal batch");
        if (!pending.jobs.containsKey(owner)) pending.order.add(owner);
        pending.jobs.put(owner, Objects.requireNonNull(action));
    }

    public static void apply(Runnable signals) {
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
            failure = exception;
            throw exception;
        } finally {
            try {
                int rounds = 0;
                // Each round runs only the owners present at its start; callbacks queued meanwhile
                // wait for the next round, and more than 10,000 rounds throw.
                while (!pending.order.isEmpty()) {
                    if (++rounds > 10_000) throw new IllegalStateException("Native physical callbacks did not converge");
                    int count = pending.order.size();
                    for (int i = 0; i < count && !pending.order.isEmpty(); i++) {
                        NativeChannelMember owner = pending.order.remove();
                        Runnable action = pending.jobs.remove(owner);
                        if (action == null) continue;
                        BlockEntity tile = owner.channelBlockEntity();
                        if (tile != null && tile.getLevel() instanceof ServerLevel level
                                && NativeRedstoneChannels.open(level) && owner.isChannelMemberActive()) {
                            action.run();
                        }
                    }
                }
            } catch (RuntimeException | Error derived) {
                // A failure from the signals stays the thrown exception, with callback failures
                // attached as suppressed; otherwise the callback failure itself is thrown.
                if (failure == null) throw derived;
                failure.addSuppressed(derived);
            } finally {
                pending.jobs.clear();
                pending.order.clear();
                PENDING.remove();
            }
        }
    }

    /**
     * Drops queued owners whose block entity is in the unloading level; owners with no block
     * entity stay queued and are skipped when drained.
     */
    static void worldUnloaded(ServerLevel level) {
        Pending pending = PENDING.get();
        if (pending == null) return;
        pending.order.removeIf(owner -> {
            BlockEntity tile = owner.channelBlockEntity();
            if (tile == null || tile.getLevel() != level) return false;
            pending.jobs.remove(owner);
            return true;
        });
    }

    private NativeSignalUpdateBatch() {}
}
