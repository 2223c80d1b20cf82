/*
 * Holds a quad mesh as one packed float array and derives new meshes from it. Capture records what
 * helper code writes through the BufferBuilder calls, and finish freezes it into an instance. Each
 * transform either returns a new instance or, when nothing changed, this same one. The draw
 * methods replay the floats into a real buffer in that buffer's vertex format, adding colour and
 * light. Tread splits used by drawSection are kept in a static, synchronized, size-bounded cache
 * keyed on mesh identity.
 */
package com.evmevel.client;

import com.evmevel.render.CornerGlassGeometry;
import com.evmevel.render.DoorPanelSplit;
import com.evmevel.render.PanelMeshTransform;
import com.evmevel.render.PanelOutlineFrame;
import com.evmevel.render.PanelTextureMapping;
import com.evmevel.render.PanelTextureMesh;
import com.evmevel.segmented.SegmentedPanelTransform;
import com.evmevel.segmented.SegmentedTreads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.math.BlockPos;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;

/**
 * Immutable surface geometry captured once and drawn many times. Vertices are kept packed, eight
 * floats each (x, y, z in sixteenths of a block, u, v, normal), four to a quad, the layout the
 * shared render helpers (PanelMeshTransform) work on.
 */
public final class StaticSurfaceMesh {
    /**
     * Shared zero-length array for every mesh that holds no whole quad.
     */
    private static final float[] EMPTY = new float[0];
    /**
     * Never changed after construction; vertexArray hands out a copy. Meshes built by finish
     * always hold a multiple of 32 floats.
     */
    private final float[] data;

    private StaticSurfaceMesh(float[] data) {
        this.data = data;
    }

    /** A recorder that takes vertices as a buffer would (position, uv, normal, end). */
    public static Capture capture() {
        return new Capture();
    }

    /** A recorder that shares nothing with any other, for meshes built while another capture is open. */
    public static Capture independentCapture() {
        return new Capture();
    }

    /**
     * Records the vertices written to it instead of filling a byte buffer; colour and light are
     * dropped, since the mesh is drawn with its own.
     */
    public static final class Capture extends BufferBuilder {
        /**
         * Starts at 256 floats (32 vertices, 8 quads) and doubles when full.
         */
        private float[] vertices = new float[256];
        private int size;
        /**
         * The vertex being assembled. Slots not set since the last end carry over, so a vertex
         * recorded without a normal call reuses the previous normal.
         */
        private final float[] current = new float[8];

        Capture() {
            super(1);
            // Until a normal is given, the normal is (0, 0, 1), i.e. facing +Z.
            current[7] = 1.0f;
        }

        /**
         * The mode and format calls are ignored, so no format is ever set on the recorder.
         */
        @Override public void func_181668_a(int mode, VertexFormat format) { }
        @Override public void func_178977_d() { }

        @Override
        public BufferBuilder func_181662_b(double x, double y, double z) {
            current[0] = (float) x; current[1] = (float) y; current[2] = (float) z;
            return this;
        }

        @Override
        public BufferBuilder func_187315_a(double u, double v) {
            current[3] = (float) u; current[4] = (float) v;
            return this;
        }

        @Override
        public BufferBuilder func_181663_c(float x, float y, float z) {
            current[5] = x; current[6] = y; current[7] = z;
            return this;
        }

        /**
         * Colour and lightmap calls are accepted and discarded; they still return this so chained
         * calls keep working.
         */
        @Override public BufferBuilder func_181666_a(float red, float green, float blue, float alpha) { return this; }
        @Override public BufferBuilder func_181669_b(int red, int green, int blue, int alpha) { return this; }
        @Override public BufferBuilder func_187314_a(int sky, int block) { return this; }

        @Override
        public void func_181675_d() {
            // A single doubling always suffices: the array starts as a multiple of 8 and grows by
            // exactly 8 per vertex.
            if (size + 8 > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
            System.arraycopy(current, 0, vertices, size, 8);
            size += 8;
        }

        /** The mesh of the whole quads recorded so far. */
        public StaticSurfaceMesh finish() {
            // Drops a trailing partial quad; e.g. 11 vertices (88 floats) give 88 / 32 * 32 = 64
            // floats, two quads.
            int whole = size / 32 * 32;
            return new StaticSurfaceMesh(whole == 0 ? EMPTY : Arrays.copyOf(vertices, whole));
        }
    }

    public int vertexCount() {
        // Counts vertices, not quads; four vertices make one quad.
        return data.length / 8;
    }

    /** A copy of the packed vertices. */
    public float[] vertexArray() {
        // Cloned so callers cannot change a mesh that others, such as the tread cache, rely on.
        return data.clone();
    }

    public boolean sameGeometry(StaticSurfaceMesh other) {
        // Arrays.equals on floats compares bit patterns, so -0.0 and 0.0 differ and NaN matches
        // NaN; equal geometry means exactly the same floats.
        return other != null && Arrays.equals(data, other.data);
    }

