/*
 * Clips polygons against half-spaces. plane keeps inside points and inserts interpolated
 * crossings. polygon applies six such planes for a box. quadsKeepingContactCaps widens the box
 * slightly and repacks the result into groups of four points.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Convex polygon clipping for diagonal meshes. Points carry x, y, z first and any further values
 * (such as u and v), which are interpolated along cut edges.
 */
public final class DiagonalMeshClip {
    private static final double EPSILON = 1.0E-9;

    private DiagonalMeshClip() {
    }

    /** The part of the polygon where a*x + b*y + c*z <= d. */
    public static List<double[]> plane(List<double[]> polygon, double a, double b, double c, double d) {
        List<double[]> out = new ArrayList<>();
        int n = polygon.size();
        for (int i = 0; i < n; i++) {
            double[] p = polygon.get(i), q = polygon.get((i + 1) % n);
            double dp = a * p[0] + b * p[1] + c * p[2] - d, dq = a * q[0] + b * q[1] + c * q[2] - d;
            // Points exactly on the plane are kept, and a crossing is added only for a strict sign
            // change, so an on-plane vertex is never duplicated.
            if (dp <= 0) out.add(p);
            if (dp < 0 && dq > 0 || dp > 0 && dq < 0) {
                // t is the fraction from p to q where the signed distance reaches zero; dp = -1
                // and dq = 3 give t = 0.25.
                double t = dp / (dp - dq);
                // Extra values present on only one of the two points are dropped from the new
                // point.
                double[] r = new double[Math.min(p.length, q.length)];
                for (int k = 0; k < r.length; k++) r[k] = p[k] + (q[k] - p[k]) * t;
                out.add(r);
            }
        }
        return out;
    }

    /** The polygon clipped to the box {x0, y0, z0, x1, y1, z1}. */
    public static List<double[]> polygon(double[] box, double[][] polygon) {
        List<double[]> result = new ArrayList<>(Arrays.asList(polygon));
        // The loop stops early once the polygon has been clipped away.
        for (int axis = 0; axis < 3 && !result.isEmpty(); axis++) {
            double[] n = new double[3];
            n[axis] = 1;
            result = plane(result, n[0], n[1], n[2], box[axis + 3]);
            // The negated normal turns x >= x0 into -x <= -x0, the same test as the upper bound.
            result = plane(result, -n[0], -n[1], -n[2], -box[axis]);
        }
        return result;
    }

    /**
     * The quad clipped to the box (none clips nothing), returned as quads: four points each, a
     * pentagon or more as a fan closed with a repeated point. Faces lying on the box's boundary,
     * the contact caps, are kept, since the clip includes its boundary with a small tolerance.
     */
    public static List<double[]> quadsKeepingContactCaps(double[] clip, double[][] quad) {
        List<double[]> shape = clip == null ? Arrays.asList(quad)
                : polygon(new double[] {clip[0] - EPSILON, clip[1] - EPSILON, clip[2] - EPSILON,
                        clip[3] + EPSILON, clip[4] + EPSILON, clip[5] + EPSILON}, quad);
        List<double[]> out = new ArrayList<>();
        // Fewer than three points means nothing is left to draw.
        if (shape.size() < 3) return out;
        // Fan groups: a hexagon 0..5 gives (0,1,2,3) and (0,3,4,5), a pentagon gives (0,1,2,3) and
        // (0,3,4,4), and a triangle gives (0,1,2,2).
        for (int i = 1; i + 1 < shape.size(); i += 2) {
            out.add(shape.get(0));
            out.add(shape.get(i));
            out.add(shape.get(i + 1));
            out.add(i + 2 < shape.size() ? shape.get(i + 2) : shape.get(i + 1));
        }
        return out;
    }
}
