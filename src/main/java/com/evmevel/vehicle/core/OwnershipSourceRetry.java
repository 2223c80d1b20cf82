package com.evmevel.vehicle.core;

/**
 * Wall-clock throttle for re-evaluating an owner source while no decoder is
 * active. Times are {@code System.nanoTime()}-style values and are compared by
 * difference so wrap-around is harmless.
 */
public final class OwnershipSourceRetry {
    /** Delay between retries, in nanoseconds (two seconds). */
    public static final long INTERVAL_NANOS = 2_000_000_000L;

    private OwnershipSourceRetry() {}

    /**
     * Due only while a retry is pending and no decoder is active; now equal to the deadline
     * already counts as due.
     */
    public static boolean due(boolean pending, long deadline, long now,
                               boolean decoderActive) {
        return pending && !decoderActive && now - deadline >= 0;
    }

    public static long after(long now) {
        return now + INTERVAL_NANOS;
    }
}
