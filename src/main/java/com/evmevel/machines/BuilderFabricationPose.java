/*
 * Keeps an animation phase that grows by elapsed time only over intervals that began while the
 * builder was working, and turns it into sine-based head and arm offsets through the static
 * helpers.
 */
package com.evmevel.machines;

/** Accumulates the builder's animation phase only while it is working. */
public final class BuilderFabricationPose {
    private double sampled;
    private double phase;
    private boolean initialized;
    private boolean working;

    public void observe(double time, boolean activeNow) {
        // The first sample and idle intervals add nothing, and backward time counts as zero. For
        // example, a working sample at 10 followed by a sample at 14 adds 4.
        if (initialized && working) phase += Math.max(0.0D, time - sampled);
        sampled = time; working = activeNow; initialized = true;
    }
    public double phase() { return phase; }
    public double headX() { return headX(phase); }
    public double armZ() { return armZ(phase); }
    public static double headX(double phase) { return 1.25D * Math.sin(phase * 0.07D); }
    public static double armZ(double phase) { return 0.75D * Math.sin(phase * 0.043D); }
}
