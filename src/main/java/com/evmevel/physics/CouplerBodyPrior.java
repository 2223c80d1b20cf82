/*
 * Builds a world-space rotation that turns the unit vector from pivot to coupler towards the unit
 * vector from pivot to desired point about their common perpendicular. It caps the angle at
 * maxRadians and left-multiplies the rotation onto the prior frame. All 3x3 arrays are row-major,
 * and every status except INVALID writes outR.
 */
package com.evmevel.physics;

/**
 * Rotates a coupler frame so that the direction from the pivot to the coupler
 * point turns towards the direction from the pivot to the desired point. The
 * rotation angle is limited by the supplied maximum step.
 *
 * <p>Non-finite input, wrong array shapes, an improper prior frame and limits
 * outside [0, pi] radians are INVALID; the output is then not written. A
 * coupler or desired point within {@code MIN_LEVER} of the pivot is DEGENERATE
 * and copies the prior frame to the output.</p>
 */
public final class CouplerBodyPrior {
    public static final double MIN_LEVER = 1.0e-9;
    /**
     * Allowed deviation of the prior frame's column products and determinant from a proper
     * rotation.
     */
    public static final double ROTATION_TOLERANCE = 1.0e-7;

    /**
     * UNCHANGED copies the prior when the vectors already agree, the capped angle is negligible,
     * or maxRadians is zero for opposite vectors.
     */
    public enum Status { APPLIED, UNCHANGED, DEGENERATE, INVALID }

