/*
 * Computes the sorted phases in [0, 1] at which an eased arm motion reaches a whole-number
 * coordinate or a multiple of 90 degrees. Each solver finds the eased fraction of an event along
 * the motion, maps it back to a phase with inverseEase and collects the result in a Roots buffer
 * that always holds 0 and 1. linear covers straight moves and rotating covers an angle sweep.
 * leveling covers a coordinate that varies as a sinusoid of the swept angle.
 */
package com.evmevel.gear.core;

import java.util.Arrays;

/**
 * Finds the animation phases at which a retracted/deployed arm transition crosses
 * an integer coordinate or a right angle.
 */
public final class ArmParkingPhases {
    public static final int MAX_PHASES = 4096;
    private ArmParkingPhases() {}

    private static final class Roots {
        double[] values = new double[32];
        int count;
        void add(double p) {
            // Values within 1e-10 outside [0, 1] are clamped in; anything further out or nonfinite
            // is dropped silently, while a full 4096-entry buffer throws.
            if (!Double.isFinite(p) || p < -1e-10 || p > 1 + 1e-10) return;
            p = Math.max(0, Math.min(1, p));
            if (count == MAX_PHASES) throw new IllegalArgumentException("Arm phase bound exceeded");
            if (count == values.length) values = Arrays.copyOf(values, Math.min(MAX_PHASES, values.length * 2));
            values[count++] = p;
        }
        double[] finish() {
            Arrays.sort(values, 0, count);
            int n = 0;
            // Only exact duplicates merge after sorting; near-equal phases both remain.
            for (int i = 0; i < count; i++) if (n == 0 || values[i] != values[n - 1]) values[n++] = values[i];
            return Arrays.copyOf(values, n);
        }
    }

    public static double inverseEase(double value) {
        finite(value);
        if (value < -1e-10 || value > 1 + 1e-10) throw new IllegalArgumentException("Ease outside unit interval");
        if (value <= 0) return 0;
        if (value >= 1) return 1;
        // Bisection keeps smoothstep(lo) below the value and smoothstep(hi) at or above it, and 58
        // halvings narrow the interval to 2^-58.
        double lo = 0, hi = 1;
        for (int i = 0; i < 58; i++) {
            double mid = (lo + hi) * 0.5;
            if (GearMotion.smoothstep(mid) < value) lo = mid;
            else hi = mid;
        }
        return (lo + hi) * 0.5;
    }

    private static void finite(double value) { if (!Double.isFinite(value)) throw new IllegalArgumentException("Nonfinite arm curve"); }
    private static void angles(double first, double last) {
        finite(first); finite(last); if (Math.abs(first) > 180 || Math.abs(last) > 180) throw new IllegalArgumentException("Arm angle outside source range");
    }
    private static int[] integers(double low, double high) {
        finite(low); finite(high);
        if (Math.abs(low) > 1e6 || Math.abs(high) > 1e6 || high - low > 512) throw new IllegalArgumentException("Arm coordinate bound exceeded");
        // The 1e-10 slack counts endpoints a rounding error away from an integer, and the 1e6 and
        // 512 bounds limit the int cast and the loop length.
        return new int[]{(int)Math.ceil(low - 1e-10), (int)Math.floor(high + 1e-10)};
    }

    /** point(p)=first + (last-first) * smoothstep(p). */
    public static double[] linear(double[] first, double[] last) {
        if (first.length != 3 || last.length != 3) throw new IllegalArgumentException("Three coordinates required");
        int axis = 0; double distance = 0;
        for (int i = 0; i < 3; i++) {
            finite(first[i]); finite(last[i]);
            // Only the axis with the largest travel is scanned. Example: 0.2 to 2.7 crosses 1 and
            // 2 at eased fractions 0.32 and 0.72.
            if (Math.abs(last[i] - first[i]) > distance) { axis = i; distance = Math.abs(last[i] - first[i]); }
        }
        Roots out = new Roots(); out.add(0); out.add(1); if (distance == 0) return out.finish();
        int[] range = integers(Math.min(first[axis], last[axis]), Math.max(first[axis], last[axis]));
        for (int n = range[0]; n <= range[1]; n++) {
            double eased = (n - first[axis]) / (last[axis] - first[axis]);
            if (eased >= -1e-10 && eased <= 1 + 1e-10) out.add(inverseEase(eased));
        }
        return out.finish();
    }