    public int geometryHash() {
        // Consistent with sameGeometry, so the two can key a hash-based lookup together.
        return Arrays.hashCode(data);
    }

    /** Bytes this mesh keeps alive: the packed floats and the array and object headers. */
    public long cacheRetainedBytes() {
        // Example: one quad is 32 floats, 32 + 128 = 160 bytes.
        return 32L + 4L * data.length;
    }

    private StaticSurfaceMesh with(float[] next) {
        // Keeps identity when the helper returned the very same array; this matters because the
        // tread cache keys on the instance.
        return next == data ? this : new StaticSurfaceMesh(next);
    }

    /** Without the quads lying wholly on the plane axis = value. */
    public StaticSurfaceMesh withoutPlane(int axis, float value) {
        return with(PanelMeshTransform.withoutPlane(data, axis, value));
    }

    /** Scaled along x by width, shifted, and turned in quarter turns about the block centre. */
    public StaticSurfaceMesh panelTransform(int turns, double south, double east, double width) {
        return with(PanelMeshTransform.transform(data, turns, south, east, width));
    }

    /**
     * The end cap at x = flat over this (already transformed) mesh's -Z faces, 4 deep from begin,
     * facing +X when maxFlat, drawn in the cap sprite (PanelMeshTransform.end).
     */
    public StaticSurfaceMesh panelEnd(double flat, double begin, TextureAtlasSprite cap, boolean maxFlat) {
        // The cap is written by the shared helper through SINK into a fresh recorder, so only the
        // cap quads end up in the result, not this mesh.
        Capture out = independentCapture();
        PanelMeshTransform.end(SINK, out, cap, data, flat, begin, maxFlat);
        return out.finish();
    }

    /** Mirrored in x about sum / 2; the winding is reversed so faces keep facing out. */
    public StaticSurfaceMesh mirrorX(double sum) {
        float[] out = new float[data.length];
        // Steps whole quads of four vertices.
        for (int q = 0; q < data.length; q += 32) {
            for (int v = 0; v < 4; v++) {
                // Slot (4 - v) & 3 maps vertices 0, 1, 2, 3 to 0, 3, 2, 1, which reverses the
                // winding and keeps the first vertex in place.
                int from = q + v * 8, to = q + ((4 - v) & 3) * 8;
                System.arraycopy(data, from, out, to, 8);
                // x becomes sum - x, e.g. sum 16 maps x 3 to 13. Only the x normal flips, because
                // y and z are unchanged by the mirror.
                out[to] = (float) (sum - data[from]);
                out[to + 5] = -data[from + 5];
            }
        }
        return new StaticSurfaceMesh(out);
    }

    /** Clipped to the box (or with the box cut out when subtract), as PanelMeshTransform.box does. */
    public StaticSurfaceMesh box(double x0, double y0, double z0, double x1, double y1, double z1, boolean subtract) {
        Capture out = independentCapture();
        // The lambda writes each clipped vertex straight back into the recorder. The helper takes
        // the box as x0, x1, y0, y1, z0, z1, unlike this method's parameter order.
        PanelMeshTransform.box((sink, x, y, z, u, v, nx, ny, nz) -> sink.func_181662_b(x, y, z).func_187315_a(u, v)
                .func_181663_c(nx, ny, nz).func_181675_d(), out, data, 0, data.length,
                new double[] {x0, x1, y0, y1, z0, z1}, subtract);
        return out.finish();
    }

    /** Whether every vertex lies within the box, bounds included. */
    public boolean inside(double x0, double y0, double z0, double x1, double y1, double z1) {
        // Tests only positions; an empty mesh counts as inside.
        for (int i = 0; i < data.length; i += 8) {
            if (data[i] < x0 || data[i] > x1 || data[i + 1] < y0 || data[i + 1] > y1
                    || data[i + 2] < z0 || data[i + 2] > z1) return false;
        }
        return true;
    }

    /**
     * Whether some quad lies on the plane axis = value (within 0.02) and faces the side given by
     * the sign of normal.
     */
    public boolean hasPlaneFace(int axis, double value, double normal) {
        for (int q = 0; q < data.length; q += 32) {
            // Only the first vertex's normal is checked: its component on axis times normal must
            // exceed 0.5, so a tilted quad leaning less than that is rejected.
            boolean on = data[q + 5 + axis] * normal > 0.5;
            // All four vertices must be within 0.02 of value; e.g. axis 2, value 16 and normal 1
            // match a quad with nz = 1 and every z between 15.98 and 16.02.
            for (int v = 0; v < 4 && on; v++) on = Math.abs(data[q + v * 8 + axis] - value) <= 0.02 + 1.0E-6;
            if (on) return true;
        }
        return false;
    }

