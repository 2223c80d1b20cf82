/*
 * Writes panel quads to vertex sinks with a normal computed from the quad's diagonals. raw sends
 * four corners to a RawSink, reordered 1, 4, 3, 2 with a negated normal when reversed. normal can
 * swap Y and Z and orients the quad by normalSign. It then clips the quad with
 * DiagonalMeshClip.quadsKeepingContactCaps and writes each result to a PixelSink with UVs clamped
 * to 0..16. Both methods drop quads whose diagonal cross product is near zero.
 */
package com.evmevel.render;

/**
 * Converts panel planes into consistently wound and UV-clipped quads.
 */
public final class PanelVertexEmitter
{
    public interface RawSink<C>
    {
        void vertex(C context, double x, double y, double z, double u, double v, float nx, float ny, float nz);
    }

    public interface PixelSink<C, M>
    {
        void vertex(C context, M material, double x, double y, double z, double u, double v, float nx, float ny, float nz);
    }

    private PanelVertexEmitter() { }

    /**
     * Emits one already-cropped face. Reversal changes winding while keeping
     * the first corner first.
     */
    public static <C> void raw(RawSink<C> sink, C context, boolean reverse, double x1, double y1, double z1, double u1, double v1, double x2, double y2, double z2, double u2, double v2, double x3, double y3, double z3, double u3, double v3, double x4, double y4, double z4, double u4, double v4)
    {
        // The normal is (p3 - p1) × (p4 - p2). For the square (0,0,0), (1,0,0), (1,1,0), (0,1,0)
        // that is (1,1,0) × (-1,1,0) = (0,0,2), which normalises to (0,0,1).
        double u1x = x3 - x1, u1y = y3 - y1, u1z = z3 - z1;
        double u2x = x4 - x2, u2y = y4 - y2, u2z = z4 - z2;
        double nx = u1y * u2z - u1z * u2y, ny = u1z * u2x - u1x * u2z, nz = u1x * u2y - u1y * u2x;
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz); if (len < 1.0E-10) return;

        float sign = reverse ? -1 : 1, fx = (float) (sign * nx / len), fy = (float) (sign * ny / len), fz = (float) (sign * nz / len);
        sink.vertex(context, x1, y1, z1, u1, v1, fx, fy, fz);
        // Reversal keeps corner 1 first and walks the rest backwards, matching the negated normal.
        if (reverse) { sink.vertex(context, x4, y4, z4, u4, v4, fx, fy, fz); sink.vertex(context, x3, y3, z3, u3, v3, fx, fy, fz); sink.vertex(context, x2, y2, z2, u2, v2, fx, fy, fz); }
        else { sink.vertex(context, x2, y2, z2, u2, v2, fx, fy, fz); sink.vertex(context, x3, y3, z3, u3, v3, fx, fy, fz); sink.vertex(context, x4, y4, z4, u4, v4, fx, fy, fz); }
    }

    /**
     * Emits a panel quad clipped by the given bounds, with UVs clamped to the
     * 0..16 pixel range. A non-NaN offset swaps Y and Z, shifts the new Y by
     * that offset and flips the normal.
     */
    public static <C, M> void normal(PixelSink<C, M> sink, C context, M material, int normalSign, double y, double[] clip, double[] p1, double[] p2, double[] p3, double[] p4)
    {
        // The swap changes the caller's arrays in place, so each point becomes (x, z + y, old y);
        // for example, (1,2,3) with y 0.5 becomes (1,3.5,2). Swapping two axes mirrors the quad,
        // which is why normalSign is negated.
        if (!Double.isNaN(y)) { for (double[] p : new double[][] {p1, p2, p3, p4}) { double old = p[1]; p[1] = p[2] + y; p[2] = old; } normalSign = -normalSign; }
        double u1x = p3[0] - p1[0], u1y = p3[1] - p1[1], u1z = p3[2] - p1[2];
        double u2x = p4[0] - p2[0], u2y = p4[1] - p2[1], u2z = p4[2] - p2[2];
        double nx = normalSign * (u1y * u2z - u1z * u2y), ny = normalSign * (u1z * u2x - u1x * u2z), nz = normalSign * (u1x * u2y - u1y * u2x);
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A normalSign of 0 or a degenerate quad gives a near-zero length, and nothing is emitted.
        if (len < 1.0E-7) return;

        float fx = (float) (nx / len), fy = (float) (ny / len), fz = (float) (nz / len);
        // A negative sign passes the corners as 1, 4, 3, 2 so the winding agrees with the flipped
        // normal.
        for (double[] v : DiagonalMeshClip.quadsKeepingContactCaps(clip, normalSign < 0 ? new double[][] {p1, p4, p3, p2} : new double[][] {p1, p2, p3, p4}))
            sink.vertex(context, material, v[0], v[1], v[2], Math.max(0, Math.min(16, v[3])), Math.max(0, Math.min(16, v[4])), fx, fy, fz);
    }
}
