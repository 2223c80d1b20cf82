package com.evmevel.client;

import com.evmevel.render.PanelMeshTransform;

import java.util.Arrays;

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
    private static final float[] EMPTY = new float[0];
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
        private float[] vertices = new float[256];
        private int size;
        private final float[] current = new float[8];

        Capture() {
            super(1);
            current[7] = 1.0f;
        }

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

        @Override public BufferBuilder func_181666_a(float red, float green, float blue, float alpha) { return this; }
        @Override public BufferBuilder func_181669_b(int red, int green, int blue, int alpha) { return this; }
        @Override public BufferBuilder func_187314_a(int sky, int block) { return this; }

        @Override
        public void func_181675_d() {
            if (size + 8 > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
            System.arraycopy(current, 0, vertices, size, 8);
            size += 8;
        }

        /** The mesh of the whole quads recorded so far. */
        public StaticSurfaceMesh finish() {
            int whole = size / 32 * 32;
            return new StaticSurfaceMesh(whole == 0 ? EMPTY : Arrays.copyOf(vertices, whole));
        }
    }

    public int vertexCount() {
        return data.length / 8;
    }

    /** A copy of the packed vertices. */
    public float[] vertexArray() {
        return data.clone();
    }

    public boolean sameGeometry(StaticSurfaceMesh other) {
        return other != null && Arrays.equals(data, other.data);
    }

    public int geometryHash() {
        return Arrays.hashCode(data);
    }

    /** Bytes this mesh keeps alive: the packed floats and the array and object headers. */
    public long cacheRetainedBytes() {
        return 32L + 4L * data.length;
    }

    private StaticSurfaceMesh with(float[] next) {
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

    /** Mirrored in x about sum / 2; the winding is reversed so faces keep facing out. */
    public StaticSurfaceMesh mirrorX(double sum) {
        float[] out = new float[data.length];
        for (int q = 0; q < data.length; q += 32) {
            for (int v = 0; v < 4; v++) {
                int from = q + v * 8, to = q + ((4 - v) & 3) * 8;
                System.arraycopy(data, from, out, to, 8);
                out[to] = (float) (sum - data[from]);
                out[to + 5] = -data[from + 5];
            }
        }
        return new StaticSurfaceMesh(out);
    }

    /** Clipped to the box (or with the box cut out when subtract), as PanelMeshTransform.box does. */
    public StaticSurfaceMesh box(double x0, double y0, double z0, double x1, double y1, double z1, boolean subtract) {
        Capture out = independentCapture();
        PanelMeshTransform.box((sink, x, y, z, u, v, nx, ny, nz) -> sink.func_181662_b(x, y, z).func_187315_a(u, v)
                .func_181663_c(nx, ny, nz).func_181675_d(), out, data, 0, data.length,
                new double[] {x0, x1, y0, y1, z0, z1}, subtract);
        return out.finish();
    }

    /** Whether every vertex lies within the box, bounds included. */
    public boolean inside(double x0, double y0, double z0, double x1, double y1, double z1) {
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
            boolean on = data[q + 5 + axis] * normal > 0.5;
            for (int v = 0; v < 4 && on; v++) on = Math.abs(data[q + v * 8 + axis] - value) <= 0.02 + 1.0E-6;
            if (on) return true;
        }
        return false;
    }

    /** Whether each quad samples within one of the sprites only. */
    public boolean samplesOnly(TextureAtlasSprite... sprites) {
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
        for (int i = 0; i < data.length; i += 8) {
            double px = data[i] / 16.0, pz = data[i + 2] / 16.0;
            float nx = data[i + 5], nz = data[i + 7];
            for (int t = 0; t < (turns & 3); t++) {
                double next = pz;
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

    private static int[] color(float red, float green, float blue, float alpha) {
        return new int[] {channel(red), channel(green), channel(blue), channel(alpha)};
    }

    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value * 255.0f)));
    }

    /** Writes one vertex in the element order of the buffer's format. */
    private static void emit(BufferBuilder buffer, double x, double y, double z, double u, double v,
            float nx, float ny, float nz, int[] color, int sky, int block) {
        VertexFormat format = buffer.func_178973_g();
        if (format == null) {
            buffer.func_181662_b(x, y, z).func_187315_a(u, v).func_181663_c(nx, ny, nz).func_181675_d();
            return;
        }
        for (VertexFormatElement element : format.func_177343_g()) {
            switch (element.func_177375_c()) {
                case POSITION: buffer.func_181662_b(x, y, z); break;
                case COLOR: buffer.func_181669_b(color[0], color[1], color[2], color[3]); break;
                case UV:
                    if (element.func_177369_e() == 0) buffer.func_187315_a(u, v);
                    else buffer.func_187314_a(sky, block);
                    break;
                case NORMAL: buffer.func_181663_c(nx, ny, nz); break;
                default: break;
            }
        }
        buffer.func_181675_d();
    }
}
