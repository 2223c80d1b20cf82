/*
 * Builds a visual offset that hides fixed-step platform jumps. Each accept subtracts the step from
 * the offset, which then shrinks linearly to zero over a duration taken from the gap since the
 * previous step. The x, y and z getters scale the stored offset by the fraction of that duration
 * still left.
 */
package com.evmevel.animation;

/** Time based correction for fixed step platform motion. */
public final class PlatformMotionSmoothing {
    private double x;
    private double y;
    private double z;
    private double start;
    private double duration = 1D;
    private double last = Double.NaN;
    private final double maximum;

    public PlatformMotionSmoothing() {
        this(12);
    }

    public PlatformMotionSmoothing(int maximumDurationTicks) {
        if (maximumDurationTicks < 1 || maximumDurationTicks > 40) {
            throw new IllegalArgumentException("Invalid smoothing duration");
        }
        maximum = maximumDurationTicks;
    }

    private double remaining(double now) {
        // Fraction of the current correction left at this time: 1 at start, falling linearly to 0
        // after duration.
        return Math.max(0D, Math.min(1D, 1D - (now - start) / duration));
    }

    public void accept(double dx, double dy, double dz, double now) {
        double remaining = remaining(now);
        // The decayed remainder is carried over before the new step is subtracted, so overlapping
        // corrections accumulate.
        x = x * remaining - dx;
        y = y * remaining - dy;
        z = z * remaining - dz;
        // With no previous step, or a gap longer than twice the maximum, the correction lasts 1
        // unit. A gap of at least 0.5 sets the duration to the gap clamped to the range 1 to
        // maximum; for example, a gap of 3 with a maximum of 12 gives 3. Shorter gaps keep the
        // previous duration.
        if (Double.isNaN(last) || now - last > maximum * 2D) {
            duration = 1D;
        } else if (now - last >= 0.5D) {
            duration = Math.max(1D, Math.min(maximum, now - last));
        }
        last = now;
        start = now;
    }

    public double x(double now) {
        return x * remaining(now);
    }

    public double y(double now) {
        return y * remaining(now);
    }

    public double z(double now) {
        return z * remaining(now);
    }

    public void clear() {
        x = y = z = 0D;
        last = Double.NaN;
    }
}
