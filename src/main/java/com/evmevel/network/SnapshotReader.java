/*
 * Decompresses a snapshot byte array into an NBTTagCompound on one background daemon thread and
 * returns a Future for the result. The executor runs one task at a time and queues at most four. A
 * further submission is rejected by AbortPolicy, and read then returns null instead of blocking.
 * The NBT size tracker gets a budget of four times the input limit.
 */
package com.evmevel.network;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;

/** Decompresses snapshots on a single background worker; returns null when the worker is busy. */
public final class SnapshotReader {
    /**
     * Core and maximum sizes are both 1 with a 30-second keep-alive. Core threads do not time out
     * by default, so the single thread stays once created.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4), r -> {
                Thread t = new Thread(r, "Vandor snapshot reader");
                t.setDaemon(true);
                return t;
            }, new ThreadPoolExecutor.AbortPolicy());

    private SnapshotReader() {
    }

    public static Future<NBTTagCompound> read(byte[] bytes, int maximum) {
        // The length check runs on the caller's thread, so oversized input throws before any work
        // is queued.
        if (bytes.length > maximum) {
            throw new IllegalArgumentException("Oversize snapshot");
        }
        try {
            // maximum * 4L multiplies in long, so a maximum near Integer.MAX_VALUE does not
            // overflow the tracker budget.
            return WORKER.submit(() -> CompressedStreamTools.func_152456_a(new DataInputStream(new ByteArrayInputStream(bytes)),
                    new NBTSizeTracker(maximum * 4L)));
        } catch (RejectedExecutionException busy) {
            return null;
        }
    }
}
