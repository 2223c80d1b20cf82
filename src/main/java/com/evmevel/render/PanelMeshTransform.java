/*
 * Works on packed quad arrays in which each vertex holds eight floats, with the position at
 * indices 0 to 2 and the normal at 5 to 7. box clips each quad to an axis-aligned box, or emits
 * only the parts outside it, by running clipPanel one plane at a time and re-emitting the pieces
 * as triangle fans through emitPolygon. transform moves, scales and rotates a copy of the data.
 * diagonalArms and withoutPlane keep or drop whole quads and return a compacted array. end builds
 * x-facing caps from where -Z facing quads cross a plane.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Filters, transforms and clips packed panel quads (8 floats per vertex, 4 vertices per quad). */
public final class PanelMeshTransform {
    private PanelMeshTransform() { }

    /**
     * bounds holds a minimum and maximum per axis in plane order: even planes keep points at or
     * above the bound and odd planes keep points at or below it. With subtract, the part beyond
     * each plane is emitted before clipping to it, so the outside is output as disjoint slices and
     * the inside is dropped; without subtract, only the inside is emitted.
     */
    public static <C> void box(PanelVertexEmitter.RawSink<C> sink, C context, float[] data, int begin, int end, double[] bounds, boolean subtract) {
        for (int p = begin; p < end; p += 32) {
            List<float[]> polygon = new ArrayList<>();
            for (int v = 0; v < 4; v++) polygon.add(Arrays.copyOfRange(data, p + v * 8, p + v * 8 + 8));
            for (int plane = 0; plane < 6 && !polygon.isEmpty(); plane++) {
                int axis = plane / 2;
                boolean above = (plane & 1) == 0;
                if (subtract) {
                    boolean outside = false;
                    for (float[] point : polygon) outside |= (point[axis] - bounds[plane]) * (above ? 1 : -1) < -1.0E-6;
                    if (outside) emitPolygon(sink, context, clipPanel(polygon, axis, bounds[plane], !above));
                }
                polygon = clipPanel(polygon, axis, bounds[plane], above);
            }
            if (!subtract) emitPolygon(sink, context, polygon);
        }
    }

    /**
     * Clips against one plane, keeping points on the plane. Each crossing adds a point
     * interpolated on all eight floats at t = prevSide / (prevSide - curSide); sides 2 and -6 give
     * t 0.25. A point lying on the plane can be added twice, and emitPolygon later drops the
     * zero-area triangle this makes.
     */
    private static List<float[]> clipPanel(List<float[]> polygon, int axis, double limit, boolean above) {
        List<float[]> clipped = new ArrayList<>();
        if (polygon.isEmpty()) return clipped;
        float[] prev = polygon.get(polygon.size() - 1);
        double prevSide = (prev[axis] - limit) * (above ? 1 : -1);
        for (float[] cur : polygon) {
            double curSide = (cur[axis] - limit) * (above ? 1 : -1);
            if ((prevSide >= 0) != (curSide >= 0)) {
                float[] v = new float[8];
                double t = prevSide / (prevSide - curSide);
                for (int i = 0; i < 8; i++) v[i] = (float) (prev[i] + t * (cur[i] - prev[i]));
                clipped.add(v);
            }
            if (curSide >= 0) clipped.add(cur);
            prev = cur;
            prevSide = curSide;
        }
        return clipped;
    }

    /**
     * Fans triangles from the first point and skips those whose cross product is near zero; each
     * triangle is sent as four vertices with the last repeated, so it fills one quad slot.
     */
    private static <C> void emitPolygon(PanelVertexEmitter.RawSink<C> sink, C context, List<float[]> polygon) {
        for (int i = 1; i + 1 < polygon.size(); i++) {
            float[] a = polygon.get(0), b = polygon.get(i), c = polygon.get(i + 1);
            double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
            double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
            if (Math.abs(uy * vz - uz * vy) + Math.abs(uz * vx - ux * vz) + Math.abs(ux * vy - uy * vx) < 1.0E-7) continue;
            emit(sink, context, a); emit(sink, context, b); emit(sink, context, c); emit(sink, context, c);
        }
    }

