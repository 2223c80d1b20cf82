/*
 * Extrapolates a ramp part's pose and belt distance between revisioned observations. Each sample
 * first advances the local state to its timestamp. Only a newer revision then updates target,
 * motion, duration and velocity. A moving pose or a running belt distance is kept from local
 * extrapolation instead of being overwritten, so the part does not jump.
 */
package com.evmevel.animation;

import com.evmevel.ramp.ControllerPlatform;

/** Timestamped cosmetic extrapolation for ramp linear parts. */
public final class RampPartAnimation {
    private boolean initialized;
    private boolean moving;
    private boolean belt;
    private long revision;
    private int duration;
    private double pose;
    private double target;
    private double distance;
    private double velocity;
    private double time;

    public void sample(long observedRevision, boolean serverMoving, double observedPose,
            double observedTarget, int observedDuration, boolean beltPart,
            double observedDistance, double beltVelocity, double timeSeconds) {
        if (!finite(observedPose) || observedPose < 0D || observedPose > 1D
                || !finite(observedTarget) || observedTarget < 0D || observedTarget > 1D
                || observedDuration < 1 || !finite(observedDistance) || !finite(beltVelocity)
                || !finite(timeSeconds)) {
            throw new IllegalArgumentException("Ramp cosmetic projection");
        }
        if (!initialized) {
            initialized = true;
            revision = observedRevision;
            pose = observedPose;
            target = observedTarget;
            moving = serverMoving;
            duration = observedDuration;
            belt = beltPart;
            distance = beltPart ? observedDistance : 0D;
            velocity = beltVelocity;
            time = timeSeconds;
            return;
        }
        // Advancing happens before the revision check, so duplicate or stale samples still move
        // the clock and pose forward.
        advance(timeSeconds);
        // Revisions at or below the stored one are ignored.
        if (observedRevision <= revision) {
            return;
        }
        revision = observedRevision;
        // While moving, the observed pose is ignored and the extrapolated pose is kept, which
        // avoids a visible snap.
        if (!serverMoving) {
            pose = observedPose;
        }
        target = observedTarget;
        moving = serverMoving;
        duration = observedDuration;
        if (!beltPart) {
            distance = 0D;
        } else if (!belt || beltVelocity == 0D) {
            distance = observedDistance;
        }
        belt = beltPart;
        velocity = beltVelocity;
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private void advance(double timeSeconds) {
        double elapsed = Math.max(0D, timeSeconds - time);
        if (moving) {
            // Pose advancement is delegated to ControllerPlatform.pose using the current target,
            // elapsed seconds and duration.
            pose = ControllerPlatform.pose(pose, target, elapsed, duration);
        }
        if (belt) {
            // For example, 0.5 seconds at a velocity of 2 adds 1 to the distance.
            distance += elapsed * velocity;
        }
        // The stored time never decreases, so an out-of-order timestamp adds no elapsed time.
        time = Math.max(time, timeSeconds);
    }

    public double pose() {
        return pose;
    }

    public double distance() {
        return distance;
    }

    public long revision() {
        return revision;
    }
}
