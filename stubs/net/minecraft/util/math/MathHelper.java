// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.math;

public class MathHelper {
    /**
     * Sine and cosine here come straight from Math.sin and Math.cos; the 1.12.2 class reads them
     * from a lookup table, so its results are slightly coarser.
     */
    public static float func_76126_a(float v) { return (float) Math.sin(v); }
    public static float func_76134_b(float v) { return (float) Math.cos(v); }
    public static float func_76129_c(float v) { return (float) Math.sqrt(v); }
    public static float func_76133_a(double v) { return (float) Math.sqrt(v); }
    public static int func_76141_d(float v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static int func_76128_c(double v) { int i = (int) v; return v < i ? i - 1 : i; }
    public static long func_76124_d(double v) { long i = (long) v; return v < i ? i - 1 : i; }
    public static int func_76123_f(float v) { int i = (int) v; return v > i ? i + 1 : i; }
    public static int func_76143_f(double v) { int i = (int) v; return v > i ? i + 1 : i; }
    public static float func_76135_e(float v) { return Math.abs(v); }
    public static int func_76130_a(int v) { return Math.abs(v); }
    public static int func_76125_a(int v, int min, int max) { return v < min ? min : v > max ? max : v; }
    public static float func_76131_a(float v, float min, float max) { return v < min ? min : v > max ? max : v; }
    public static double func_151237_a(double v, double min, double max) { return v < min ? min : v > max ? max : v; }
    public static double func_151238_b(double a, double b, double t) { return t < 0 ? a : t > 1 ? b : a + (b - a) * t; }
    public static double func_76132_a(double a, double b) { return Math.max(Math.abs(a), Math.abs(b)); }
    public static float func_76142_g(float v) {
        v = v % 360.0F;
        if (v >= 180.0F) v -= 360.0F;
        if (v < -180.0F) v += 360.0F;
        return v;
    }
    public static double func_76138_g(double v) {
        v = v % 360.0D;
        if (v >= 180.0D) v -= 360.0D;
        if (v < -180.0D) v += 360.0D;
        return v;
    }
    public static int func_188209_b(int v) { v = v % 360; if (v >= 180) v -= 360; if (v < -180) v += 360; return v; }
    public static double func_181159_b(double y, double x) { return Math.atan2(y, x); }
    public static int func_180183_b(float r, float g, float b) { return func_180181_b(func_76141_d(r * 255.0F), func_76141_d(g * 255.0F), func_76141_d(b * 255.0F)); }
    public static int func_180181_b(int r, int g, int b) { return (r << 8 | g) << 8 | b; }
    /**
     * A zero value rounds to 0 in this stub; 1.12.2 returns the multiple itself for zero.
     */
    public static int func_154354_b(int v, int m) { return m == 0 ? 0 : v < 0 ? -((-v + m - 1) / m * m) : (v + m - 1) / m * m; }
    public static float func_188207_b(float a, float b) { return func_76142_g(b - a); }
    public static int func_180184_b(int a, int b) { return Math.floorMod(a, b); }
}
