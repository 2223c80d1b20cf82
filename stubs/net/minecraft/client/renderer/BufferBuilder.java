// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Comparator;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;

// Writes vertices into a byte buffer in the layout of its vertex format, as GL would read them (nothing is drawn).
public class BufferBuilder {
    private ByteBuffer byteBuffer;
    private IntBuffer rawIntBuffer;
    private int vertexCount;
    private VertexFormatElement vertexFormatElement;
    private int vertexFormatIndex;
    private boolean noColor;
    private int drawMode;
    private double xOffset;
    private double yOffset;
    private double zOffset;
    private VertexFormat vertexFormat;
    private boolean isDrawing;

    public BufferBuilder(int bufferSize) {
        this.byteBuffer = ByteBuffer.allocateDirect(bufferSize * 4).order(ByteOrder.nativeOrder());
        this.rawIntBuffer = byteBuffer.asIntBuffer();
    }

    private void growBuffer(int increase) {
        if (vertexCount * (vertexFormat == null ? 0 : vertexFormat.func_177338_f()) + increase <= byteBuffer.capacity()) return;
        int newSize = byteBuffer.capacity() + Math.max(increase, 2097152) / 2097152 * 2097152 + 2097152;
        ByteBuffer bigger = ByteBuffer.allocateDirect(newSize).order(ByteOrder.nativeOrder());
        int pos = rawIntBuffer.position();
        byteBuffer.position(0);
        byteBuffer.limit(byteBuffer.capacity());
        bigger.put(byteBuffer);
        bigger.rewind();
        byteBuffer = bigger;
        rawIntBuffer = byteBuffer.asIntBuffer();
        rawIntBuffer.position(pos);
    }

    private int bufferSize() {
        return vertexCount * vertexFormat.func_181719_f();
    }

    public void func_181674_a(float cameraX, float cameraY, float cameraZ) {
        int ints = vertexFormat.func_181719_f();
        int quadInts = ints * 4;
        int quads = vertexCount / 4;
        Integer[] order = new Integer[quads];
        float[] dist = new float[quads];
        float ox = (float) (cameraX + xOffset);
        float oy = (float) (cameraY + yOffset);
        float oz = (float) (cameraZ + zOffset);
        for (int q = 0; q < quads; q++) {
            float sx = 0, sy = 0, sz = 0;
            for (int v = 0; v < 4; v++) {
                int base = q * quadInts + v * ints;
                sx += Float.intBitsToFloat(rawIntBuffer.get(base));
                sy += Float.intBitsToFloat(rawIntBuffer.get(base + 1));
                sz += Float.intBitsToFloat(rawIntBuffer.get(base + 2));
            }
            float dx = sx / 4 - ox, dy = sy / 4 - oy, dz = sz / 4 - oz;
            dist[q] = dx * dx + dy * dy + dz * dz;
            order[q] = q;
        }
        Arrays.sort(order, Comparator.comparingDouble((Integer q) -> dist[q]).reversed());
        int[] copy = new int[quads * quadInts];
        rawIntBuffer.position(0);
        rawIntBuffer.get(copy, 0, copy.length);
        for (int q = 0; q < quads; q++) {
            rawIntBuffer.position(q * quadInts);
            rawIntBuffer.put(copy, order[q] * quadInts, quadInts);
        }
        rawIntBuffer.position(bufferSize());
    }

    public State func_181672_a() {
        int[] raw = new int[bufferSize()];
        rawIntBuffer.position(0);
        rawIntBuffer.get(raw);
        rawIntBuffer.position(bufferSize());
        return new State(raw, new VertexFormat(vertexFormat));
    }

    public void func_178993_a(State state) {
        rawIntBuffer.clear();
        growBuffer(state.func_179013_a().length * 4);
        rawIntBuffer.put(state.func_179013_a());
        vertexCount = state.func_179014_c();
        vertexFormat = new VertexFormat(state.func_179016_d());
    }

    public void func_178965_a() {
        vertexCount = 0;
        vertexFormatElement = null;
        vertexFormatIndex = 0;
    }

    public void func_181668_a(int mode, VertexFormat format) {
        if (isDrawing) throw new IllegalStateException("Already building!");
        isDrawing = true;
        func_178965_a();
        drawMode = mode;
        vertexFormat = format;
        vertexFormatElement = format.func_177348_c(vertexFormatIndex);
        noColor = false;
        byteBuffer.limit(byteBuffer.capacity());
    }

    private int elementOffset() {
        return vertexCount * vertexFormat.func_177338_f() + vertexFormat.func_181720_d(vertexFormatIndex);
    }

    private void putValue(int at, VertexFormatElement.EnumType type, double value) {
        switch (type) {
            case FLOAT: byteBuffer.putFloat(at, (float) value); break;
            case UINT: case INT: byteBuffer.putInt(at, (int) value); break;
            case USHORT: case SHORT: byteBuffer.putShort(at, (short) value); break;
            case UBYTE: case BYTE: byteBuffer.put(at, (byte) value); break;
        }
    }

