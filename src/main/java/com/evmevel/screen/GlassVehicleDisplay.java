/*
 * Supplies display faces in block-local coordinates on a 0–16 grid, tests line segments against
 * them to get pixel coordinates, and filters instrument ids. Each face is six numbers read by hit:
 * face[0] and face[1] are the two x extents, and (face[4], face[5]) and (face[2], face[3]) are the
 * y and z of the start and end of the v axis. Each factory returns two faces, and hit maps a
 * crossing into a HEIGHT-by-HEIGHT pixel square.
 */
package com.evmevel.screen;

/** Flat-glass display faces and ray hits. */
public final class GlassVehicleDisplay {
    public static final String TAG = "GlassVehicleDisplay";
    // 0 means no instrument is shown.
    public static final int NONE = 0;
    public static final int HEIGHT = 128;
    public static final double LIFT = 0.06;

    private GlassVehicleDisplay() {
    }

    /** A horizontal face, inset by one unit when framed. */
    public static double[][] flatFaces(boolean framedMainHull) {
        // Both slots hold the same array. With edge 1 the face spans x and y from 15 to 1 at z
        // 6.94, so a ray through (8, 8) hits at pixel (64, 64).
        double edge = framedMainHull ? 1.0 : 0.0;
        double z = 6.94;
        double[] face = {edge, 16.0 - edge, edge, z, 16.0 - edge, z};
        return new double[][] {face, face};
    }

    /** An upward/downward flat face tilted along local X. */
    public static double[][] diagonalFaces(boolean descending, double slantLength, boolean framedMainHull) {
        // Depth moves linearly with y, from highTop at y 16 to highBottom at y 0, shifted by -2 -
        // LIFT; the downward face mirrors depth as 14 minus those values. For example, not
        // descending with slantLength 16, the upward face runs from z 13.94 at y 16 to -2.06 at y
        // 0.
        double highBottom = descending ? slantLength : 0.0;
        double highTop = descending ? 0.0 : slantLength;
        double edge = framedMainHull ? 1.0 : 0.0;
        double[] upward = {edge, 16.0 - edge, 0.0, highBottom - 2.0 - LIFT, 16.0, highTop - 2.0 - LIFT};
        double[] downward = {edge, 16.0 - edge, 0.0, (14.0 - highBottom) - LIFT, 16.0, (14.0 - highTop) - LIFT};
        return new double[][] {upward, downward};
    }

    /** A flat face on one of the half-height slant surfaces. */
    public static double[][] wideHalfFaces(boolean descending, boolean framedMainHull) {
        double edge = framedMainHull ? 1.0 : 0.0;
        // Here y changes with z, and the two faces sit 2.06 units to either side of a line from y
        // bottom to y top. When ascending, the first face goes from y 2.06 at z 0 to y 10.06 at z
        // 16.
        double localZ = 2.0 + LIFT;
        double bottom = descending ? 8.0 : 0.0;
        double top = descending ? 16.0 : 8.0;
        double sign = descending ? -1.0 : 1.0;
        double[] first = {edge, 16.0 - edge, bottom + sign * localZ, descending ? 16.0 : 0.0, top + sign * localZ,
                descending ? 0.0 : 16.0};
        double[] second = {edge, 16.0 - edge, bottom - sign * localZ, descending ? 0.0 : 16.0, top - sign * localZ,
                descending ? 16.0 : 0.0};
        return new double[][] {first, second};
    }

    /** Casts the segment from {@code from} to {@code to} against a face; returns pixel u, v and the ray parameter. */
    public static double[] hit(double[] face, double[] from, double[] to) {
        // u runs along x from face[1] to face[0], and v keeps x fixed. Because of that, u and v
        // are perpendicular, and projecting the crossing point on each gives exact plane
        // coordinates.
        double[] origin = {face[1], face[4], face[5]};
        double[] useful = {face[0], face[4], face[5]};
        double[] down = {face[1], face[2], face[3]};
        double[] u = sub(useful, origin), v = sub(down, origin);
        double[] normal = cross(u, v);
        double[] direction = sub(to, from);
        double denominator = dot(normal, direction);
        // Only segments moving along u × v are accepted. A segment parallel to the face, or one
        // crossing from the other side, returns null.
        if (denominator <= 0) return null;
        double t = dot(normal, sub(origin, from)) / denominator;
        // A t outside 0..1 means the plane is crossed beyond the ends of the segment.
        if (t < 0 || t > 1) return null;
        double[] point = {from[0] + direction[0] * t, from[1] + direction[1] * t, from[2] + direction[2] * t};
        double[] edge = sub(point, origin);
        double s = dot(edge, u) / dot(u, u);
        double tv = dot(edge, v) / dot(v, v);
        if (s < 0 || s > 1 || tv < 0 || tv > 1) return null;
        // s and tv in 0..1 scale to pixels 0..128. t, the fraction of the segment travelled, is
        // returned as the third element.
        return new double[] {s * HEIGHT, tv * HEIGHT, t};
    }

    /** Rotates a point 180° about the vertical axis of the block. */
    public static double[] turned(double[] point) {
        return new double[] {16.0 - point[0], point[1], 16.0 - point[2]};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * Keeps raw when VehicleInstrument.includes accepts it or when it equals -5, and otherwise
     * returns NONE; shown is true exactly when this result differs from NONE.
     */
    public static int clamp(int raw) {
        return VehicleInstrument.includes(raw) || raw == -5 ? raw : NONE;
    }

    public static boolean shown(int raw) {
        return clamp(raw) != NONE;
    }
}