    /** Whether each quad samples within one of the sprites only. */
    public boolean samplesOnly(TextureAtlasSprite... sprites) {
        // Each quad must fit wholly in at least one sprite's uv rectangle, with 1e-5 slack;
        // different quads may use different sprites. An empty mesh returns true; a non-empty mesh
        // with no sprites returns false.
        for (int q = 0; q < data.length; q += 32) {
            boolean any = false;
            for (TextureAtlasSprite sprite : sprites) {
                boolean inside = true;
                for (int v = 0; v < 4 && inside; v++) {
                    float u = data[q + v * 8 + 3], w = data[q + v * 8 + 4];
                    inside = u >= sprite.func_94209_e() - 1.0E-5f && u <= sprite.func_94212_f() + 1.0E-5f
                            && w >= sprite.func_94206_g() - 1.0E-5f && w <= sprite.func_94210_h() + 1.0E-5f;
                }
                any |= inside;
            }
            if (!any) return false;
        }
        return true;
    }

    /** Draws in place, white and opaque, with the given sky and block light. */
    public void draw(BufferBuilder buffer, int sky, int block) {
        drawColored(buffer, sky, block, 1f, 1f, 1f, 1f);
    }

    public void drawColored(BufferBuilder buffer, int sky, int block, float red, float green, float blue, float alpha) {
        // Colour channels are clamped to 0..255 by channel, so values outside 0..1 saturate.
        // Positions are written as stored, in sixteenths.
        int[] color = color(red, green, blue, alpha);
        for (int i = 0; i < data.length; i += 8) {
            emit(buffer, data[i], data[i + 1], data[i + 2], data[i + 3], data[i + 4],
                    data[i + 5], data[i + 6], data[i + 7], color, sky, block);
        }
    }

    /**
     * Draws with the uvs moved from the source sprite, the mesh was built with, to the frame
     * rectangle uv = {u0, v0, u1, v1}.
     */
    public void drawColoredMapped(BufferBuilder buffer, int sky, int block, float alpha, TextureAtlasSprite source, double[] uv) {
        int[] color = color(1f, 1f, 1f, alpha);
        // The fraction is taken inside the source sprite and then placed in the frame rectangle.
        // Example: source u 0.25..0.5, vertex u 0.375, fu 0.5, so u becomes the middle of
        // uv[0]..uv[2]. A zero-size sprite maps everything to the rectangle's first corner.
        double width = source.func_94212_f() - source.func_94209_e(), height = source.func_94210_h() - source.func_94206_g();
        for (int i = 0; i < data.length; i += 8) {
            double fu = width == 0 ? 0 : (data[i + 3] - source.func_94209_e()) / width;
            double fv = height == 0 ? 0 : (data[i + 4] - source.func_94206_g()) / height;
            emit(buffer, data[i], data[i + 1], data[i + 2], uv[0] + fu * (uv[2] - uv[0]), uv[1] + fv * (uv[3] - uv[1]),
                    data[i + 5], data[i + 6], data[i + 7], color, sky, block);
        }
    }

    /** Draws at a block position, turned by quarter turns, with packed light (sky << 16 | block). */
    public void drawPlaced(BufferBuilder buffer, double x, double y, double z, int turns, int light) {
        drawPlacedColored(buffer, x, y, z, turns, light, 1f);
    }

    /**
     * Positions become blocks (sixteenths divided by 16) added to x, y, z. Each turn maps local
     * (x, z) to (z, 1 - x); three turns map it to (1 - z, x).
     */
    public void drawPlacedColored(BufferBuilder buffer, double x, double y, double z, int turns, int light, float alpha) {
        int[] color = color(1f, 1f, 1f, alpha);
        // Positions are converted to blocks and turned here; the stored mesh itself is not
        // changed.
        for (int i = 0; i < data.length; i += 8) {
            double px = data[i] / 16.0, pz = data[i + 2] / 16.0;
            float nx = data[i + 5], nz = data[i + 7];
            // turns & 3 wraps the count, so -1 acts as 3 turns and 5 as 1.
            for (int t = 0; t < (turns & 3); t++) {
                double next = pz;
                // One turn maps (0.25, 0) to (0, 0.75). The normal turns the same way, (nx, nz) to
                // (nz, -nx), so it stays perpendicular to the face.
                pz = 1.0 - px;
                px = next;
                float n = nz;
                nz = -nx;
                nx = n;
            }
            emit(buffer, x + px, y + data[i + 1] / 16.0, z + pz, data[i + 3], data[i + 4],
                    nx, data[i + 6], nz, color, light >>> 16, light & 0xFFFF);
        }
    }

