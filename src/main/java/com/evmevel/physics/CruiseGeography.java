/*
 * Holds an X/Z position that slides from where it last was towards the newest received position,
 * for smooth movement between network-style updates. Each update arrives as whole block
 * coordinates plus one int made by fractions, and accept decodes it and starts a new slide. at
 * gives the interpolated X or Z for any tick. accept reads the current point through at before it
 * moves the target, so a new update continues from mid-slide instead of snapping back.
 */
package com.evmevel.physics;

/** X/Z position interpolated between received updates. */
public final class CruiseGeography {
    private boolean initialized;
    private double fromX;
    private double fromZ;
    private double toX;
    private double toZ;
    private double arrival;
    private double duration;

    /** Packs the sub-block parts of x and z into one int, one byte each. */
    public static int fractions(double x, double z) {
        return fraction(x) | (fraction(z) << 8);
    }

    private static int fraction(double coordinate) {
        // Keeps only the part above the floor, scaled to 0..255, so the resolution is 1/256 block:
        // 10.75 gives 0.75 * 256 = 192, and -2.25 floors to -3, which also leaves 0.75 and gives
        // 192.
        return (int) ((coordinate - Math.floor(coordinate)) * 256.0);
    }

    public void clear() {
        initialized = false;
    }

    public void accept(int blockX, int blockZ, int fractions, double tick) {
        // Reverses fractions: the low byte is the X fraction and the next byte is the Z fraction,
        // so blockX 10 with a low byte of 192 gives 10.75.
        double x = blockX + (fractions & 0xFF) / 256.0;
        double z = blockZ + ((fractions >>> 8) & 0xFF) / 256.0;
        // An update equal to the current target is ignored, so a repeated packet does not restart
        // a slide that is still running.
        if (!initialized || x != toX || z != toZ) {
            // The first update, or a jump of more than 512 blocks on either axis, places the craft
            // directly with no slide.
            if (initialized && Math.abs(toX - x) <= 512.0 && Math.abs(toZ - z) <= 512.0) {
                // Both starting coordinates must be read before toX, toZ and arrival change below,
                // because at uses the old slide.
                fromX = at(true, tick);
                fromZ = at(false, tick);
                // The slide lasts as long as the gap since the previous update, clamped to 1..4
                // ticks: updates 2.5 ticks apart slide over 2.5 ticks, and updates 10 ticks apart
                // slide over 4.
                duration = Math.max(1.0, Math.min(4.0, tick - arrival));
            } else {
                fromX = x;
                fromZ = z;
                duration = 1.0;
            }
            toX = x;
            toZ = z;
            arrival = tick;
            initialized = true;
        }
    }

    public double at(boolean x, double tick) {
        // The progress is clamped to 0..1, so ticks before arrival stay at the start and later
        // ticks stay at the target; with arrival 100, duration 2 and tick 101 the point is
        // halfway.
        double progress = Math.max(0.0, Math.min(1.0, (tick - arrival) / duration));
        return x ? fromX + (toX - fromX) * progress : fromZ + (toZ - fromZ) * progress;
    }
}
