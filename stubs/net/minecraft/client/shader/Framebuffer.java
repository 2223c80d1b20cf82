// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.shader;

// Keeps its size and settings; holds no GL objects.
public class Framebuffer {
    public int field_147622_a;
    public int field_147620_b;
    public int field_147621_c;
    public int field_147618_d;
    public boolean field_147619_e;
    public int field_147616_f = -1;
    public int field_147617_g = -1;
    public float[] field_147627_i = new float[] {1.0F, 1.0F, 1.0F, 0.0F};
    public int field_147625_j = -1;
    public int field_147624_h = -1;

    public Framebuffer(int width, int height, boolean useDepth) {
        this.field_147619_e = useDepth;
        func_147613_a(width, height);
    }

    public void func_147613_a(int width, int height) {
        this.field_147621_c = width;
        this.field_147618_d = height;
        this.field_147622_a = width;
        this.field_147620_b = height;
    }

    public void func_147608_a() {
        field_147616_f = -1;
        field_147617_g = -1;
    }

    public void deleteFramebuffer() {
        func_147608_a();
    }

    public void func_147607_a(int filter) {
        this.field_147625_j = filter;
    }

    /**
     * Binding, unbinding, clearing and drawing do nothing here, and a filter is only stored;
     * Minecraft's Framebuffer makes the matching OpenGL calls.
     */
    public void func_147610_a(boolean viewport) {
    }

    public void bindFramebuffer(boolean viewport) {
        func_147610_a(viewport);
    }

    public void func_147609_e() {
    }

    public void func_147612_c() {
    }

    public void func_147606_d() {
    }

    public void func_147604_a(float r, float g, float b, float a) {
        field_147627_i = new float[] {r, g, b, a};
    }

    public void func_147614_f() {
    }

    public void func_147615_c(int width, int height) {
    }
}
