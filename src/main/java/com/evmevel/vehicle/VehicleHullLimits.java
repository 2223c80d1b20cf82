/*
 * Shared size limits for vehicle descriptors, plus a long-based check that a span from min to max
 * stays below MAX_AXIS.
 */
package com.evmevel.vehicle;

/** Shared descriptor bounds. */
public final class VehicleHullLimits {
    public static final int MAX_BLOCKS = 32768;
    public static final int MAX_AXIS = 64;

    public static boolean fitsAxis(int min, int max) {
        return (long) max - min < MAX_AXIS;
    }

    private VehicleHullLimits() {
    }
}
