/*
 * Holds a Rotating Arm's start and end angles while a change of its start angle is carried out by
 * moving the arm. begin validates the request and, when the start changes, records the new start
 * in physicalEnd and the new end in savedEnd. complete then collapses that record into an idle one
 * once the phase reaches 0, or returns to 1 at target. Instances are immutable, and every angle is
 * checked to be finite and within ±180.
 */
package com.evmevel.gear.core;

/** Retained adjustment of a Rotating Arm's starting angle. */
public final class ArmAngleAdjustment {
    public final double physicalStart;
    public final double physicalEnd;
    public final double savedEnd;
    public final boolean adjusting;

    private ArmAngleAdjustment(double start, double end, boolean adjusting, double savedEnd) {
        if (!Double.isFinite(start) || !Double.isFinite(end) || !Double.isFinite(savedEnd)
            || Math.abs(start) > 180 || Math.abs(end) > 180 || Math.abs(savedEnd) > 180)
            throw new IllegalArgumentException("Invalid retained angle adjustment");
        physicalStart = start;
        physicalEnd = end;
        this.adjusting = adjusting;
        this.savedEnd = savedEnd;
    }

    public static ArmAngleAdjustment idle(double start, double end) {
        return new ArmAngleAdjustment(start, end, false, end);
    }
    public static ArmAngleAdjustment retained(double start, double end, boolean adjusting, double savedEnd) {
        return new ArmAngleAdjustment(start, end, adjusting, savedEnd);
    }
    /**
     * While adjusting, physicalEnd carries the requested start and savedEnd the requested end, so
     * these two report the requested pair.
     */
    public double configuredStart() { return adjusting ? physicalEnd : physicalStart; }
    public double configuredEnd() { return adjusting ? savedEnd : physicalEnd; }

    public ArmAngleAdjustment begin(double requestedStart, double requestedEnd, double phase, boolean target) {
        ArmLandingAngles.step(requestedStart);
        ArmLandingAngles.step(requestedEnd);
        if (adjusting || phase != 1 || !target)
            throw new IllegalArgumentException("Return the Rotating Arm to Start before changing its starting angle");
        // Example: physical start 0 with requested start 30 and end 90 gives (0, 30, adjusting,
        // 90); an unchanged start simply swaps in the new end.
        return requestedStart == physicalStart ? idle(physicalStart, requestedEnd)
            : new ArmAngleAdjustment(physicalStart, requestedStart, true, requestedEnd);
    }

    public Completion complete(double phase, boolean target) {
        if (!Double.isFinite(phase) || phase < 0 || phase > 1) throw new IllegalArgumentException("Invalid angle adjustment phase");
        if (!adjusting) return new Completion(this, phase, target, false);
        // Phase 0 adopts the requested start, while phase 1 at target keeps the old start; both
        // report phase 1, target true and finished.
        if (phase == 0) return new Completion(idle(physicalEnd, savedEnd), 1, true, true);
        if (phase == 1 && target) return new Completion(idle(physicalStart, savedEnd), 1, true, true);
        return new Completion(this, phase, target, false);
    }

    public static final class Completion {
        public final ArmAngleAdjustment angles;
        public final double phase;
        public final boolean target;
        public final boolean finished;
        private Completion(ArmAngleAdjustment angles, double phase, boolean target, boolean finished) {
            this.angles = angles;
            this.phase = phase;
            this.target = target;
            this.finished = finished;
        }
    }
}