    public BufferBuilder func_187315_a(double u, double v) {
        int i = elementOffset();
        VertexFormatElement.EnumType t = vertexFormatElement.func_177367_b();
        putValue(i, t, u);
        putValue(i + t.func_177395_a(), t, v);
        func_181667_k();
        return this;
    }

    public BufferBuilder func_187314_a(int skyLight, int blockLight) {
        int i = elementOffset();
        VertexFormatElement.EnumType t = vertexFormatElement.func_177367_b();
        putValue(i, t, blockLight);
        putValue(i + t.func_177395_a(), t, skyLight);
        func_181667_k();
        return this;
    }

    public void func_178962_a(int b0, int b1, int b2, int b3) {
        int ints = vertexFormat.func_181719_f();
        int i = (vertexCount - 4) * ints + vertexFormat.func_177344_b(1) / 4;
        rawIntBuffer.put(i, b0);
        rawIntBuffer.put(i + ints, b1);
        rawIntBuffer.put(i + ints * 2, b2);
        rawIntBuffer.put(i + ints * 3, b3);
    }

    public void func_178987_a(double x, double y, double z) {
        int ints = vertexFormat.func_181719_f();
        int base = (vertexCount - 4) * ints;
        for (int k = 0; k < 4; k++) {
            int i = base + k * ints;
            rawIntBuffer.put(i, Float.floatToRawIntBits((float) (x + xOffset) + Float.intBitsToFloat(rawIntBuffer.get(i))));
            rawIntBuffer.put(i + 1, Float.floatToRawIntBits((float) (y + yOffset) + Float.intBitsToFloat(rawIntBuffer.get(i + 1))));
            rawIntBuffer.put(i + 2, Float.floatToRawIntBits((float) (z + zOffset) + Float.intBitsToFloat(rawIntBuffer.get(i + 2))));
        }
    }

    public int func_78909_a(int vertexIndex) {
        return ((vertexCount - vertexIndex) * vertexFormat.func_177338_f() + vertexFormat.func_177340_e()) / 4;
    }

    public void func_178978_a(float red, float green, float blue, int vertexIndex) {
        int i = func_78909_a(vertexIndex);
        // With noColor set, the game writes white (-1) back unchanged; this stub still multiplies
        // it, and always reads the channels in little-endian order, where the game switches on
        // big-endian machines.
        int c = noColor ? -1 : rawIntBuffer.get(i);
        int r = (int) ((c & 255) * red), g = (int) ((c >> 8 & 255) * green), b = (int) ((c >> 16 & 255) * blue);
        rawIntBuffer.put(i, (c & 0xFF000000) | b << 16 | g << 8 | r);
    }

    public void func_178994_b(float red, float green, float blue, int vertexIndex) {
        func_178972_a(func_78909_a(vertexIndex), (int) (red * 255), (int) (green * 255), (int) (blue * 255));
    }

    public void func_178990_f(float red, float green, float blue) {
        for (int i = 0; i < 4; i++) func_178994_b(red, green, blue, i + 1);
    }

    public void func_178972_a(int index, int red, int green, int blue) {
        // Always packed in little-endian channel order; on big-endian machines the game packs red,
        // green, blue, then opaque alpha instead.
        rawIntBuffer.put(index, 0xFF000000 | (blue & 255) << 16 | (green & 255) << 8 | (red & 255));
    }

    public void func_78914_f() {
        noColor = true;
    }

