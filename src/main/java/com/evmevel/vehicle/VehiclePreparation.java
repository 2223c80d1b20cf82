/*
 * Captures a view's collision data once, then prepares it on a shared single daemon thread that
 * callers poll without blocking; poll submits on first call, retries while the queue is full, and
 * cancel stops a pending task.
 */
package com.evmevel.vehicle;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Captures craft geometry and prepares collision data off-thread. */
final class VehiclePreparation {
    /**
     * Shared by all instances; the 16-slot queue with AbortPolicy makes submit throw when full.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 30,
            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(16), task -> {
        Thread t = new Thread(task, "Vandor transfer geometry");
        t.setDaemon(true);
        return t;
    }, new ThreadPoolExecutor.AbortPolicy());

    private final VehicleCollision.DeferredRaw captured;
    private Future<VehicleCollision.Geometry> future;

    VehiclePreparation(VehicleWorld view) {
        captured = VehicleCollision.defer(view, 200_000);
        if (captured == null) {
            throw new IllegalArgumentException(
                    "Craft geometry cannot be prepared within the transfer budget.");
        }
    }

    /** Non-blocking: returns geometry only after the worker finished. */
    VehicleCollision poll() throws Exception {
        if (future == null) {
            try {
                future = WORKER.submit(() -> VehicleCollision.prepare(captured, 200_000));
            } catch (java.util.concurrent.RejectedExecutionException busy) {
                // future stays null, so the next poll retries the submission.
                return null;
            }
        }
        if (!future.isDone()) return null;
        // Does not block once done; rethrows a preparation failure wrapped in ExecutionException.
        return new VehicleCollision(future.get());
    }

    void cancel() {
        // Passing false leaves a task that is already running uninterrupted.
        if (future != null) future.cancel(false);
    }
}
