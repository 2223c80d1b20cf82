/*
 * Decides whether the relative rotation between coupled parts is acceptable and returns a Result
 * instead of throwing. Both entry points first use proper to require a finite rotation matrix with
 * orthonormal rows and determinant 1, within 1e-7, together with finite other inputs; otherwise
 * the result is INVALID. ordinary then requires the rotation to split into a pitch about the
 * horizontal axis perpendicular to the lever, followed by a yaw about Y, each at most 75 degrees.
 * line instead requires the rotation to carry the child direction onto the parent direction. Both
 * finish with angle, which limits the total rotation angle to 75 degrees.
 */
package com.evmevel.physics;

/**
 * Pure SO(3) admission predicate for coupler rotations.
 *
 * <p>{@code r} is a row-major 3x3 relative rotation matrix.</p>
 */
public final class CouplerAngularAdmission {
    public enum Result { ADMITTED, INVALID, LEGACY_DIRECTION, ANGLE, LINE }

    public static final double MAX_DEGREES = 75.0;

    /**
     * Small tolerances added to the 75-degree limit, one for the total angle and one for each
     * component.
     */
    public static final double TOTAL_EPS_DEGREES = 1.0e-6;
    public static final double COMPONENT_EPS_DEGREES = 1.0e-9;

    private static final double PROPER_EPS = 1.0e-7;

    private static final double MANIFOLD_EPS = 1.0e-9;
    private static final double LINE_EPS = 1.0e-7;
    private static final double MIN_LINE = 1.0e-9;

    public static Result ordinary(double[] r, double leverX, double leverZ) {
        if (!proper(r) || !finite(leverX) || !finite(leverZ)) return Result.INVALID;
        double length = Math.hypot(leverX, leverZ);
        if (!finite(length)) return Result.INVALID;
        // A lever shorter than 0.01, including (0, 0), is treated as pointing along +Z.
        double hx = length > 0.01 ? leverX / length : 0.0;
        double hz = length > 0.01 ? leverZ / length : 1.0;

        // Pitch rotation about the horizontal axis perpendicular to the lever.
        double pitch = Math.atan2(r[3] * hx + r[5] * hz, r[4]);
        // These entries are the Rodrigues form of a rotation by pitch about the unit axis (-hz, 0,
        // hx). A yaw about Y applied afterwards leaves the middle row of the product unchanged, so
        // the pitch read from r[3], r[4] and r[5] survives the yaw.
        double c = Math.cos(pitch), s = Math.sin(pitch), t = 1.0 - c;
        double p00 = c + hz * hz * t;
        double p01 = -hx * s;
        double p02 = -hx * hz * t;
        double p10 = hx * s;
        double p11 = c;
        double p12 = hz * s;
        double p20 = -hx * hz * t;
        double p21 = -hz * s;
        double p22 = c + hx * hx * t;

        // The remainder must be a pure yaw about Y applied after the pitch.
        double q00 = r[0] * p00 + r[1] * p01 + r[2] * p02;
        double q20 = r[6] * p00 + r[7] * p01 + r[8] * p02;
        double yaw = Math.atan2(q20, q00);
        double cy = Math.cos(yaw), sy = Math.sin(yaw);
        // Every entry must match yaw times P within 1e-9. Any larger gap means the rotation holds
        // a part that this pitch-then-yaw form cannot express.
        if (Math.abs(r[0] - (cy * p00 - sy * p20)) > MANIFOLD_EPS
                || Math.abs(r[1] - (cy * p01 - sy * p21)) > MANIFOLD_EPS
                || Math.abs(r[2] - (cy * p02 - sy * p22)) > MANIFOLD_EPS
                || Math.abs(r[3] - p10) > MANIFOLD_EPS
                || Math.abs(r[4] - p11) > MANIFOLD_EPS
                || Math.abs(r[5] - p12) > MANIFOLD_EPS
                || Math.abs(r[6] - (sy * p00 + cy * p20)) > MANIFOLD_EPS
                || Math.abs(r[7] - (sy * p01 + cy * p21)) > MANIFOLD_EPS
                || Math.abs(r[8] - (sy * p02 + cy * p22)) > MANIFOLD_EPS) {
            return Result.LEGACY_DIRECTION;
        }
        // Each component can pass on its own, for example a yaw of 60 and a pitch of 60, while the
        // combined rotation still exceeds the limit, which is why angle is checked afterwards.
        if (Math.abs(Math.toDegrees(yaw)) > MAX_DEGREES + COMPONENT_EPS_DEGREES
                || Math.abs(Math.toDegrees(pitch)) > MAX_DEGREES + COMPONENT_EPS_DEGREES) {
            return Result.ANGLE;
        }
        return angle(r) ? Result.ADMITTED : Result.ANGLE;
    }

