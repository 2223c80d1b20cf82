// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.util;

/** Packing of colour channels into ints. */
public class FastColor {
    public static class ARGB32 {
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c >> 16 & 0xFF; }
        public static int green(int c) { return c >> 8 & 0xFF; }
        public static int blue(int c) { return c & 0xFF; }
        public static int color(int a, int r, int g, int b) { return a << 24 | r << 16 | g << 8 | b; }
        public static int color(int r, int g, int b) { return color(255, r, g, b); }
    }
    public static class ABGR32 {
        public static int alpha(int c) { return c >>> 24; }
        public static int red(int c) { return c & 0xFF; }
        public static int green(int c) { return c >> 8 & 0xFF; }
        public static int blue(int c) { return c >> 16 & 0xFF; }
        public static int color(int a, int b, int g, int r) { return a << 24 | b << 16 | g << 8 | r; }
        /** ARGB to ABGR: red and blue change places. */
        public static int fromArgb32(int argb) { return argb & 0xFF00FF00 | (argb & 0xFF0000) >> 16 | (argb & 0xFF) << 16; }
    }
}
