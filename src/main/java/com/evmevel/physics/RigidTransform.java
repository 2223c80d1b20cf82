/*
 * Represents a rigid motion as a row-major 3x3 rotation plus a translation, applies it to points
 * and directions, and undoes it through the transposed rotation. then composes two transforms,
 * applying its argument first, and joint uses it to turn about a pivot. limitedAngles caps a yaw
 * and pitch pair by their combined angle, interpolate blends two transforms, and columnMajor
 * exports a 4x4 matrix.
 */
package com.evmevel.physics;

/** Rigid transform made of a 3x3 rotation matrix and a translation. */
public final class RigidTransform {
    public static final RigidTransform IDENTITY = new RigidTransform(new double[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 }, 0, 0, 0);

    /**
     * Row-major: r[0..2] is the first row, so point and vector multiply it by a column vector.
     */
    public final double[] r;
    public final double x, y, z;

    public RigidTransform(double[] rotation, double x, double y, double z) {
        if (rotation.length != 9) throw new IllegalArgumentException("3x3 rotation");
        // Cloned so later writes to the caller's array don't change this transform.
        this.r = rotation.clone();
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double[] point(double px, double py, double pz) {
        return new double[] {
            x + r[0] * px + r[1] * py + r[2] * pz,
            y + r[3] * px + r[4] * py + r[5] * pz,
            z + r[6] * px + r[7] * py + r[8] * pz
        };
    }

    public double[] vector(double vx, double vy, double vz) {
        return new double[] {
            r[0] * vx + r[1] * vy + r[2] * vz,
            r[3] * vx + r[4] * vy + r[5] * vz,
            r[6] * vx + r[7] * vy + r[8] * vz
        };
    }

    public double[] inverse(double px, double py, double pz) {
        // Subtracts the translation, then applies the transpose, which undoes point only while r
        // is orthonormal.
        return inverseVector(px - x, py - y, pz - z);
    }

    public double[] inverseVector(double vx, double vy, double vz) {
        return new double[] {
            r[0] * vx + r[3] * vy + r[6] * vz,
            r[1] * vx + r[4] * vy + r[7] * vz,
            r[2] * vx + r[5] * vy + r[8] * vz
        };
    }

    /**
     * The result applies child first: its rotation is this.r times child.r, and its translation is
     * child's offset passed through point.
     */
    public RigidTransform then(RigidTransform child) {
        double[] out = new double[9];
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
            for (int k = 0; k < 3; k++) out[row * 3 + col] += this.r[row * 3 + k] * child.r[k * 3 + col];
        }
        double[] moved = point(child.x, child.y, child.z);
        return new RigidTransform(out, moved[0], moved[1], moved[2]);
    }

    public static RigidTransform translation(double x, double y, double z) {
        return new RigidTransform(IDENTITY.r, x, y, z);
    }

    public static RigidTransform rotation(double ax, double ay, double az, double degrees) {
        double length = Math.sqrt(ax * ax + ay * ay + az * az);
        if (length < 1.0e-12) return IDENTITY;
        ax /= length;
        ay /= length;
        az /= length;
        double angle = Math.toRadians(degrees);
        double c = Math.cos(angle), s = Math.sin(angle), t = 1.0 - c;
        return new RigidTransform(new double[] {
            c + ax * ax * t, ax * ay * t - az * s, ax * az * t + ay * s,
            ay * ax * t + az * s, c + ay * ay * t, ay * az * t - ax * s,
            az * ax * t - ay * s, az * ay * t + ax * s, c + az * az * t
        }, 0, 0, 0);
    }

    /** Yaw about the Y axis, then pitch about the horizontal axis (hx, hz), both around the point (px, py, pz). */
    public static RigidTransform joint(double px, double py, double pz, double hx, double hz, double yaw, double pitch) {
        // Applied right to left: the pivot moves to the origin, pitch turns about (-hz, 0, hx),
        // which is perpendicular to (hx, 0, hz), the negated yaw turns about Y, and the pivot
        // moves back.
        return translation(px, py, pz)
                .then(rotation(0, 1, 0, -yaw))
                .then(rotation(-hz, 0, hx, pitch))
                .then(translation(-px, -py, -pz));
    }