    // Tread splits (SegmentedTreads.split) of meshes drawn by drawSection, by mesh identity, axis
    // and strip width; bounded by their retained bytes as the port's NativeSegmentedMesh does.
    private static final long TREAD_BUDGET = 4L * 1024L * 1024L;
    /**
     * Access order (third argument true), so get moves an entry to the end and iteration starts
     * from the least recently used.
     */
    private static final Map<TreadKey, float[]> TREADS = new LinkedHashMap<TreadKey, float[]>(16, 0.75f, true);
    /**
     * Sum of treadWeight over the entries currently cached; guarded by the class lock like the
     * map.
     */
    private static long treadBytes;

    private static final class TreadKey {
        /**
         * The key holds the mesh strongly, so a cached mesh stays reachable until its entry is
         * evicted or cleared. Meshes with equal floats but different instances get separate
         * entries.
         */
        final StaticSurfaceMesh mesh; final int axis, pixels;
        TreadKey(StaticSurfaceMesh mesh, int axis, int pixels) { this.mesh = mesh; this.axis = axis; this.pixels = pixels; }
        @Override public int hashCode() { return System.identityHashCode(mesh) * 31 + axis * 17 + pixels; }
        @Override public boolean equals(Object o) {
            return o instanceof TreadKey && ((TreadKey) o).mesh == mesh && ((TreadKey) o).axis == axis && ((TreadKey) o).pixels == pixels;
        }
    }

    private static long treadWeight(TreadKey key, float[] split) {
        // 128 bytes fixed, plus the split's floats, plus the source mesh's floats, because the key
        // keeps that mesh alive.
        return 128L + 4L * split.length + 4L * key.mesh.data.length;
    }

    public static synchronized void clearTreads() {
        TREADS.clear();
        treadBytes = 0;
    }

    public static synchronized int treadBytes() {
        // Clamped because the running total is a long.
        return (int) Math.min(Integer.MAX_VALUE, treadBytes);
    }

    private static synchronized float[] treads(StaticSurfaceMesh mesh, int axis, int pixels) {
        TreadKey key = new TreadKey(mesh, axis, pixels);
        float[] split = TREADS.get(key);
        // A hit returns the cached array and, through the access-ordered get, marks it most
        // recently used.
        if (split != null) return split;
        split = SegmentedTreads.split(mesh.data, axis, pixels);
        TREADS.put(key, split);
        treadBytes += treadWeight(key, split);
        // The new entry is newest, so older entries go first. If it alone exceeds the budget it is
        // evicted as well, yet the split is still returned to this caller.
        Iterator<Map.Entry<TreadKey, float[]>> oldest = TREADS.entrySet().iterator();
        while (treadBytes > TREAD_BUDGET && oldest.hasNext()) {
            Map.Entry<TreadKey, float[]> e = oldest.next();
            treadBytes -= treadWeight(e.getKey(), e.getValue());
            oldest.remove();
        }
        return split;
    }

    /**
     * Draws a segmented panel section: pose is the section transform of SegmentedDoorGeometry.panel
     * (slots 0..5), and when slots 6..13 describe treads narrower than 16 pixels each tread strip
     * takes its own pose, as the port's NativeSegmentedMesh.emit does. light is sky << 16 | block.
     */
    public void drawSection(BufferBuilder buffer, double x, double y, double z, double[] pose, int rotation, int light, int alpha) {
        // Splitting is used only when the pose carries tread slots (at least 14) and the strip
        // width in pose[12] is under 16 pixels.
        boolean split = pose.length >= 14 && pose[12] < 16;
        // pose[11] below 2 selects axis 1, otherwise axis 0. The width is truncated to whole
        // pixels, so 7.9 caches under 7.
        float[] source = split ? treads(this, pose[11] < 2 ? 1 : 0, (int) pose[12]) : data;
        double[] strip = split ? new double[6] : null, world = new double[6];
        // alpha here is already a 0..255 integer and is clamped to that range.
        int[] color = {255, 255, 255, Math.max(0, Math.min(255, alpha))};
        for (int at = 0; at + 8 <= source.length; at += 8) {
            // At the first vertex of each quad the strip pose is recomputed for that quad's tread,
            // and it is reused for the other three vertices.
            if (split && at % 32 == 0) SegmentedPanelTransform.treadPose(source, at, pose, strip);
            SegmentedPanelTransform.vertex(source, at, split ? strip : pose, rotation, x, y, z, world);
            // The drawn normal is the transformed one from world[3..5], not the stored normal.
            emit(buffer, world[0], world[1], world[2], source[at + 3], source[at + 4],
                    (float) world[3], (float) world[4], (float) world[5], color, light >>> 16, light & 0xFFFF);
        }
    }

    /** Placed vertex records for ChunkQuads: 7 ints a vertex (x, y, z, colour, u, v, normal), opaque. */
    public int[] placedRecords(double x, double y, double z, int turns) {
        return placedRecords(x, y, z, turns, 1f);
    }

