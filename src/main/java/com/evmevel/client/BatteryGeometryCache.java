/*
 * Builds unit-cube meshes for a battery shell, either a hexagonal or a square prism, along any
 * axis and in either direction, and keeps at most twelve of them under a byte budget. `mesh` looks
 * up or builds a mesh through `build`, which lays out side quads and cap fans via `append`,
 * `orient` and `portUV`. Callers replay a mesh quad by quad through `Sink`. The mesh slots and the
 * byte and build counters are shared state, and every method that touches them is synchronized.
 */
package com.evmevel.client;

import java.util.Arrays;

/** Normalized battery shell geometry, cached per shape, axis and direction. */
public final class BatteryGeometryCache {
    static final int X = 0;
    static final int Y = 1;
    static final int Z = 2;
    static final int CASING = 0;
    static final int CELLS = 1;
    static final int INPUT = 2;
    static final int OUTPUT = 3;
    /**
     * 64 KiB. A hexagonal mesh retains 3,296 bytes and a square one 2,240, so all twelve together
     * take 33,216 bytes and fit.
     */
    static final long MAX_CACHED_BYTES = 64L << 10;

    /**
     * Half the height of a regular hexagon with side 0.5, so HEX spans 0..1 in x and 0.5 ± 0.433
     * in the other coordinate.
     */
    private static final double H = Math.sqrt(3.0) / 4.0;
    private static final double[][] HEX = {
            {0.25, 0.5 - H}, {0.75, 0.5 - H}, {1, 0.5}, {0.75, 0.5 + H}, {0.25, 0.5 + H}, {0, 0.5}};
    private static final double[][] BLOCK = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    /**
     * One slot for each key 0..11 produced by `mesh`.
     */
    private final Mesh[] meshes = new Mesh[12];
    private long bytes;
    private long builds;

    public static final class Mesh {
        /**
         * Each vertex is 5 doubles (x, y, z, u, v) and each quad has 4 vertices, so quad q starts
         * at q * 20; normals hold 3 floats per quad and materials 1 int per quad.
         */
        private final double[] vertices;
        private final float[] normals;
        private final int[] materials;

        private Mesh(double[] vertices, float[] normals, int[] materials) {
            this.vertices = vertices;
            this.normals = normals;
            this.materials = materials;
        }

        int vertexCount() {
            return vertices.length / 5;
        }

        long retainedBytes() {
            return 128L + vertices.length * 8L + normals.length * 4L + materials.length * 4L;
        }

        public void emit(Sink sink) {
            for (int q = 0; q < materials.length; q++) {
                sink.beginQuad(materials[q], normals[q * 3], normals[q * 3 + 1], normals[q * 3 + 2]);
                for (int i = q * 20; i < q * 20 + 20; i += 5) {
                    sink.vertex(vertices[i], vertices[i + 1], vertices[i + 2], vertices[i + 3], vertices[i + 4]);
                }
            }
        }
    }

    public interface Sink {
        void beginQuad(int material, float nx, float ny, float nz);
        void vertex(double x, double y, double z, double u, double v);
    }

    public synchronized Mesh mesh(boolean block, int axis, boolean positive) {
        if (axis < X || axis > Z) {
            throw new IllegalArgumentException("battery axis");
        }
        // Worked example: a block shape (6) on Z (2 * 2) in the positive direction (1) gives key
        // 11.
        int key = (block ? 6 : 0) + axis * 2 + (positive ? 1 : 0);
        Mesh found = meshes[key];
        if (found != null) {
            return found;
        }
        found = build(block, axis, positive);
        builds++;
        long size = found.retainedBytes();
        // On overflow the whole cache is dropped rather than a single mesh. A mesh is stored only
        // if it fits by itself, and builds counts every build, stored or not.
        if (bytes + size > MAX_CACHED_BYTES) {
            Arrays.fill(meshes, null);
            bytes = 0L;
        }
        if (size <= MAX_CACHED_BYTES) {
            meshes[key] = found;
            bytes += size;
        }
        return found;
    }

    public synchronized void clear() {
        Arrays.fill(meshes, null);
        bytes = 0L;
    }

    synchronized long retainedBytes() {
        return bytes;
    }

    synchronized long builds() {
        return builds;
    }

