/*
 * Drives a craft's collision cache and canopies in a polling loop until every tracked opening
 * canopy has moved one sixteenth toward its target, or fails. It first records each canopy's
 * current progress and the clamped progress one step on. It then repeatedly ticks the cache before
 * the canopies, sleeping 50 ms between rounds, for up to five seconds.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCanopies;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.tileentity.TileEntity;

/**
 * Test helper that advances every opening canopy of a craft by exactly one
 * sixteenth step and waits until that step has been committed.
 */
final class VehicleCanopyTestSteps {
    private VehicleCanopyTestSteps() {
    }

    static void step(final EntityGroundVehicle craft) {
        final Map<TileEntityCanopy, Float> before = new IdentityHashMap<TileEntityCanopy, Float>();
        final Map<TileEntityCanopy, Float> expected = new IdentityHashMap<TileEntityCanopy, Float>();
        for (TileEntity raw : craft.view.tiles.values()) {
            if (!(raw instanceof TileEntityCanopy)) continue;
            TileEntityCanopy tile = (TileEntityCanopy) raw;
            // Only canopies that draw, have a block and are opening are recorded, so any other
            // canopy is never checked.
            if (!tile.draws() || tile.block() == null || !tile.opening()) continue;
            before.put(tile, Float.valueOf(tile.progress));
            // The result is clamped to 0..1. For example, progress 0.9375 while opening gives 1.0,
            // and progress 1.0 while opening also gives 1.0, so that canopy already matches after
            // the first round.
            expected.put(tile, Float.valueOf(Math.max(0.0F, Math.min(1.0F,
                    tile.progress + (tile.targetOpen ? 1 : -1) / 16.0F))));
        }
        // This is five seconds in nanoseconds. The do-while runs at least one round even if the
        // deadline is already near.
        long deadline = System.nanoTime() + 5000000000L;
        do {
            craft.collisionCache.tick(craft.view);
            VehicleCanopies.tick(craft);
            boolean complete = true;
            for (Map.Entry<TileEntityCanopy, Float> entry : expected.entrySet()) {
                TileEntityCanopy tile = entry.getKey();
                float actual = tile.progress;
                if (actual != entry.getValue().floatValue()) {
                    complete = false;
                    // Not yet at the target is fine as long as it has not moved elsewhere.
                    if (actual != before.get(tile).floatValue()) {
                        throw new IllegalStateException("canopy fixture advanced beyond one requested step: "
                                + actual + " expected=" + entry.getValue());
                    }
                }
            }
            if (complete) return;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag before throwing so callers can still see that the
                // thread was interrupted.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("canopy fixture interrupted while awaiting exact prepared step", interrupted);
            }
        } while (System.nanoTime() < deadline);
        // Includes the cache's warming and bypass flags to help explain why the step never
        // settled.
        throw new IllegalStateException("canopy fixture timed out awaiting one exact prepared step: warming="
                + craft.collisionCache.warming() + " bypass=" + craft.collisionCache.bypass());
    }
}
