/*
 * Smooths the canopy's visible open fraction between 0 and 1 from successive samples, each giving
 * the target direction, the passenger flag, an authoritative pose and a timestamp. The first
 * sample adopts the given pose directly. A change in the passenger flag snaps to the authoritative
 * pose, a direction change holds the pose for one sample, and otherwise the pose moves toward the
 * target while the flag is false.
 */
package com.evmevel.animation;

/** Timestamped cosmetic pose interpolation for the Cockpit Canopy. */
public final class CanopyAnimation {
    private boolean initialized;
    private boolean open;
    private boolean waiting;
    private double pose;
    private double time;

    public double sample(boolean target, boolean noPassengers, double authoritativePose,
            double timeSeconds) {
        if (!Double.isFinite(authoritativePose) || authoritativePose < 0D
                || authoritativePose > 1D || !Double.isFinite(timeSeconds)) {
            throw new IllegalArgumentException("Canopy visual sample");
        }
        if (!initialized) {
            initialized = true;
            open = target;
            waiting = noPassengers;
            pose = authoritativePose;
            time = timeSeconds;
            return pose;
        }
        // A flip of the passenger flag discards the locally advanced pose and adopts the
        // authoritative one.
        if (waiting != noPassengers) {
            pose = authoritativePose;
            waiting = noPassengers;
            open = target;
        } else if (open != target) {
            // Direction changed: hold the current pose for this sample.
            open = target;
        } else if (!waiting) {
            double elapsed = Math.max(0D, timeSeconds - time);
            // A full sweep takes 16 seconds; for example, 4 seconds of opening from 0.5 gives
            // 0.75, clamped to the range 0 to 1.
            pose = Math.max(0D, Math.min(1D, pose + (open ? elapsed : -elapsed) / 16D));
        }
        // The stored time never moves backwards, so a late sample cannot add the same elapsed
        // interval twice.
        time = Math.max(time, timeSeconds);
        return pose;
    }
}
