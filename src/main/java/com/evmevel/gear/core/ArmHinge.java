/*
 * Reads a Rotating Arm's hinge mode from a middle flag plus an optional integer and tracks the
 * kink direction as a quarter-turn index relative to the fold. It also builds the transform data
 * for a double hinge. Fold and kink indices run from 0 to 3, and their difference modulo 4
 * classifies the kink as inward, outward or perpendicular; reorientKink and cycleRelativeKink
 * preserve or toggle that class. prepareDouble fills a 13-slot array whose kink pivot
 * curvatureBound later reads.
 */
package com.evmevel.gear.core;

/** Rotating Arm hinge mode, kink direction, and double hinge frame math. */
public final class ArmHinge {
    public enum Mode { SINGLE, LEGACY_CENTER, DOUBLE }

    private static Mode mode(int value) {
        switch (value) {
        case 0: return Mode.SINGLE;
        case 1: return Mode.LEGACY_CENTER;
        case 2: return Mode.DOUBLE;
        }
        throw new IllegalArgumentException("Unknown arm hinge mode");
    }

    private static Mode explicit(boolean middle, Integer value) {
        Mode result = mode(value);
        // The middle flag must be true exactly for the two non-SINGLE modes; a mismatch throws
        // rather than picking one.
        if (middle != (result != Mode.SINGLE)) throw new IllegalArgumentException("Inconsistent arm hinge fields");
        return result;
    }

    public static Mode readSaved(boolean middle, Integer value) {
        // Without an integer, saved data treats a middle hinge as LEGACY_CENTER, while readChoice
        // treats it as DOUBLE.
        return value == null ? (middle ? Mode.LEGACY_CENTER : Mode.SINGLE) : explicit(middle, value);
    }

    public static Mode readChoice(boolean middle, Integer value) {
        return value == null ? (middle ? Mode.DOUBLE : Mode.SINGLE) : explicit(middle, value);
    }

    /** A legacy center hinge at zero rest with no pending ownership rests as a double hinge. */
    public static Mode atRest(Mode value, boolean zeroRest, boolean ownershipPending) {
        if (value == null) throw new IllegalArgumentException("Missing arm hinge mode");
        return value == Mode.LEGACY_CENTER && zeroRest && !ownershipPending ? Mode.DOUBLE : value;
    }

    public static double kinkOffsetX(GearMotion.Direction fold, GearMotion.Direction kink, int width) {
        // Zero when kink and fold share the same Z component; the X offset is multiplied by width
        // only when the fold has an X component.
        return (kink.axisZ() - fold.axisZ()) * GearMotion.MIDDLE_HINGE_OFFSET * (fold.axisX() != 0 ? width : 1);
    }
    public static double kinkOffsetZ(GearMotion.Direction fold, GearMotion.Direction kink, int width) {
        return (fold.axisX() - kink.axisX()) * GearMotion.MIDDLE_HINGE_OFFSET * (fold.axisZ() != 0 ? width : 1);
    }

    /** 0 same direction as the fold, 1 opposite, -1 perpendicular (legacy). */
    public static int kinkRelationship(int fold, int kink) {
        if (fold < 0 || fold > 3 || kink < 0 || kink > 3) throw new IllegalArgumentException("Kink direction bounds");
        // floorMod keeps the difference non-negative: fold 1 with kink 3 gives 2 (opposite, 1),
        // and with kink 2 gives 1 (perpendicular, -1).
        int relative = Math.floorMod(kink - fold, 4);
        return relative == 0 ? 0 : relative == 2 ? 1 : -1;
    }

    public static int relativeKink(int fold, boolean outward) {
        if (fold < 0 || fold > 3) throw new IllegalArgumentException("Fold direction bounds");
        // Example: fold 3 outward gives 5 & 3 = 1; inward returns the fold itself.
        return (fold + (outward ? 2 : 0)) & 3;
    }

    /** Keeps the kink's relation to the fold when the fold direction changes. */
    public static int reorientKink(int oldFold, int kink, int newFold) {
        kinkRelationship(oldFold, kink);
        if (newFold < 0 || newFold > 3) throw new IllegalArgumentException("Fold direction bounds");
        // The call above only checks the old pair's bounds; this rotates the kink by the fold's
        // own quarter turns, so old fold 0, kink 2 and new fold 1 give 3, still opposite.
        return Math.floorMod(newFold + kink - oldFold, 4);
    }

    public static int cycleRelativeKink(int fold, int kink, int step) {
        if (step != 1 && step != -1) throw new IllegalArgumentException("Kink option step");
        int relationship = kinkRelationship(fold, kink);
        // A perpendicular kink moves to outward on step -1 and to inward on step 1; otherwise
        // either step toggles between inward and outward, since adding ±1 modulo 2 flips 0 and 1.
        if (relationship < 0) return relativeKink(fold, step < 0);
        return relativeKink(fold, Math.floorMod(relationship + step, 2) == 1);
    }

    public static String kinkLabel(int fold, int kink) {
        int relationship = kinkRelationship(fold, kink);
        return relationship < 0 ? "Legacy" : relationship == 0 ? "Inward" : "Outward";
    }

