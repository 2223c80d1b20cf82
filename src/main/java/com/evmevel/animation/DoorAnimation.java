/*
 * Computes a door leaf's open fraction from the current target and the time since the target last
 * changed, keeping only the start pose and start time between calls.
 */
package com.evmevel.animation;

/**
 * The open fraction (0 closed, 1 open) of a door leaf moving at constant speed toward its target.
 * Times are in ticks on any steady clock. The first target is taken as the resting pose; a change of
 * target later starts from wherever the leaf is, so a reversed door turns back smoothly.
 */
public final class DoorAnimation {
    private final int opening, closing;
    private boolean started, target;
    private double startPose, startTime;

    public DoorAnimation(int duration) {
        this(duration, duration);
    }

    public DoorAnimation(int opening, int closing) {
        if (opening < 0 || closing < 0) {
            throw new IllegalArgumentException("Negative door animation duration");
        }
        this.opening = opening;
        this.closing = closing;
    }

    public int duration() {
        return opening;
    }

    public int closingDuration() {
        return closing;
    }

    public double sample(boolean open, double now) {
        if (!started) {
            started = true;
            target = open;
            startPose = open ? 1.0 : 0.0;
            startTime = now;
        } else if (open != target) {
            // Example: opening 20, closing 10, first sampled closed at time 0 and then opened: the
            // pose is 0.25 at time 5; closing from there starts at 0.25 and reaches 0 at time 7.5.
            startPose = pose(now);
            startTime = now;
            target = open;
        }
        return pose(now);
    }

    private double pose(double now) {
        // A time earlier than the start counts as no time passed, and a duration of 0 jumps
        // straight to the target.
        double elapsed = Math.max(0.0, now - startTime);
        if (target) {
            return opening == 0 ? 1.0 : Math.min(1.0, startPose + elapsed / opening);
        }
        return closing == 0 ? 0.0 : Math.max(0.0, startPose - elapsed / closing);
    }
}
