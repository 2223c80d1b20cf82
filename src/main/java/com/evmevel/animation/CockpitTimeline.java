/*
 * Computes eased seat and screen positions from a start tick and a current time over a fixed
 * duration of 30 ticks, and reports whether that travel is still under way.
 */
package com.evmevel.animation;

/** Local-clock cosmetic interpolation for seat and screen travel. */
public final class CockpitTimeline {
    public static final int DURATION = 30;
    public static final double SEAT_TRAVEL = 1D;
    public static final double SCREEN_TRAVEL = 0.75D;

    public static double at(double from, boolean down, long start, double now) {
        if (now < start) {
            // More than 60 ticks before the start, the result jumps to the endpoint; closer than
            // that, it holds at the from position.
            return start - now > 60D ? (down ? 1D : 0D) : from;
        }
        return interpolate(from, down, (now - start) / DURATION);
    }

    public static double interpolate(double from, boolean down, double progress) {
        double clamped = Math.max(0D, Math.min(1D, progress));
        // Smoothstep easing, 3p² − 2p³; for example, progress 0.5 from 0 toward 1 gives 0.5, and
        // progress 0.25 gives 0.15625.
        return from + ((down ? 1D : 0D) - from) * clamped * clamped * (3D - 2D * clamped);
    }

    public static boolean moving(double progress, boolean down, long start, long now) {
        // Motion counts as active only inside the duration window and while the position is more
        // than 1e-8 from the endpoint.
        return now >= start && now - start < DURATION
                && Math.abs(progress - (down ? 1D : 0D)) > 1.0E-8D;
    }

    private CockpitTimeline() {}
}
