/*
 * Helpers for checks that start a turntable scan or restore on a controller. Each one then drains
 * the deferred transaction queue of the world at once, and raises any error the controller
 * recorded as an exception.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.turntable.TurntableTransactions;
import java.io.IOException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.world.WorldServer;

/** Runs a turntable scan or restore through the deferred transactions and waits for it to finish. */
final class TurntableTransactionsChecks {
    private TurntableTransactionsChecks() {}

    /**
     * The request only queues work; finish must run after it, or the scan is still pending on
     * return.
     */
    static void scan(TileEntityTurntableController tile, EntityPlayerMP player) throws Exception {
        tile.requestScan(player);
        finish(tile);
    }

    static void restore(TileEntityTurntableController tile, EntityPlayerMP player) throws Exception {
        tile.requestRestore(player);
        finish(tile);
    }

    /** Drains the world's transfer queue; a failure the controller recorded is thrown. */
    private static void finish(TileEntityTurntableController tile) throws Exception {
        // The cast expects a server world; the queue is drained now instead of on later ticks.
        TurntableTransactions.drainForChecks((WorldServer) tile.func_145831_w());
        // An empty lastError means success; any other text becomes the message of the thrown
        // IOException.
        if (!tile.lastError.isEmpty()) throw new IOException(tile.lastError);
    }
}
