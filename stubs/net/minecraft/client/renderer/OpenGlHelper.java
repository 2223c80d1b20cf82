// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

// GL capability answers for a host without a GL context: no framebuffers, no VBOs; calls change nothing.
public class OpenGlHelper {
    public static int field_77478_a = 33984;
    public static int field_77476_b = 33985;
    public static int defaultTexUnit = 33984;
    public static int field_153198_e = 36160;
    public static float lastBrightnessX;
    public static float lastBrightnessY;

    public static boolean func_148822_b() {
        return false;
    }

    public static boolean func_176075_f() {
        return false;
    }

    public static void func_77472_b(int texture) {
    }

    public static void func_77473_a(int texture) {
    }

    public static void func_77475_a(int target, float x, float y) {
        if (target == field_77476_b) {
            lastBrightnessX = x;
            lastBrightnessY = y;
        }
    }

    public static void func_153171_g(int target, int framebuffer) {
    }
}
