/*
 * Writes quads into a BufferBuilder in the element order of whatever format the buffer holds. quad
 * and rawQuad arrange the corners, apply the optional reversed winding and compute one normal per
 * quad. vertex then writes each corner field by field, white and at full light.
 */
package com.evmevel.client;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;

/** Writes world-surface quads (positions in sixteenths, as the captures take them) into a buffer. */
public final class WorldSurface {
    private WorldSurface() {
    }

    /**
     * Points are {x, y, z, u, v} with u, v in pixels of the sprite (fractions of 16 without one);
     * four points make a quad, more are fanned, reverse flips the winding. The normal is taken
     * from the points.
     */
    public static void quad(BufferBuilder buffer, TextureAtlasSprite sprite, boolean reverse, double[]... points) {
        // Fewer than three points cannot form a face, so nothing is written.
        if (points.length < 3) return;
        // Fans from point 0, two points per step. With 5 points: step 1 gives 0,1,2,3; step 3
        // gives 0,3,4,4, and the repeated last point makes a triangle as a quad. Three points give
        // 0,1,2,2.
        for (int i = 1; i + 1 < points.length; i += 2) {
            double[] a = points[0], b = points[i], c = points[i + 1], d = i + 2 < points.length ? points[i + 2] : points[i + 1];
            // Reversing keeps the first corner and walks the others backwards, which flips the
            // normal as well.
            double[][] quad = reverse ? new double[][] {a, d, c, b} : new double[][] {a, b, c, d};
            float[] n = normal(quad[0], quad[1], quad[2], quad[3]);
            for (double[] p : quad) {
                // Without a sprite, pixel positions are divided by 16 to become plain 0 to 1
                // coordinates.
                double u = sprite == null ? p[3] / 16.0 : sprite.func_94214_a(p[3]);
                double v = sprite == null ? p[4] / 16.0 : sprite.func_94207_b(p[4]);
                vertex(buffer, p[0], p[1], p[2], u, v, n[0], n[1], n[2]);
            }
        }
    }

    /** One quad with atlas uvs given per vertex; reverse flips the winding. */
    public static void rawQuad(BufferBuilder buffer, boolean reverse,
            double x0, double y0, double z0, double u0, double v0, double x1, double y1, double z1, double u1, double v1,
            double x2, double y2, double z2, double u2, double v2, double x3, double y3, double z3, double u3, double v3) {
        // Here uvs are taken as already in atlas space, so no sprite mapping is applied.
        double[] a = {x0, y0, z0, u0, v0}, b = {x1, y1, z1, u1, v1}, c = {x2, y2, z2, u2, v2}, d = {x3, y3, z3, u3, v3};
        double[][] quad = reverse ? new double[][] {a, d, c, b} : new double[][] {a, b, c, d};
        float[] n = normal(quad[0], quad[1], quad[2], quad[3]);
        for (double[] p : quad) vertex(buffer, p[0], p[1], p[2], p[3], p[4], n[0], n[1], n[2]);
    }

    /** One vertex in the element order of the buffer's format: white, full light where the format asks. */
    public static void vertex(BufferBuilder buffer, double x, double y, double z, double u, double v,
            float nx, float ny, float nz) {
        VertexFormat format = buffer.func_178973_g();
        // A buffer with no format gets position, texture and normal in a fixed order.
        if (format == null) {
            buffer.func_181662_b(x, y, z).func_187315_a(u, v).func_181663_c(nx, ny, nz).func_181675_d();
            return;
        }
        // Writing in the format's own order keeps each vertex aligned with its layout. Elements of
        // other kinds are skipped, because BufferBuilder fills them itself.
        for (VertexFormatElement element : format.func_177343_g()) {
            switch (element.func_177375_c()) {
                case POSITION: buffer.func_181662_b(x, y, z); break;
                case COLOR: buffer.func_181669_b(255, 255, 255, 255); break;
                case UV:
                    // UV index 0 is the texture coordinate; any other index is treated as the
                    // lightmap and set to full brightness, 240.
                    if (element.func_177369_e() == 0) buffer.func_187315_a(u, v);
                    else buffer.func_187314_a(240, 240);
                    break;
                case NORMAL: buffer.func_181663_c(nx, ny, nz); break;
                default: break;
            }
        }
        // The vertex ends only after every element has been written.
        buffer.func_181675_d();
    }

    /** Unit normal from the diagonals (c - a) x (d - b), following the winding; up when degenerate. */
    private static float[] normal(double[] a, double[] b, double[] c, double[] d) {
        double ax = c[0] - a[0], ay = c[1] - a[1], az = c[2] - a[2];
        double bx = d[0] - b[0], by = d[1] - b[1], bz = d[2] - b[2];
        // The cross product of the two diagonals works for a non-planar or fanned quad as well; a
        // repeated corner still leaves a valid diagonal.
        double x = ay * bz - az * by, y = az * bx - ax * bz, z = ax * by - ay * bx;
        double length = Math.sqrt(x * x + y * y + z * z);
        // Below 1e-9 the quad is taken as degenerate and given an upward normal.
        return length < 1.0E-9 ? new float[] {0, 1, 0} : new float[] {(float) (x / length), (float) (y / length), (float) (z / length)};
    }
}