    public double angle() {
        // Angle from the trace, cos = (trace - 1) / 2, clamped against rounding; the identity
        // gives 0 degrees and a half turn 180.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1,
                (r[0] + r[4] + r[8] - 1) / 2))));
    }

    private static double combinedAngle(double yaw, double pitch) {
        // Angle of a yaw and a pitch about perpendicular axes, from the quaternion product's
        // scalar part cos(yaw/2)cos(pitch/2); yaw 90 with pitch 90 gives 2*acos(0.5) = 120
        // degrees.
        return Math.toDegrees(2 * Math.acos(Math.max(-1, Math.min(1,
                Math.cos(Math.toRadians(yaw) / 2) * Math.cos(Math.toRadians(pitch) / 2)))));
    }

    /**
     * Clamps yaw and pitch to the maximum, then scales both down by the same
     * factor until their combined rotation angle fits within the maximum.
     */
    public static double[] limitedAngles(double yaw, double pitch, double maximum) {
        yaw = Math.max(-maximum, Math.min(maximum, yaw));
        pitch = Math.max(-maximum, Math.min(maximum, pitch));
        double combined = combinedAngle(yaw, pitch);
        if (combined <= maximum + 1.0e-9) return new double[] { yaw, pitch };
        double low = 0, high = 1;
        // Bisects a shared scale factor; low starts at 0, which passes for a non-negative maximum,
        // and only moves to passing values. For maximum 90 and yaw = pitch = 90 it settles near
        // 0.728, about 65.5 degrees each.
        for (int step = 0; step < 24; step++) {
            double middle = (low + high) / 2;
            if (combinedAngle(yaw * middle, pitch * middle) <= maximum) low = middle;
            else high = middle;
        }
        return new double[] { yaw * low, pitch * low };
    }

    public static RigidTransform interpolate(RigidTransform from, RigidTransform to, double t) {
        if (t <= 0) return new RigidTransform(from.r, from.x, from.y, from.z);
        if (t >= 1) return new RigidTransform(to.r, to.x, to.y, to.z);
        double[] rel = new double[9];
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
            // rel = transpose(from.r) * to.r, the turn still needed after from, expressed in
            // from's local frame.
            for (int k = 0; k < 3; k++) rel[row * 3 + col] += from.r[k * 3 + row] * to.r[k * 3 + col];
        }
        double cos = Math.max(-1, Math.min(1, (rel[0] + rel[4] + rel[8] - 1) / 2));
        double angle = Math.acos(cos);
        RigidTransform rotation;
        if (angle < 1.0e-10) {
            rotation = new RigidTransform(from.r, 0, 0, 0);
        } else {
            // These differences equal 2*sin(angle) times the axis; rotation normalizes them, so
            // the factor does not matter.
            double ax = rel[7] - rel[5];
            double ay = rel[2] - rel[6];
            double az = rel[3] - rel[1];
            double length = Math.sqrt(ax * ax + ay * ay + az * az);
            if (length < 1.0e-10) {
                // Near a half turn the antisymmetric part vanishes; take the axis from the diagonal.
                if (rel[0] >= rel[4] && rel[0] >= rel[8]) {
                    // At a half turn rel = 2*a*a^T - I, so a diagonal entry gives one component
                    // and off-diagonal sums give 4 times the products; starting from the largest
                    // diagonal keeps the divisor well above zero.
                    ax = Math.sqrt(Math.max(0, (rel[0] + 1) / 2)); ay = (rel[1] + rel[3]) / (4 * ax); az = (rel[2] + rel[6]) / (4 * ax);
                } else if (rel[4] >= rel[8]) {
                    ay = Math.sqrt(Math.max(0, (rel[4] + 1) / 2)); ax = (rel[1] + rel[3]) / (4 * ay); az = (rel[5] + rel[7]) / (4 * ay);
                } else {
                    az = Math.sqrt(Math.max(0, (rel[8] + 1) / 2)); ax = (rel[2] + rel[6]) / (4 * az); ay = (rel[5] + rel[7]) / (4 * az);
                }
            }
            // Turns by the fraction t of the angle after from: t = 0.5 from identity to 90 degrees
            // about Z gives 45 degrees about Z.
            rotation = new RigidTransform(from.r, 0, 0, 0).then(rotation(ax, ay, az, Math.toDegrees(angle) * t));
        }
        return new RigidTransform(rotation.r,
                from.x + (to.x - from.x) * t,
                from.y + (to.y - from.y) * t,
                from.z + (to.z - from.z) * t);
    }

    /** Column-major 4x4 matrix. */
    public double[] columnMajor() {
        // Transposes r into the upper 3x3 block and puts the translation at elements 12 to 14.
        return new double[] {
            r[0], r[3], r[6], 0,
            r[1], r[4], r[7], 0,
            r[2], r[5], r[8], 0,
            x, y, z, 1
        };
    }
}