    /** Each 90-degree source-angle multiple contained within the swept interval. */
    public static double[] rotating(double firstAngle, double lastAngle) {
        angles(firstAngle, lastAngle);
        Roots out = new Roots(); out.add(0); out.add(1); if (firstAngle == lastAngle) return out.finish();
        int first = (int)Math.ceil(Math.min(firstAngle, lastAngle) / 90.0), last = (int)Math.floor(Math.max(firstAngle, lastAngle) / 90.0);
        // Example: 30 to 200 degrees gives turns 1 and 2, so 90 and 180 fall at eased fractions
        // 60/170 and 150/170; dividing by lastAngle − firstAngle also handles downward sweeps.
        for (int turn = first; turn <= last; turn++) out.add(inverseEase((turn * 90.0 - firstAngle) / (lastAngle - firstAngle)));
        return out.finish();
    }

    /** Phases where constant + cosine*cos(theta) + sine*sin(theta) crosses an integer on the widest axis. */
    public static double[] leveling(double[] constant, double[] cosine, double[] sine, double firstAngle, double lastAngle) {
        angles(firstAngle, lastAngle);
        if (constant.length != 3 || cosine.length != 3 || sine.length != 3) throw new IllegalArgumentException("Three harmonic coordinates required");
        int axis = 0; double radius = 0;
        for (int i = 0; i < 3; i++) {
            finite(constant[i]); finite(cosine[i]); finite(sine[i]);
            double r = Math.hypot(cosine[i], sine[i]);
            if (r > radius) { axis = i; radius = r; }
        }
        Roots out = new Roots(); out.add(0); out.add(1);
        if (radius == 0 || firstAngle == lastAngle) return out.finish();
        // A nonzero radius below 1e-8 throws instead of being divided by.
        if (radius < 1e-8) throw new IllegalArgumentException("Numerically unresolved arm radius");
        // The coordinate equals center + radius·cos(theta − phi), so a crossing of n needs
        // cos(theta − phi) = (n − center)/radius.
        double center = constant[axis], phi = Math.atan2(sine[axis], cosine[axis]);
        int[] range = integers(center - radius, center + radius);
        double low = Math.toRadians(Math.min(firstAngle, lastAngle)), high = Math.toRadians(Math.max(firstAngle, lastAngle));
        for (int n = range[0]; n <= range[1]; n++) {
            double value = (n - center) / radius;
            if (value < -1 - 1e-10 || value > 1 + 1e-10) continue;
            double angle = Math.acos(Math.max(-1, Math.min(1, value)));
            for (int sign = -1; sign <= 1; sign += 2) {
                // Both solutions, phi ± acos, are shifted by whole turns to every copy inside the
                // swept radian interval.
                double base = phi + sign * angle;
                int cycleStart = (int)Math.ceil((low - base) / (Math.PI * 2) - 1e-10);
                int cycleEnd = (int)Math.floor((high - base) / (Math.PI * 2) + 1e-10);
                for (int cycle = cycleStart; cycle <= cycleEnd; cycle++) {
                    double degrees = Math.toDegrees(base + cycle * Math.PI * 2);
                    // Converted back to degrees so the eased fraction uses the same scale as the
                    // source angles.
                    double eased = (degrees - firstAngle) / (lastAngle - firstAngle);
                    if (eased >= -1e-10 && eased <= 1 + 1e-10) out.add(inverseEase(eased));
                }
            }
        }
        return out.finish();
    }
}