    /**
     * outR may be the same array as priorR, since the prior is read into locals before any output
     * is written.
     */
    public static Status write(double[] priorR,
                               double couplerX, double couplerY, double couplerZ,
                               double pivotX, double pivotY, double pivotZ,
                               double desiredLeverX, double desiredLeverY,
                               double desiredLeverZ, double maxRadians,
                               double[] outR) {
        if (priorR == null || priorR.length != 9 || outR == null || outR.length != 9
                || !finite(couplerX) || !finite(couplerY) || !finite(couplerZ)
                || !finite(pivotX) || !finite(pivotY) || !finite(pivotZ)
                || !finite(desiredLeverX) || !finite(desiredLeverY)
                || !finite(desiredLeverZ) || !finite(maxRadians)
                || maxRadians < 0.0 || maxRadians > Math.PI || !proper(priorR)) {
            return Status.INVALID;
        }

        double ax = couplerX - pivotX;
        double ay = couplerY - pivotY;
        double az = couplerZ - pivotZ;
        double bx = desiredLeverX - pivotX;
        double by = desiredLeverY - pivotY;
        double bz = desiredLeverZ - pivotZ;
        // Differences of finite values can still overflow, as 1e308 minus −1e308 does.
        if (!finite(ax) || !finite(ay) || !finite(az)
                || !finite(bx) || !finite(by) || !finite(bz)) {
            return Status.INVALID;
        }
        double aLength = length(ax, ay, az);
        double bLength = length(bx, by, bz);
        if (!finite(aLength) || !finite(bLength)) return Status.INVALID;
        if (aLength <= MIN_LEVER || bLength <= MIN_LEVER) {
            System.arraycopy(priorR, 0, outR, 0, 9);
            return Status.DEGENERATE;
        }

        ax /= aLength; ay /= aLength; az /= aLength;
        bx /= bLength; by /= bLength; bz /= bLength;
        double crossX = ay * bz - az * by;
        double crossY = az * bx - ax * bz;
        double crossZ = ax * by - ay * bx;
        double sine = length(crossX, crossY, crossZ);
        // Clamped because rounding can push the dot product of unit vectors slightly past ±1.
        double dot = Math.max(-1.0, Math.min(1.0, ax * bx + ay * by + az * bz));
        if (sine <= 1.0e-12) {
            if (dot >= 0.0 || maxRadians == 0.0) {
                System.arraycopy(priorR, 0, outR, 0, 9);
                return Status.UNCHANGED;
            }
            // The directions are opposite: use an axis perpendicular to the
            // current direction, built from its two largest components.
            if (Math.abs(ax) <= Math.abs(ay) && Math.abs(ax) <= Math.abs(az)) {
                crossX = 0.0; crossY = -az; crossZ = ay;
            } else if (Math.abs(ay) <= Math.abs(az)) {
                crossX = az; crossY = 0.0; crossZ = -ax;
            } else {
                crossX = -ay; crossY = ax; crossZ = 0.0;
            }
            // The two largest components of a unit vector have squared sum at least 2/3, so this
            // length is never zero.
            double axisLength = length(crossX, crossY, crossZ);
            crossX /= axisLength;
            crossY /= axisLength;
            crossZ /= axisLength;
        } else {
            crossX /= sine; crossY /= sine; crossZ /= sine;
        }

        // atan2 gives the angle in [0, π]. Example: a = (1,0,0), b = (0,1,0) gives π/2, and
        // maxRadians 0.1 caps it to 0.1 about (0,0,1).
        double angle = Math.min(maxRadians, Math.atan2(sine, dot));
        if (angle <= 1.0e-12) {
            System.arraycopy(priorR, 0, outR, 0, 9);
            return Status.UNCHANGED;
        }

        // Axis-angle (Rodrigues) rotation matrix about the unit axis, stored row by row in q.
        double cos = Math.cos(angle), sin = Math.sin(angle), one = 1.0 - cos;
        double q00 = cos + crossX * crossX * one;
        double q01 = crossX * crossY * one - crossZ * sin;
        double q02 = crossX * crossZ * one + crossY * sin;
        double q10 = crossY * crossX * one + crossZ * sin;
        double q11 = cos + crossY * crossY * one;
        double q12 = crossY * crossZ * one - crossX * sin;
        double q20 = crossZ * crossX * one - crossY * sin;
        double q21 = crossZ * crossY * one + crossX * sin;
        double q22 = cos + crossZ * crossZ * one;

        double p00 = priorR[0], p01 = priorR[1], p02 = priorR[2];
        double p10 = priorR[3], p11 = priorR[4], p12 = priorR[5];
        double p20 = priorR[6], p21 = priorR[7], p22 = priorR[8];
        // Left-multiply so the correction is applied in world space.
        outR[0] = q00 * p00 + q01 * p10 + q02 * p20;
        outR[1] = q00 * p01 + q01 * p11 + q02 * p21;
        outR[2] = q00 * p02 + q01 * p12 + q02 * p22;
        outR[3] = q10 * p00 + q11 * p10 + q12 * p20;
        outR[4] = q10 * p01 + q11 * p11 + q12 * p21;
        outR[5] = q10 * p02 + q11 * p12 + q12 * p22;
        outR[6] = q20 * p00 + q21 * p10 + q22 * p20;
        outR[7] = q20 * p01 + q21 * p11 + q22 * p21;
        outR[8] = q20 * p02 + q21 * p12 + q22 * p22;
        return Status.APPLIED;
    }

    /**
     * Products of columns must be orthonormal and the determinant +1 within tolerance, so
     * reflections are rejected.
     */
    private static boolean proper(double[] r) {
        for (double v : r) if (!finite(v)) return false;
        for (int i = 0; i < 3; i++) {
            for (int j = i; j < 3; j++) {
                double dot = r[i] * r[j] + r[3 + i] * r[3 + j]
                        + r[6 + i] * r[6 + j];
                if (!finite(dot)
                        || Math.abs(dot - (i == j ? 1 : 0)) > ROTATION_TOLERANCE) {
                    return false;
                }
            }
        }
        double det = r[0] * (r[4] * r[8] - r[5] * r[7])
                - r[1] * (r[3] * r[8] - r[5] * r[6])
                + r[2] * (r[3] * r[7] - r[4] * r[6]);
        return finite(det) && Math.abs(det - 1.0) <= ROTATION_TOLERANCE;
    }

    private static double length(double x, double y, double z) {
        // Math.hypot avoids overflow and underflow in the intermediate squares.
        return Math.hypot(Math.hypot(x, y), z);
    }

    private static boolean finite(double v) { return Double.isFinite(v); }

    private CouplerBodyPrior() {}
}