    /** As drawPlaced turns and places the mesh, in blocks relative to the block origin plus x, y, z. */
    public int[] placedRecords(double x, double y, double z, int turns, float alpha) {
        // 7 ints per vertex; any trailing partial vertex is left out.
        int[] out = new int[data.length / 8 * 7];
        // White with the alpha byte on top; e.g. alpha 0.5 rounds to 128, giving 0x80FFFFFF.
        int color = channel(alpha) << 24 | 0xFFFFFF;
        for (int i = 0, o = 0; i < data.length; i += 8, o += 7) {
            double[] p = turned(data, i, turns);
            out[o] = Float.floatToRawIntBits((float) (x + p[0]));
            out[o + 1] = Float.floatToRawIntBits((float) (y + data[i + 1] / 16.0));
            out[o + 2] = Float.floatToRawIntBits((float) (z + p[1]));
            out[o + 3] = color;
            out[o + 4] = Float.floatToRawIntBits(data[i + 3]);
            out[o + 5] = Float.floatToRawIntBits(data[i + 4]);
            // Normal components packed as signed bytes, x lowest, then y, then z, top byte zero;
            // e.g. nx = -1 gives -127, stored as 0x81.
            out[o + 6] = ((int) (p[2] * 127f) & 0xFF) | ((int) (data[i + 6] * 127f) & 0xFF) << 8 | ((int) (p[3] * 127f) & 0xFF) << 16;
        }
        return out;
    }

    /** Block-unit x, z and normal x, z of vertex i after the drawPlaced quarter turns. */
    private static double[] turned(float[] data, int i, int turns) {
        // Uses the same turn as drawPlacedColored, so placed records and drawn vertices match.
        double px = data[i] / 16.0, pz = data[i + 2] / 16.0, nx = data[i + 5], nz = data[i + 7];
        for (int t = 0; t < (turns & 3); t++) {
            double next = pz; pz = 1.0 - px; px = next;
            double n = nz; nz = -nx; nx = n;
        }
        return new double[] {px, pz, nx, nz};
    }

    /**
     * Sort planes of a placed pane: slots 0..2 count the quads whose turned normal leans on x, y, z;
     * slots 3 and 4 hold the least and greatest world coordinate (times 100000) along z when no
     * quad leans on x, else along x.
     */
    public long[] portholePlanes(int rotation, BlockPos pos) {
        long[] planes = new long[5];
        for (int q = 0; q + 32 <= data.length; q += 32) {
            // Only each quad's first vertex normal is counted, after turning.
            double[] n = turned(data, q, rotation);
            if (Math.abs(n[2]) > 1.0E-3) planes[0]++;
            // The y normal is read unturned, since quarter turns about the vertical axis leave it
            // unchanged.
            if (Math.abs(data[q + 6]) > 1.0E-3) planes[1]++;
            if (Math.abs(n[3]) > 1.0E-3) planes[2]++;
        }
        // With no quad leaning on x, the pane is taken to lie across x, so its depth is measured
        // along z.
        boolean alongZ = planes[0] == 0;
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < data.length; i += 8) {
            double[] p = turned(data, i, rotation);
            // World coordinate is the block position plus the turned block-unit offset.
            double c = alongZ ? pos.func_177952_p() + p[1] : pos.func_177958_n() + p[0];
            min = Math.min(min, c);
            max = Math.max(max, c);
        }
        // An empty mesh leaves slots 3 and 4 at zero.
        if (data.length > 0) {
            // Fixed point at 1e-5 blocks; e.g. 10.5 becomes 1050000.
            planes[3] = Math.round(min * 100000.0);
            planes[4] = Math.round(max * 100000.0);
        }
        return planes;
    }

    /** x becomes left + x * width, z becomes z * scale + depth (a 6..10 slab at scale 4, depth -24 fills 0..16). */
    public StaticSurfaceMesh portholeTransform(double left, double width, double depth, double scale) {
        // The identity parameters return this same instance, preserving identity for caches.
        if (left == 0 && width == 1 && depth == 0 && scale == 1) return this;
        float[] out = data.clone();
        for (int i = 0; i < out.length; i += 8) {
            out[i] = (float) (left + out[i] * width);
            out[i + 2] = (float) (out[i + 2] * scale + depth);
            // Dividing the normal by each axis scale and then renormalising keeps it perpendicular
            // to the stretched face; e.g. nz 1 at scale 4 becomes 0.25, then 1 again.
            out[i + 5] = (float) (out[i + 5] / width);
            out[i + 7] = (float) (out[i + 7] / scale);
            double length = Math.sqrt(out[i + 5] * out[i + 5] + out[i + 6] * out[i + 6] + out[i + 7] * out[i + 7]);
            if (length > 1.0E-7) for (int a = 5; a < 8; a++) out[i + a] = (float) (out[i + a] / length);
        }
        return new StaticSurfaceMesh(out);
    }

