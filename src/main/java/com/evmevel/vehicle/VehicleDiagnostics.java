/*
 * Collects step timing, terrain-query and turn figures plus correction figures, and formats them
 * into one summary line. Every method does nothing unless a system property enabled diagnostics at
 * class load.
 */
package com.evmevel.vehicle;

import java.util.Arrays;

/** Explicitly enabled counters for laboratory diagnosis; ordinary play never allocates them. */
public final class VehicleDiagnostics {
    public static final boolean ENABLED = Boolean.getBoolean("evmevel.vehicleDiagnostics")
        || Boolean.getBoolean("evmevel.vehicleNetworkLab");

    /**
     * Ring buffer of the last 256 step durations; count keeps the total, and count modulo the
     * length picks the slot to overwrite.
     */
    private final long[] nanos = ENABLED ? new long[256] : null;
    private int count, queries, maxPending, replaySteps;
    private float maxYawError, maxTurn;

    public void step(long elapsed, int terrainQueries, float turn) {
        if (!ENABLED) return;
        nanos[count++ % nanos.length] = elapsed;
        queries += terrainQueries;
        maxTurn = Math.max(maxTurn, Math.abs(turn));
    }

    public void correction(float yawError, int pending) {
        if (!ENABLED) return;
        maxYawError = Math.max(maxYawError, Math.abs(yawError));
        maxPending = Math.max(maxPending, pending);
        replaySteps += pending;
    }

    public String summary() {
        if (!ENABLED || count == 0) return "disabled";
        long[] sorted = Arrays.copyOf(nanos, Math.min(count, nanos.length));
        Arrays.sort(sorted);
        // Percentiles index the sorted recent samples: with 256 kept, p50 is index 128, p95 index
        // 242 and p99 index 252, each divided by 1000.
        return "steps=" + count + " p50-us=" + sorted[sorted.length / 2] / 1000
            + " p95-us=" + sorted[(sorted.length - 1) * 95 / 100] / 1000
            + " p99-us=" + sorted[(sorted.length - 1) * 99 / 100] / 1000
            + " queries=" + queries + " max-turn=" + maxTurn
            + " max-yaw-error=" + maxYawError + " max-pending=" + maxPending
            + " replay-steps=" + replaySteps;
    }
}
