/*
 * Runs a world's queued vehicle transfer work to completion by calling VehicleTransfer.tick up to
 * 1200 times while VehicleTransfer.busy reports work, and throws if work is still queued after
 * that. slowDisk first runs the caller's submission, then checks a caller-given condition before
 * every tick, so a change in the world during the wait also fails.
 */
package com.evmevel.vehicle;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Helpers the vehicle checks share around the queued transfers. */
public final class VehicleTransferRuntimeChecks {
    private VehicleTransferRuntimeChecks() {}

    /**
     * Submits transfer work and lets it wait in the queue as a slow durable preparation would: on every tick it
     * waits, {@code unchanged} must still hold, then the queue drains.
     */
    public static void slowDisk(WorldServer world, Runnable submit, java.util.function.BooleanSupplier unchanged) {
        submit.run();
        // If the queue is already empty right after submit, the loop body never runs and unchanged
        // is never checked. The condition is checked before each tick, not after the last one.
        for (int tick = 0; tick < 1200 && VehicleTransfer.busy(world); tick++) {
            if (!unchanged.getAsBoolean()) throw new IllegalStateException("World changed while a transfer was queued");
            VehicleTransfer.tick(world);
        }
        // The loop also ends at 1200 ticks, so busy is asked once more to tell a drained queue
        // from a timeout.
        if (VehicleTransfer.busy(world)) throw new IllegalStateException("Queued vehicle transfer did not finish");
    }

    /** Runs the world's queued transfer work until none is left; work still queued after 1200 ticks fails. */
    public static void drain(WorldServer world) {
        for (int tick = 0; tick < 1200 && VehicleTransfer.busy(world); tick++) VehicleTransfer.tick(world);
        if (VehicleTransfer.busy(world)) throw new IllegalStateException("Queued vehicle transfer did not finish");
    }
}
