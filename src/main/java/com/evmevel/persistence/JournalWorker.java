package com.evmevel.persistence;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** One daemon thread that runs journal file work in submission order, off the server thread. */
public final class JournalWorker {
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, "evmevel journal");
                thread.setDaemon(true);
                return thread;
            });

    static {
        IO.allowCoreThreadTimeOut(true);
    }

    private JournalWorker() {
    }

    public static <T> Future<T> submit(Callable<T> task) {
        return IO.submit(task);
    }
}