    /**
     * Returns exact values at multiples of 90, so right-angle poses yield exact zeros and ones
     * rather than the small residues of Math.sin on radians.
     */
    private static double sine(double degrees) {
        if (degrees == 0 || Math.abs(degrees) == 180) return 0;
        if (degrees == 90) return 1;
        if (degrees == -90) return -1;
        return Math.sin(Math.toRadians(degrees));
    }
    private static double cosine(double degrees) {
        if (degrees == 0) return 1;
        if (Math.abs(degrees) == 180) return -1;
        if (Math.abs(degrees) == 90) return 0;
        return Math.cos(Math.toRadians(degrees));
    }

    /**
     * out = {offsetX,offsetY,offsetZ,baseX,baseY,baseZ,halfS,halfC,kinkX,kinkY,kinkZ,fullS,fullC}.
     */
    public static void prepareDouble(
        GearMotion.Direction fold, GearMotion.Direction kink, int height, double socketOffset,
        int width, double angle, double[] out) {
        if (fold == null || kink == null || height < 1 || height > 8 || width < 1 || width > 2
            || !Double.isFinite(socketOffset) || !Double.isFinite(angle) || Math.abs(angle) > 180
            || out == null || out.length < 13) throw new IllegalArgumentException("Invalid double hinge pose");
        // p is the fixed base pivot; e is the kink pivot, shifted sideways by the kink direction
        // and raised to middlePivotY.
        double px = 0.5, py = 0.5625, pz = 0.5;
        double ex = px + kink.axisZ() * GearMotion.MIDDLE_HINGE_OFFSET * (fold.axisX() != 0 ? width : 1);
        double ey = GearMotion.middlePivotY(height, socketOffset);
        double ez = pz - kink.axisX() * GearMotion.MIDDLE_HINGE_OFFSET * (fold.axisZ() != 0 ? width : 1);
        double ax = fold.axisX(), az = fold.axisZ();
        double hs = sine(angle / 2), hc = cosine(angle / 2), hd = 1 - hc;
        // At right angles the full-angle terms are exact; elsewhere they come from the half-angle
        // terms by the double-angle formulas, keeping both rotations consistent.
        double s = angle % 90 == 0 ? sine(angle) : 2 * hs * hc;
        double c = angle % 90 == 0 ? cosine(angle) : hc * hc - hs * hs, d = 1 - c;
        double fullDot = ax * ex + az * ez, dx = ex - px, dy = ey - py, dz = ez - pz;
        double halfDot = ax * dx + az * dz, baseDot = ax * px + az * pz;
        // Each bracket is a rotation about (axisX, 0, axisZ) in the form v cos + (axis × v) sin +
        // axis (axis · v)(1 − cos); slots 0 to 2 equal p − R(angle)e + R(angle/2)(e − p).
        out[0] = px - (ex * c - az * ey * s + ax * fullDot * d) + (dx * hc - az * dy * hs + ax * halfDot * hd);
        out[1] = py - (ey * c + (az * ex - ax * ez) * s) + (dy * hc + (az * dx - ax * dz) * hs);
        out[2] = pz - (ez * c + ax * ey * s + az * fullDot * d) + (dz * hc + ax * dy * hs + az * halfDot * hd);
        // Slots 3 to 5 are p − R(angle/2)p, the translation that turns the base by half the angle
        // about p.
        out[3] = px - (px * hc - az * py * hs + ax * baseDot * hd);
        out[4] = py - (py * hc + (az * px - ax * pz) * hs);
        out[5] = pz - (pz * hc + ax * py * hs + az * baseDot * hd);
        out[6] = hs; out[7] = hc; out[8] = ex; out[9] = ey; out[10] = ez; out[11] = s; out[12] = c;
        for (int i = 0; i < 13; i++) if (!Double.isFinite(out[i])) throw new IllegalArgumentException("Nonfinite double hinge frame");
    }

    /**
     * Distance of the point from the kink pivot in the fold plane, plus a quarter of the
     * kink pivot's distance from the hinge base.
     */
    public static double curvatureBound(GearMotion.Direction fold, double[] prepared,
        double x, double y, double z) {
        if (fold == null || prepared == null || prepared.length < 13
            || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
            || !Double.isFinite(prepared[8]) || !Double.isFinite(prepared[9]) || !Double.isFinite(prepared[10]))
            throw new IllegalArgumentException("Invalid hinge curvature point");
        // Distances lie in the plane across the fold: y and z for a fold with an X component,
        // otherwise x and y; 0.5625 and 0.5 match the base pivot in prepareDouble.
        double lower = fold.axisX() != 0 ? Math.hypot(y - prepared[9], z - prepared[10])
            : Math.hypot(x - prepared[8], y - prepared[9]);
        double upper = fold.axisX() != 0 ? Math.hypot(prepared[9] - 0.5625, prepared[10] - 0.5)
            : Math.hypot(prepared[8] - 0.5, prepared[9] - 0.5625);
        return lower + upper / 4.0;
    }

    private ArmHinge() {}
}
