package com.evmevel.render;

/**
 * Shared UV layout modes for textured meshes: Stretch, Tile and Fit.
 */
public final class TextureLayoutMode {
    public static final int STRETCH = 0;
    public static final int TILE = 1;
    public static final int FIT = 2;

    private TextureLayoutMode() {}

    public static boolean valid(int mode) { return mode == STRETCH || mode == TILE || mode == FIT; }

    public static String label(int mode) {
        // Any value other than TILE or FIT is labelled Stretch.
        return mode == TILE ? "Tile" : mode == FIT ? "Fit (Aspect)" : "Stretch";
    }

    /**
     * Cycles 0, 1, 2 and back to 0.
     */
    public static int next(int mode) { return (mode + 1) % 3; }

    public static boolean fit(int mode, double width, double height, double textureAspect) {
        // Stretch always fits and Tile never does. Fit needs positive sizes and an aspect within
        // 0.5% of the texture's, so width/height 2.009 against 2 fits.
        if (mode == STRETCH) return true;
        return mode == FIT && width > 0 && height > 0 && textureAspect > 0
            && Math.abs((width / height) / textureAspect - 1.0) < 0.005;
    }

    /** Scales U down for wide images; square and tall images keep U unchanged. */
    public static double tileU(double u, double aspect) { return u / Math.max(1.0, aspect); }

    /** Scales V down for tall images; square and wide images keep V unchanged. */
    public static double tileV(double v, double aspect) { return v * Math.min(1.0, aspect); }
}
