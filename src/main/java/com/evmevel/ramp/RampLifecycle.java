/*
 * Turns redstone input into a target pose, converts half-block offsets into a motion duration, and
 * defines the epsilon and bit flags used to compare poses and report pending work. Timeline
 * records one movement between poses in 0..1: request starts a new movement, committed records
 * each tick's progress, and stopped freezes it.
 */
package com.evmevel.ramp;

/**
 * Ramp lifecycle policy and motion timeline.
 */
public final class RampLifecycle {
    public static final double ENDPOINT_EPSILON = 1.0e-8;
    public static final int LOAD = 1;
    public static final int OWNERSHIP = 1 << 1;
    public static final int MOTION = 1 << 2;
    public static final int BELT = 1 << 3;
    public static final int CANOPY = 1 << 4;

    private RampLifecycle() {}

    public static double signalTarget(boolean analog, boolean escalator,
                                      boolean positiveLogic,
                                      int localPower, int bundledPower) {
        // Local and bundled power are each clamped to 0..15 and the stronger wins.
        int power = Math.max(clampSignal(localPower),
                clampSignal(bundledPower));
        // Digital ramps and escalators go only fully open or closed; with inverted logic, power 0
        // gives 1.0 and any power gives 0.0.
        if (!analog || escalator) {
            return power > 0 == positiveLogic ? 1.0 : 0.0;
        }
        // Power 6 gives 0.4, or 0.6 with inverted logic.
        return (positiveLogic ? power : 15 - power) / 15.0;
    }

    private static int clampSignal(int value) {
        return Math.max(0, Math.min(15, value));
    }

    public static int duration(int length, int startHalf, int endHalf, int speed) {
        // Half-block distance rounds up to whole blocks: startHalf -2, endHalf 7 gives 4.5, so 5.
        return ControllerPlatform.duration(
                length, (int) Math.ceil(Math.abs((endHalf - startHalf) / 2.0)), speed);
    }

    public static boolean moving(double from, double to) {
        return Math.abs(from - to) > ENDPOINT_EPSILON;
    }

    public static boolean arrived(double pose, double target) {
        return Math.abs(pose - target) < ENDPOINT_EPSILON;
    }

    public static int work(boolean load, boolean ownership, boolean motion, boolean belt,
                           boolean canopy) {
        // E.g. load and belt give 1 | 8 = 9.
        return (load ? LOAD : 0) | (ownership ? OWNERSHIP : 0)
                | (motion ? MOTION : 0) | (belt ? BELT : 0)
                | (canopy ? CANOPY : 0);
    }

    /**
     * Immutable movement state; every change produces a new timeline.
     */
    public static final class Timeline {
        public final long sequence;
        public final long started;
        public final long lastTick;
        public final double from;
        public final double target;
        public final double observed;
        public final int duration;
        public final boolean moving;

        public Timeline(long sequence, long started, long lastTick, double from,
                        double target, double observed, int duration, boolean moving) {
            // Poses must be finite within 0..1 and duration 1..8192 ticks, even when not moving.
            if (sequence < 0 || !pose(from) || !pose(target) || !pose(observed)
                    || duration < 1
                    || duration > 8192) {
                throw new IllegalArgumentException("Ramp timeline");
            }
            this.sequence = sequence;
            this.started = started;
            this.lastTick = lastTick;
            this.from = from;
            this.target = target;
            this.observed = observed;
            this.duration = duration;
            this.moving = moving;
        }

        /**
         * While moving, the pose comes from ticks elapsed since start plus the partial-tick delta.
         */
        public double sample(long tick, double delta) {
            return moving
                    ? ControllerPlatform.pose(from, target, (double) tick - started + delta, duration)
                    : observed;
        }

        public Timeline request(double toward, long tick, int durationTicks) {
            if (sequence == Long.MAX_VALUE) throw new IllegalStateException("Ramp timeline sequence exhausted");
            // A new movement starts from the last observed pose, not the old target, and moves
            // only if toward differs from it by more than the epsilon.
            return new Timeline(sequence + 1L, tick, tick, observed, toward,
                    observed, durationTicks, moving(observed, toward));
        }

        public Timeline committed(long tick, double current) {
            if (!pose(current)) throw new IllegalArgumentException("Ramp committed pose");
            // While moving, from and started stay fixed so sample keeps interpolating; on arrival
            // from collapses to current and movement ends.
            boolean active = moving && !arrived(current, target);
            return new Timeline(sequence, started, tick, active ? from : current,
                    target, current, duration, active);
        }

        public Timeline stopped(long tick) {
            return new Timeline(sequence, started, tick, observed, target,
                    observed, duration, false);
        }
    }

    private static boolean pose(double value) {
        return Double.isFinite(value) && value >= 0.0 && value <= 1.0;
    }
}
