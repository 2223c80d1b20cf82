// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.vertex;

import java.nio.ByteBuffer;

// Remembers how many vertices were uploaded; no GL buffer exists.
public class VertexBuffer {
    private int field_177365_a = -1;
    private final VertexFormat field_177363_b;
    private int field_177364_c;

    public VertexBuffer(VertexFormat format) {
        this.field_177363_b = format;
        this.field_177365_a = 1;
    }

    public void func_177359_a() {
    }

    public void func_181722_a(ByteBuffer data) {
        field_177364_c = data.limit() / field_177363_b.func_177338_f();
    }

    /**
     * Nothing is drawn here, whereas Minecraft draws the buffer's vertices in this mode.
     */
    public void func_177358_a(int mode) {
    }

    public void func_177361_b() {
    }

    public void func_177362_c() {
        if (field_177365_a >= 0) field_177365_a = -1;
    }
}