    public BufferBuilder func_181666_a(float red, float green, float blue, float alpha) {
        return func_181669_b((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    public BufferBuilder func_181669_b(int red, int green, int blue, int alpha) {
        if (noColor) return this;
        int i = elementOffset();
        switch (vertexFormatElement.func_177367_b()) {
            case FLOAT:
                byteBuffer.putFloat(i, red / 255.0F);
                byteBuffer.putFloat(i + 4, green / 255.0F);
                byteBuffer.putFloat(i + 8, blue / 255.0F);
                byteBuffer.putFloat(i + 12, alpha / 255.0F);
                break;
            case UINT: case INT:
                byteBuffer.putFloat(i, red);
                byteBuffer.putFloat(i + 4, green);
                byteBuffer.putFloat(i + 8, blue);
                byteBuffer.putFloat(i + 12, alpha);
                break;
            case USHORT: case SHORT:
                byteBuffer.putShort(i, (short) red);
                byteBuffer.putShort(i + 2, (short) green);
                byteBuffer.putShort(i + 4, (short) blue);
                byteBuffer.putShort(i + 6, (short) alpha);
                break;
            case UBYTE: case BYTE:
                if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                    byteBuffer.put(i, (byte) red);
                    byteBuffer.put(i + 1, (byte) green);
                    byteBuffer.put(i + 2, (byte) blue);
                    byteBuffer.put(i + 3, (byte) alpha);
                } else {
                    byteBuffer.put(i, (byte) alpha);
                    byteBuffer.put(i + 1, (byte) blue);
                    byteBuffer.put(i + 2, (byte) green);
                    byteBuffer.put(i + 3, (byte) red);
                }
                break;
        }
        func_181667_k();
        return this;
    }

    public void func_178981_a(int[] vertexData) {
        growBuffer(vertexData.length * 4 + vertexFormat.func_177338_f());
        rawIntBuffer.position(bufferSize());
        rawIntBuffer.put(vertexData);
        vertexCount += vertexData.length / vertexFormat.func_181719_f();
    }

    public void func_181675_d() {
        ++vertexCount;
        growBuffer(vertexFormat.func_177338_f());
    }

    public BufferBuilder func_181662_b(double x, double y, double z) {
        int i = elementOffset();
        VertexFormatElement.EnumType t = vertexFormatElement.func_177367_b();
        int s = t.func_177395_a();
        // INT and UINT elements get the truncated number here; the game stores the float's raw
        // bits in them.
        putValue(i, t, x + xOffset);
        putValue(i + s, t, y + yOffset);
        putValue(i + 2 * s, t, z + zOffset);
        func_181667_k();
        return this;
    }

    public BufferBuilder pos(double x, double y, double z) {
        return func_181662_b(x, y, z);
    }

    public void func_178975_e(float x, float y, float z) {
        int b = (int) (x * 127.0F) & 255, c = (int) (y * 127.0F) & 255, d = (int) (z * 127.0F) & 255;
        int packed = b | c << 8 | d << 16;
        int ints = vertexFormat.func_181719_f();
        int i = (vertexCount - 4) * ints + vertexFormat.func_177342_c() / 4;
        for (int k = 0; k < 4; k++) rawIntBuffer.put(i + ints * k, packed);
    }

    private void func_181667_k() {
        ++vertexFormatIndex;
        vertexFormatIndex %= vertexFormat.func_177345_h();
        vertexFormatElement = vertexFormat.func_177348_c(vertexFormatIndex);
        if (vertexFormatElement.func_177375_c() == VertexFormatElement.EnumUsage.PADDING) func_181667_k();
    }

    public BufferBuilder func_181663_c(float x, float y, float z) {
        int i = elementOffset();
        switch (vertexFormatElement.func_177367_b()) {
            case FLOAT:
                byteBuffer.putFloat(i, x);
                byteBuffer.putFloat(i + 4, y);
                byteBuffer.putFloat(i + 8, z);
                break;
            case UINT: case INT:
                byteBuffer.putInt(i, (int) x);
                byteBuffer.putInt(i + 4, (int) y);
                byteBuffer.putInt(i + 8, (int) z);
                break;
            case USHORT: case SHORT:
                byteBuffer.putShort(i, (short) ((int) (x * 32767) & 65535));
                byteBuffer.putShort(i + 2, (short) ((int) (y * 32767) & 65535));
                byteBuffer.putShort(i + 4, (short) ((int) (z * 32767) & 65535));
                break;
            case UBYTE: case BYTE:
                byteBuffer.put(i, (byte) ((int) (x * 127) & 255));
                byteBuffer.put(i + 1, (byte) ((int) (y * 127) & 255));
                byteBuffer.put(i + 2, (byte) ((int) (z * 127) & 255));
                break;
        }
        func_181667_k();
        return this;
    }

    public void func_178969_c(double x, double y, double z) {
        xOffset = x;
        yOffset = y;
        zOffset = z;
    }

    public void setTranslation(double x, double y, double z) {
        func_178969_c(x, y, z);
    }

    public void func_178977_d() {
        if (!isDrawing) throw new IllegalStateException("Not building!");
        isDrawing = false;
        byteBuffer.position(0);
        byteBuffer.limit(vertexCount * vertexFormat.func_177338_f());
    }

    public void finishDrawing() {
        func_178977_d();
    }

    public ByteBuffer func_178966_f() {
        return byteBuffer;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public VertexFormat func_178973_g() {
        return vertexFormat;
    }

    public int func_178989_h() {
        return vertexCount;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public int func_178979_i() {
        return drawMode;
    }

    public void begin(int mode, VertexFormat format) {
        func_181668_a(mode, format);
    }

    public class State {
        private final int[] stateRawBuffer;
        private final VertexFormat stateVertexFormat;

        public State(int[] buffer, VertexFormat format) {
            this.stateRawBuffer = buffer;
            this.stateVertexFormat = format;
        }

        public int[] func_179013_a() {
            return stateRawBuffer;
        }

        public int func_179014_c() {
            return stateRawBuffer.length / stateVertexFormat.func_181719_f();
        }

        public VertexFormat func_179016_d() {
            return stateVertexFormat;
        }
    }

    public BufferBuilder tex(double u, double v) {
        return func_187315_a(u, v);
    }

    public void endVertex() {
        func_181675_d();
    }
}
