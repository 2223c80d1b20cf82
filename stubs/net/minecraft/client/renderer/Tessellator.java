// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

public class Tessellator {
    private static Tessellator field_178183_a = new Tessellator(2097152);
    private final BufferBuilder field_178182_b;
    private final WorldVertexBufferUploader field_178182_c = new WorldVertexBufferUploader();

    public Tessellator(int bufferSize) {
        this.field_178182_b = new BufferBuilder(bufferSize);
    }

    public static Tessellator func_178181_a() {
        return field_178183_a;
    }

    public static Tessellator getInstance() {
        return func_178181_a();
    }

    public void func_78381_a() {
        field_178182_b.func_178977_d();
        // The uploader in this stub draws nothing; it only empties the buffer, as Minecraft's
        // uploader does after drawing.
        field_178182_c.func_181679_a(field_178182_b);
    }

    public BufferBuilder func_178180_c() {
        return field_178182_b;
    }

    public void draw() {
        func_78381_a();
    }

    public BufferBuilder getBuffer() {
        return func_178180_c();
    }
}
