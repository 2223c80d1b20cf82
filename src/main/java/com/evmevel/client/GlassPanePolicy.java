package com.evmevel.client;

import com.evmevel.render.GlassPanePixels;

/** Rendering policy for static glass panes, configured through system properties. */
public final class GlassPanePolicy {
    /**
     * The legacy benchmark property forces single surface, smooth textures and frames-only shadows
     * all off.
     */
    private static final boolean LEGACY =
        Boolean.getBoolean("evmevel.benchmarkLegacyGlazing");
    // Single surface unless either property turns it off.
    private static final boolean SINGLE = !LEGACY && enabled(
        System.getProperty("evmevel.staticGlassSingleSurface",
            System.getProperty("evmevel.singleSurfaceGlass")), true);
    private static final boolean SMOOTH = !LEGACY
        && "smooth".equalsIgnoreCase(System.getProperty("evmevel.staticGlassTexture"));
    private static final boolean FRAMES = !LEGACY
        && "frames".equalsIgnoreCase(System.getProperty("evmevel.glassPaneShadows"));

    // Compatibility accessors; these modes are always enabled.
    public static boolean staticEnabled() { return true; }
    public static boolean terrainEnabled() { return true; }
    public static boolean retainedEnabled() { return true; }
    public static boolean singleSurface() { return SINGLE; }
    public static boolean smoothTextures() { return SMOOTH; }
    public static boolean framesOnlyShadows() { return FRAMES; }

    /** In frames-only shadow mode, translucent panes are left out of the shadow pass. */
    public static boolean omitPane(boolean opaque, boolean shadow) {
        return FRAMES && shadow && !opaque;
    }

    static boolean enabled(String value, boolean fallback) {
        // Any value other than "true", in any case, gives false, so "1" or "yes" turns the setting
        // off.
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    /** Whether the smallest positive alpha, adjusted for a single surface, is zero or at least 27. */
    static boolean terrainAlphaSafe(int minimumPositiveAlpha, boolean single) {
        // For a single surface, the alpha is first converted by singleAlpha before the threshold
        // is checked.
        int alpha = single ? GlassPanePixels.singleAlpha(minimumPositiveAlpha)
            : minimumPositiveAlpha;
        return alpha == 0 || alpha >= 27;
    }

    public static String diagnostics() {
        return "renderer=terrain texture=" + (SMOOTH ? "smooth" : "authored")
            + " surface=" + (SINGLE ? "single" : "double")
            + " shadows=" + (FRAMES ? "frames" : "full");
    }

    private GlassPanePolicy() { }
}