    /**
     * The mesh with uvs as 0..1 fractions of the square that centres the pane's outline, u across
     * the face and v down, so one image sits centred on the porthole.
     */
    public StaticSurfaceMesh centeredPorthole() {
        // An empty mesh returns this, as there is no outline to centre on.
        if (data.length == 0) return this;
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int i = 0; i < data.length; i += 8) for (int a = 0; a < 3; a++) {
            lo[a] = Math.min(lo[a], data[i + a]);
            hi[a] = Math.max(hi[a], data[i + a]);
        }
        float[] out = data.clone();
        for (int q = 0; q < out.length; q += 32) {
            // A quad whose normal leans more on x than z runs u along z (axis 2); otherwise u runs
            // along x.
            int across = Math.abs(data[q + 5]) > Math.abs(data[q + 7]) ? 2 : 0;
            // The larger of the width across and the height is used, so the image is square. The
            // 1e-6 floor avoids dividing by zero for a flat outline.
            double span = Math.max(1.0E-6, Math.max(hi[across] - lo[across], hi[1] - lo[1]));
            double cu = (lo[across] + hi[across]) / 2, cv = (lo[1] + hi[1]) / 2;
            for (int v = 0; v < 4; v++) {
                int i = q + v * 8;
                // Example: outline x 4..12, y 2..14 gives span 12 and centre 8, 8; a vertex at x
                // 4, y 14 gets u 0.5 - 4/12 ≈ 0.167 and v 0.5 - 6/12 = 0, so the top edge is v 0.
                out[i + 3] = (float) (0.5 + (data[i + across] - cu) / span);
                out[i + 4] = (float) (0.5 - (data[i + 1] - cv) / span);
            }
        }
        return new StaticSurfaceMesh(out);
    }

    /**
     * Mode 0 texture mapping, as the port does it: raw uvs (0..1 fractions of one cell) are flipped
     * as the layout says, stretched across its grid minus the borders and placed in the sprite;
     * meshes with atlas uvs keep them.
     */
    public StaticSurfaceMesh glassTexture(TextureAtlasSprite sprite, GlassSurfaceGroups.Layout layout, boolean raw,
            double borderX, double borderY) {
        // Meshes whose uvs are already in the atlas are returned unchanged.
        if (!raw) return this;
        float[] out = data.clone();
        double spanX = layout.columns - 2.0 * borderX, spanY = layout.rows - 2.0 * borderY;
        for (int i = 0; i < out.length; i += 8) {
            double u = layout.flipU ? 1 - out[i + 3] : out[i + 3], v = layout.flipV ? 1 - out[i + 4] : out[i + 4];
            // Scaled by 16 because the sprite's interpolation takes pixel coordinates 0..16 across
            // the sprite.
            out[i + 3] = sprite.func_94214_a(PanelTextureMapping.stretch(u, layout.column, borderX, spanX) * 16);
            // The row index is counted from the other end (rows - 1 - row) before stretching.
            out[i + 4] = sprite.func_94207_b(PanelTextureMapping.stretch(v, layout.rows - 1 - layout.row, borderY, spanY) * 16);
        }
        return new StaticSurfaceMesh(out);
    }

    /** Texture layout modes other than 0: PanelTextureMesh fits or tiles the image over the layout. */
    public StaticSurfaceMesh textureLayout(TextureAtlasSprite sprite, GlassSurfaceGroups.Layout layout, boolean raw,
            double borderX, double borderY, int mode) {
        Capture out = independentCapture();
        // Width over height of the sprite in pixels; a sprite with no height counts as square.
        double aspect = sprite.func_94216_b() <= 0 ? 1.0 : (double) sprite.func_94211_a() / sprite.func_94216_b();
        PanelTextureMesh.map(SINK, out, sprite, data, sprite.func_94209_e(), sprite.func_94212_f(),
                sprite.func_94206_g(), sprite.func_94210_h(), aspect, layout.column, layout.row, layout.columns,
                layout.rows, layout.flipU, layout.flipV, raw, borderX, borderY, mode);
        return out.finish();
    }

    /** Each quad projected through the corner geometry (in block units), its normal taken anew. */
    public StaticSurfaceMesh cornerGlass(CornerGlassGeometry geometry) {
        Capture out = independentCapture();
        for (int q = 0; q + 32 <= data.length; q += 32) {
            double[][] quad = new double[4][];
            for (int v = 0; v < 4; v++) {
                int i = q + v * 8;
                quad[v] = new double[] {data[i] / 16.0, data[i + 1] / 16.0, data[i + 2] / 16.0, data[i + 3], data[i + 4]};
            }
            List<double[]> projected = geometry.projectQuad(quad);
            for (int p = 0; p + 4 <= projected.size(); p += 4) {
                double[] a = projected.get(p), b = projected.get(p + 1), c = projected.get(p + 2);
                double ax = b[0] - a[0], ay = b[1] - a[1], az = b[2] - a[2], bx = c[0] - a[0], by = c[1] - a[1], bz = c[2] - a[2];
                // The normal is (b - a) x (c - a) from the first three projected points, following
                // the quad's winding.
                double nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
                double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A degenerate quad (cross length at most 1e-5) keeps the original quad's
                // first-vertex normal.
                if (length > 1.0E-5) { nx /= length; ny /= length; nz /= length; }
                else { nx = data[q + 5]; ny = data[q + 6]; nz = data[q + 7]; }
                for (int v = 0; v < 4; v++) {
                    double[] point = projected.get(p + v);
                    out.func_181662_b(point[0] * 16, point[1] * 16, point[2] * 16).func_187315_a(point[3], point[4])
                            .func_181663_c((float) nx, (float) ny, (float) nz).func_181675_d();
                }
            }
        }
        return out.finish();
    }

    /**
     * One mesh per panel of the split, as the port's NativeDoorXPanels.build: each quad clipped by
     * the panel's planes (hand 1 for the right door) and fanned into quads; with caps, front quads
     * on the 9/16 plane gain the cut faces.
     */
    public StaticSurfaceMesh[] splitPanels(DoorPanelSplit split, int hand, boolean caps) {
        // Every quad is clipped separately for each panel, so a quad spanning two panels
        // contributes a part to each.
        StaticSurfaceMesh[] result = new StaticSurfaceMesh[split.panelCount()];
        for (int panel = 0; panel < result.length; panel++) {
            Capture out = independentCapture();
            for (int q = 0; q + 32 <= data.length; q += 32) {
                List<float[]> polygon = new ArrayList<float[]>(4);
                for (int v = 0; v < 4; v++) {
                    int i = q + v * 8;
                    polygon.add(new float[] {data[i] / 16f, data[i + 1] / 16f, data[i + 2] / 16f, data[i + 3], data[i + 4],
                            data[i + 5], data[i + 6], data[i + 7]});
                }
                // The unclipped first vertex is kept so the cap test below uses the original
                // normal and depth, whatever the clip removed.
                float[] original = polygon.get(0);
                polygon = split.clip(polygon, hand, panel);
                // Fans the clipped polygon from its first point: n points give n - 2 triangles,
                // each recorded as a quad with its last vertex doubled. A pentagon gives three
                // quads; fewer than three points give none.
                for (int v = 1; v + 1 < polygon.size(); v++)
                    record(out, polygon.get(0), polygon.get(v), polygon.get(v + 1), polygon.get(v + 1));
                // Only front quads (normal z above 0.5) lying at z = 0.5625 blocks, i.e. 9/16, get
                // caps.
                if (caps && original[7] > .5F && Math.abs(original[2] - .5625F) < 1.0E-6) {
                    // A cap is asked for every polygon edge against every plane of the panel; a
                    // null answer adds nothing.
                    for (int v = 0; v < polygon.size(); v++) for (int plane = 0; plane < split.planeCount(panel); plane++) {
                        float[][] cap = split.cap(hand, panel, plane, polygon.get(v), polygon.get((v + 1) % polygon.size()));
                        if (cap != null) record(out, cap);
                    }
                }
            }
            result[panel] = out.finish();
        }
        return result;
    }

    private static void record(Capture out, float[]... points) {
        // Block units back to sixteenths, the mesh's own unit.
        for (float[] p : points)
            out.func_181662_b(p[0] * 16.0, p[1] * 16.0, p[2] * 16.0).func_187315_a(p[3], p[4]).func_181663_c(p[5], p[6], p[7]).func_181675_d();
    }

    // Outline rails and caps of PanelOutlineFrame, drawn in the sprites themselves.
    private static final PanelTextureMesh.Sink<BufferBuilder, TextureAtlasSprite> SINK =
            new PanelTextureMesh.Sink<BufferBuilder, TextureAtlasSprite>() {
                @Override
                public void pixel(BufferBuilder buffer, TextureAtlasSprite sprite, double x, double y, double z, double u,
                        double v, float nx, float ny, float nz) {
                    // pixel takes u, v in sprite pixels (0..16) and maps them into the sprite's
                    // atlas area.
                    buffer.func_181662_b(x, y, z).func_187315_a(sprite.func_94214_a(u), sprite.func_94207_b(v))
                            .func_181663_c(nx, ny, nz).func_181675_d();
                }

                @Override
                public void atlas(BufferBuilder buffer, TextureAtlasSprite sprite, double x, double y, double z, double u,
                        double v, float nx, float ny, float nz) {
                    // atlas passes u, v through unchanged, for coordinates already in the atlas.
                    buffer.func_181662_b(x, y, z).func_187315_a(u, v).func_181663_c(nx, ny, nz).func_181675_d();
                }
            };

    private static final PanelOutlineFrame.Textures<TextureAtlasSprite> FRAME = new PanelOutlineFrame.Textures<TextureAtlasSprite>() {
        // Edges are always drawn in the sprite passed in, and caps always in the material.
        @Override public TextureAtlasSprite edge(TextureAtlasSprite sprite, double[] start, double[] end) { return sprite; }

        @Override
        public boolean authored(TextureAtlasSprite sprite, TextureAtlasSprite cutRail) {
            // A sprite counts as authored when it is not the cut rail, or when its name contains
            // /frames/; String.valueOf keeps a null name from throwing.
            return sprite != cutRail || String.valueOf(sprite.func_94215_i()).contains("/frames/");
        }

        @Override public TextureAtlasSprite map(TextureAtlasSprite material, double[][] cap) { return material; }
        // Turns atlas uvs back into 0..16 sprite pixels, the inverse of what the pixel sink
        // applies.
        @Override public double unU(TextureAtlasSprite pane, float u) { return unAtlas(u, pane.func_94209_e(), pane.func_94212_f()); }
        @Override public double unV(TextureAtlasSprite pane, float v) { return unAtlas(v, pane.func_94206_g(), pane.func_94210_h()); }
    };

    private static double unAtlas(float value, float min, float max) {
        // Example: u 0.375 in 0.25..0.5 gives 8. A zero-width range gives 0 rather than dividing
        // by zero.
        return max == min ? 0 : (value - min) / (max - min) * 16;
    }

    /** The outline frame of the pane quads: rails in rail, caps in interior (back) and exterior (front). */
    public StaticSurfaceMesh outlineFrame(TextureAtlasSprite rail, TextureAtlasSprite pane, TextureAtlasSprite interior,
            TextureAtlasSprite exterior, boolean hideW, boolean hideE, boolean hideN, boolean hideS, boolean hideD,
            boolean hideU, int uAxis) {
        Capture out = independentCapture();
        // The final false selects the full outline with the hide flags and uAxis applied; the flat
        // variants below pass true.
        PanelOutlineFrame.emit(SINK, out, FRAME, data, rail, pane, interior, exterior, hideW, hideE, hideN, hideS,
                hideD, hideU, uAxis, false);
        return out.finish();
    }

    /** The frame of a flat pane drawn in the rail sprite alone. */
    public StaticSurfaceMesh outlineFlatFrame(TextureAtlasSprite rail) {
        Capture out = independentCapture();
        PanelOutlineFrame.emit(SINK, out, FRAME, data, rail, rail, null, null, false, false, false, false, false,
                false, 1, true);
        return out.finish();
    }

    /** Emits the flat-corner frame of this pane into the buffer, as the port's flatGlassCornerFrame. */
    public void emitFlatFrame(BufferBuilder buffer, TextureAtlasSprite rail, TextureAtlasSprite glass,
            TextureAtlasSprite interior, TextureAtlasSprite exterior) {
        // Unlike outlineFlatFrame, this writes straight into the caller's buffer rather than
        // building a mesh.
        PanelOutlineFrame.emit(SINK, buffer, FRAME, data, rail, glass, interior, exterior, false, false, false, false,
                false, false, 1, true);
    }

    private static int[] color(float red, float green, float blue, float alpha) {
        return new int[] {channel(red), channel(green), channel(blue), channel(alpha)};
    }

    private static int channel(float value) {
        // Rounds and clamps; e.g. 0.5 gives 128 and 1.2 gives 255.
        return Math.max(0, Math.min(255, Math.round(value * 255.0f)));
    }

    /** Writes one vertex in the element order of the buffer's format. */
    private static void emit(BufferBuilder buffer, double x, double y, double z, double u, double v,
            float nx, float ny, float nz, int[] color, int sky, int block) {
        VertexFormat format = buffer.func_178973_g();
        // A buffer with no format, such as a Capture whose format call is ignored, receives only
        // position, uv and normal.
        if (format == null) {
            buffer.func_181662_b(x, y, z).func_187315_a(u, v).func_181663_c(nx, ny, nz).func_181675_d();
            return;
        }
        // Elements are written in the format's own order, so one mesh can feed buffers of
        // different formats.
        for (VertexFormatElement element : format.func_177343_g()) {
            switch (element.func_177375_c()) {
                case POSITION: buffer.func_181662_b(x, y, z); break;
                case COLOR: buffer.func_181669_b(color[0], color[1], color[2], color[3]); break;
                // UV element index 0 is the texture; any other index is taken as the lightmap and
                // receives sky and block light.
                case UV:
                    if (element.func_177369_e() == 0) buffer.func_187315_a(u, v);
                    else buffer.func_187314_a(sky, block);
                    break;
                case NORMAL: buffer.func_181663_c(nx, ny, nz); break;
                // Elements this method does not know, such as padding, are skipped, and endVertex
                // is still called once per vertex.
                default: break;
            }
        }
        buffer.func_181675_d();
    }
}
