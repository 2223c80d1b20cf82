/*
 * Animates a shutter's opening fraction between 0 and 1 from successive time samples, and
 * easedTravel shapes that fraction.
 */
package com.evmevel.drives;

public final class DriveShutterPose {
    private static final double DURATION = 20.0D;
    private boolean initialized;
    private boolean open;
    private double travel;
    private double previous;

    public double sample(boolean targetOpen, double time) {
        if (!initialized) {
            initialized = true;
            open = targetOpen;
            travel = open ? 1.0D : 0.0D;
            previous = time;
        }
        double delta = Math.max(0.0D, time - previous) / DURATION;
        // Moves toward the target from the previous sample, so a target change takes effect one
        // sample late; 5 time units move it by 0.25.
        travel = open ? Math.min(1.0D, travel + delta) : Math.max(0.0D, travel - delta);
        previous = Math.max(previous, time);
        open = targetOpen;
        return travel;
    }

    public static double easedTravel(double t) {
        return 0.5125D * t * t * (3.0D - 2.0D * t);
    }
}
