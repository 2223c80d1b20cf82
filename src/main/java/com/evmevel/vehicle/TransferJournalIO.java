package com.evmevel.vehicle;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs transaction journal writes one at a time on a daemon thread. */
public final class TransferJournalIO {
    /**
     * One thread keeps writes in submission order. Once 32 writes are queued, AbortPolicy makes
     * submit throw instead of block. The daemon thread does not keep the JVM alive.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(
            1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(32),
            runnable -> {
                Thread thread = new Thread(runnable, "Vandor transaction journals");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    public static Future<?> submit(Write write) {
        // An exception from write lands in the returned Future, not in the caller.
        return IO.submit(() -> { write.run(); return null; });
    }

    /** Blocks until every write queued before it has run. */
    public static void barrier() throws Exception { submit(() -> { }).get(); }

    @FunctionalInterface
    public interface Write { void run() throws Exception; }

    private TransferJournalIO() { }
}