    public static Result line(double[] r, double px, double py, double pz,
            double cx, double cy, double cz) {
        if (!proper(r) || !finite(px) || !finite(py) || !finite(pz)
                || !finite(cx) || !finite(cy) || !finite(cz)) return Result.INVALID;
        double pn = Math.hypot(Math.hypot(px, py), pz);
        double cn = Math.hypot(Math.hypot(cx, cy), cz);
        // Vectors of length 1e-9 or less cannot be normalized and count as invalid.
        if (!finite(pn) || !finite(cn) || pn <= MIN_LINE || cn <= MIN_LINE) return Result.INVALID;
        px /= pn; py /= pn; pz /= pn; cx /= cn; cy /= cn; cz /= cn;
        // The rotated child direction must match the parent direction.
        double lx = r[0] * cx + r[1] * cy + r[2] * cz;
        double ly = r[3] * cx + r[4] * cy + r[5] * cz;
        double lz = r[6] * cx + r[7] * cy + r[8] * cz;
        // Both vectors are normalized first, so only their directions matter: under the identity,
        // (0,2,0) and (0,1,0) match.
        if (Math.abs(lx - px) > LINE_EPS || Math.abs(ly - py) > LINE_EPS
                || Math.abs(lz - pz) > LINE_EPS) return Result.LINE;
        return angle(r) ? Result.ADMITTED : Result.ANGLE;
    }

    private static boolean angle(double[] r) {
        double trace = r[0] + r[4] + r[8];
        // A rotation's trace is 1 + 2cos(theta), so the identity's trace of 3 gives 0 degrees and
        // a trace of 1 gives 90, which is rejected. The clamp keeps rounding from pushing acos
        // outside its domain and returning NaN.
        double cosine = (trace - 1.0) * 0.5;
        double degrees = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cosine))));
        return degrees <= MAX_DEGREES + TOTAL_EPS_DEGREES;
    }

    private static boolean finite(double v) { return !Double.isNaN(v) && !Double.isInfinite(v); }

    private static boolean proper(double[] r) {
        if (r == null || r.length != 9) return false;
        for (double value : r) if (!finite(value)) return false;
        for (int row = 0; row < 3; ++row) {
            int base = row * 3;
            double norm = r[base] * r[base] + r[base + 1] * r[base + 1]
                    + r[base + 2] * r[base + 2];
            if (Math.abs(norm - 1.0) > PROPER_EPS) return false;
            for (int other = 0; other < row; ++other) {
                int otherBase = other * 3;
                double dot = r[base] * r[otherBase] + r[base + 1] * r[otherBase + 1]
                        + r[base + 2] * r[otherBase + 2];
                if (Math.abs(dot) > PROPER_EPS) return false;
            }
        }
        // The determinant check rejects reflections, whose rows are orthonormal too but whose
        // determinant is -1.
        double det = r[0] * (r[4] * r[8] - r[5] * r[7])
                - r[1] * (r[3] * r[8] - r[5] * r[6])
                + r[2] * (r[3] * r[7] - r[4] * r[6]);
        return finite(det) && Math.abs(det - 1.0) <= PROPER_EPS;
    }

    private CouplerAngularAdmission() {}
}
