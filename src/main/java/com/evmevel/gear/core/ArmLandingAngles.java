/*
 * Holds an arm's start and end angles with a version deciding whether they are used as stored or
 * replaced by landing defaults. Version -1 means no version was present, 0 an unconfigured record
 * and 1 a configured one; edits and copies always produce version 1.
 */
package com.evmevel.gear.core;

/** Versioned start and end angles of an arm's landing pose. */
public final class ArmLandingAngles {
    public static final String SAVED = "ArmLandingAnglesVersion";
    public static final String CHOICE = "LandingAnglesVersion";
    public final int version;
    public final double rawStart;
    public final double rawEnd;

    public ArmLandingAngles(int version, double start, double end) {
        if (version < -1 || version > 1 || !Double.isFinite(start) || !Double.isFinite(end)
            || Math.abs(start) > 180 || Math.abs(end) > 180)
            throw new IllegalArgumentException("Unknown landing angle settings");
        this.version = version;
        rawStart = start;
        rawEnd = end;
    }

    public static int version(boolean present, boolean integer, int value) {
        if (!present) return -1;
        if (!integer || value < 0 || value > 1) throw new IllegalArgumentException("Unknown landing angle settings version");
        return value;
    }

    public boolean configured() { return version == 1; }
    /**
     * Unconfigured landing poses read as 0 to 90 degrees whatever is stored.
     */
    public double start(boolean landing) { return landing && !configured() ? 0 : rawStart; }
    public double end(boolean landing) { return landing && !configured() ? 90 : rawEnd; }

    public ArmLandingAngles edit(boolean landing, boolean start, double value) {
        step(value);
        // The untouched side takes its effective value, so a version-0 landing record edited to
        // start 30 becomes (1, 30, 90).
        return new ArmLandingAngles(1, start ? value : start(landing), start ? end(landing) : value);
    }

    public ArmLandingAngles copied(boolean landing) { return new ArmLandingAngles(1, start(landing), end(landing)); }

    public static void step(double value) {
        if (!Double.isFinite(value) || Math.abs(value) > 180
            || Math.rint(value / 15) * 15 != value)
            throw new IllegalArgumentException("Angles must use 15 degree steps within -180 to 180");
    }

    private ArmLandingAngles() { throw new AssertionError(); }
}