    private static <C> void emit(PanelVertexEmitter.RawSink<C> sink, C context, float[] v) {
        sink.vertex(context, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
    }

    /**
     * Scales X by the width and shifts it, shifts Z by the depth, renormalises the
     * normals and rotates everything in quarter turns about the block centre.
     */
    public static float[] transform(float[] data, int turns, double south, double east, double width) {
        // The clone is modified, so the input array is left unchanged.
        float[] output = data.clone();
        for (int i = 0; i < output.length; i += 8) {
            // x is scaled by width and then offset by east, z is offset by south, and y is
            // unchanged.
            output[i] = (float) (east + output[i] * width);
            output[i + 2] = (float) (output[i + 2] + south);
            // Dividing the normal's x by width keeps the normal perpendicular to the stretched
            // surface before it is renormalised; a near-zero normal is left as it is.
            output[i + 5] = (float) (output[i + 5] / width);
            double normal = Math.sqrt(output[i + 5] * output[i + 5] + output[i + 6] * output[i + 6] + output[i + 7] * output[i + 7]);
            if (normal > 1.0E-7) {
                for (int axis = 5; axis < 8; axis++) output[i + axis] = (float) (output[i + axis] / normal);
            }
            // Each quarter turn maps (x, z) to (16 - z, x) and turns the normal the same way;
            // turns & 3 keeps 0 to 3 turns, so -1 acts as 3. Example: (0, 0) becomes (16, 0) and
            // then (16, 16).
            for (int t = 0; t < (turns & 3); t++) {
                float x = output[i], z = output[i + 2];
                output[i] = 16.0f - z;
                output[i + 2] = x;
                float nx = output[i + 5], nz = output[i + 7];
                output[i + 5] = -nz;
                output[i + 7] = nx;
            }
        }
        return output;
    }

    /** Keeps only the quads that leave the diagonal wall band, i.e. the arms. */
    public static float[] diagonalArms(float[] data, int corner, boolean roofW, double fixedS, double fixedN) {
        // Kept quads are copied in order into a buffer the size of the input, which is then
        // trimmed to the count.
        float[] kept = new float[data.length];
        int count = 0;
        for (int p = 0; p < data.length; p += 32) {
            if (!diagonalArm(data, p, corner, roofW, fixedS, fixedN)) continue;
            System.arraycopy(data, p, kept, count, 32);
            count += 32;
        }
        return Arrays.copyOf(kept, count);
    }

    /**
     * A vertex is in the wall band when its z lies within 1e-4 of [near, near + 4], where near is
     * 16 times DiagonalWallGeometry.near at the vertex's height divided by 16; the quad counts as
     * an arm when any vertex falls outside the band.
     */
    public static boolean diagonalArm(float[] data, int p, int corner, boolean roofW, double fixedS, double fixedN) {
        boolean armQuad = true;
        for (int v = 0; v < 4; v++) {
            int i = p + v * 8;
            double safeT = data[i + 1] / 16.0;
            double near = 16.0 * DiagonalWallGeometry.near(corner, roofW, safeT, fixedS, fixedN);
            armQuad &= data[i + 2] >= near - 1.0E-4 && data[i + 2] <= near + 4 + 1.0E-4;
        }
        return !armQuad;
    }

    /** Drops the quads whose four vertices all lie on the given axis plane. */
    public static float[] withoutPlane(float[] data, int axis, float expected) {
        float[] kept = new float[data.length];
        int count = 0;
        for (int p = 0; p < data.length; p += 32) {
            boolean sameCap = true;
            for (int v = 0; v < 4; v++) sameCap &= Math.abs(data[p + v * 8 + axis] - expected) < 1.0E-5;
            if (sameCap) continue;
            System.arraycopy(data, p, kept, count, 32);
            count += 32;
        }
        // The input array itself is returned when no quad was dropped.
        return count == data.length ? data : Arrays.copyOf(kept, count);
    }

    /** Emits an end cap at x = flat spanning the heights where -Z facing quads cross that plane. */
    public static <C, M> void end(
            PanelTextureMesh.Sink<C, M> sink, C context, M sprite, float[] data, double flat,
            double begin, boolean maxFlat) {
        for (int p = 0; p < data.length; p += 32) {
            // Only quads facing -Z are projected.
            if (data[p + 7] > -0.5) continue;
            // Collects the heights where the quad's edges meet the plane x = flat, either at a
            // vertex within 1e-5 of it or at an interpolated crossing between vertices on opposite
            // sides; duplicate heights do no harm, since only the minimum and maximum are used.
            List<Double> y = new ArrayList<>();
            for (int v = 0; v < 4; v++) {
                int i = p + v * 8, j = p + ((v + 1) & 3) * 8;
                double ai = data[i] - flat, aj = data[j] - flat;
                if (Math.abs(ai) < 1.0E-5) y.add((double) data[i + 1]);
                if (ai * aj < 0) y.add(data[i + 1] + -ai / (aj - ai) * (data[j + 1] - data[i + 1]));
            }
            // Fewer than two heights, or a span of zero, means the quad does not cross the plane
            // over any height, so no cap is made.
            if (y.size() < 2) continue;
            double low = Collections.min(y), high = Collections.max(y);
            if (high - low < 1.0E-5) continue;
            // The cap spans low to high in y and begin to begin + 4 in z; maxFlat takes one z
            // order with normal +x, and otherwise the z order is reversed with normal -x.
            double[][] q = maxFlat
                    ? new double[][] { { flat, low, begin }, { flat, high, begin }, { flat, high, begin + 4 }, { flat, low, begin + 4 } }
                    : new double[][] { { flat, low, begin + 4 }, { flat, high, begin + 4 }, { flat, high, begin }, { flat, low, begin } };
            // u is 0 on the first two vertices and 4 on the other two, and v is 16 - y.
            for (int v = 0; v < 4; v++) sink.pixel(context, sprite, q[v][0], q[v][1], q[v][2],
                    v < 2 ? 0 : 4, 16 - q[v][1], maxFlat ? 1.0f : -1.0f, 0.0f, 0.0f);
        }
    }
}
