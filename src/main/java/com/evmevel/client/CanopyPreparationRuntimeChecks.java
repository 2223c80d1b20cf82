/*
 * Blocks the calling thread until CanopyReservations stops reporting close preparation, polling
 * every 2 ms and failing after 15 seconds.
 */
package com.evmevel.client;

import com.evmevel.canopy.CanopyReservations;
import com.evmevel.tiles.TileEntityCanopy;

final class CanopyPreparationRuntimeChecks {
    static void await(TileEntityCanopy canopy) {
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (CanopyReservations.preparingClose(canopy)) {
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("Canopy closure worker did not finish");
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    private CanopyPreparationRuntimeChecks() {
    }
}