    private static double[] orient(double[] p, int axis) {
        // The prism's length runs along local y. For X this is a cyclic permutation, which keeps
        // handedness; for Z it is a single swap, which mirrors, and `append` offsets that.
        return axis == X ? new double[]{p[1], p[2], p[0]} : axis == Z ? new double[]{p[0], p[2], p[1]} : p;
    }

    private static double[] portUV(double[] p, int axis, boolean positive) {
        double u = axis == Z && !positive ? 1.0 - p[0]
                : axis == X && positive ? 1.0 - p[2]
                : axis == X ? p[2] : p[0];
        // Chooses u and v from the oriented point and flips them per axis and direction, scaled to
        // 0..16; for example, Y positive with p = (0.25, 1, 0.067) gives (4, about 1.07).
        double v = axis == Y ? positive ? p[2] : 1.0 - p[2] : 1.0 - p[1];
        return new double[]{u * 16, v * 16};
    }

    private static void append(double[] vertices, float[] normals, int[] materials, int quad, int material,
                               float[] normal, double[][] points, int axis, boolean cap, boolean positive) {
        materials[quad] = material;
        System.arraycopy(normal, 0, normals, quad * 3, 3);
        double[][] uv = {{0, 0}, {0, 16}, {16, 16}, {16, 0}};
        for (int i = 0; i < 4; i++) {
            // Reversing the vertex order on Z undoes the mirroring from orient's swap, so the
            // winding stays outward.
            int j = axis == Z ? 3 - i : i;
            double[] p = orient(points[j], axis);
            double[] texture = cap ? portUV(p, axis, positive) : uv[j];
            int at = quad * 20 + i * 5;
            vertices[at] = p[0];
            vertices[at + 1] = p[1];
            vertices[at + 2] = p[2];
            vertices[at + 3] = texture[0];
            vertices[at + 4] = texture[1];
        }
    }

    private static Mesh build(boolean block, int axis, boolean positive) {
        double[][] outline = block ? BLOCK : HEX;
        int count = outline.length * 3;
        int quad = 0;
        double[] vertices = new double[count * 20];
        float[] normals = new float[count * 3];
        int[] materials = new int[count];
        for (int i = 0; i < outline.length; i++) {
            double[] a = outline[i];
            double[] c = outline[(i + 1) % outline.length];
            double length = Math.hypot(c[0] - a[0], c[1] - a[1]);
            // The outward edge normal (dy, 0, -dx) / length is taken in local space and then
            // oriented. Sides whose normal ends up within 0.99 of world up or down are CASING; on
            // the Y axis no side qualifies, so all of them are CELLS.
            double[] n = orient(new double[]{(c[1] - a[1]) / length, 0, (a[0] - c[0]) / length}, axis);
            float[] normal = {(float) n[0], (float) n[1], (float) n[2]};
            append(vertices, normals, materials, quad++, Math.abs(normal[1]) > 0.99 ? CASING : CELLS, normal,
                    new double[][]{{a[0], 1, a[1]}, {a[0], 0, a[1]}, {c[0], 0, c[1]}, {c[0], 1, c[1]}}, axis, false, false);
        }
        for (int end = 0; end < 2; end++) {
            double[] n = orient(new double[]{0, end == 0 ? -1 : 1, 0}, axis);
            float[] normal = {(float) n[0], (float) n[1], (float) n[2]};
            // The cap at y = 1 is INPUT for positive and OUTPUT otherwise, and the cap at y = 0 is
            // the reverse.
            int material = positive == (end == 1) ? INPUT : OUTPUT;
            for (int i = 0; i < outline.length; i++) {
                // Each cap is a fan of quads whose first and last vertex are both the centre. The
                // edge order is swapped between the two ends so that both caps face outward.
                double[] a = outline[end == 1 ? i : (i + 1) % outline.length];
                double[] c = outline[end == 1 ? (i + 1) % outline.length : i];
                append(vertices, normals, materials, quad++, material, normal,
                        new double[][]{{0.5, end, 0.5}, {a[0], end, a[1]},
                                {c[0], end, c[1]},
                                {0.5, end, 0.5}}, axis, true, end == 1);
            }
        }
        return new Mesh(vertices, normals, materials);
    }
}
