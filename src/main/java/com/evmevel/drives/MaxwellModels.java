/*
 * Maps a nozzle model number to its label, asset folder and per-width model paths, and supplies
 * the heat-glow coordinate and colour functions. Every lookup clamps the number first, so unknown
 * models fall back to CLASSIC.
 */
package com.evmevel.drives;

/**
 * Catalog for selectable Maxwell nozzle geometry.
 */
public final class MaxwellModels {
    public static final int CLASSIC = 0;
    public static final int EXPOSED_BELL = 1;
    public static final int ARMORED_BELL = 2;
    public static final int COUNT = 3;

    private static final String[] LABELS = {
            "Classic", "Exposed Bell", "Armored Bell"
    };

    private static final String[] FOLDERS = {
            null, "01_exposed_bell", "03_armored_bell"
    };

    /** Liner dimensions of the classic model. */
    public static final double CLASSIC_LINER_WIDTH = 0.99D;
    public static final double CLASSIC_LINER_DEPTH = 0.32D;
    public static final double CLASSIC_LINER_INSET = 0.005D;

    private MaxwellModels() {
    }

    public static int clamp(int model) {
        return model >= 0 && model < COUNT ? model : CLASSIC;
    }

    public static String label(int model) {
        return LABELS[clamp(model)];
    }

    public static String folder(int model) {
        return FOLDERS[clamp(model)];
    }

    /**
     * Width 5 gives "5x5x7"; a width unknown to MaxwellEngine.depth throws.
     */
    public static String size(int width) {
        return width + "x" + width + "x" + MaxwellEngine.depth(width);
    }

    public static String body(int model, int width) {
        return "maxwell_v2/" + folder(model) + "/" + size(width) + "/body_minecraft.obj";
    }

    public static String lights(int model, int width) {
        return "maxwell_v2/" + folder(model) + "/" + size(width) + "/lights_minecraft.obj";
    }

    public static double heatCoordinate(double position, double width) {
        double modelFrame = 0.50D * width;
        double authoredFrame = 5.0D * width / 12.0D;
        // Centres the position on half the width and stretches 5/12 of the width to 7.95 units
        // around 8. The centre therefore maps to 0.5, and clamping keeps the result between
        // 0.01/16 and 15.99/16.
        double value = 8.0D + (position - modelFrame) * (7.95D / authoredFrame);
        return Math.max(0.01D, Math.min(15.99D, value)) / 16.0D;
    }

    // Heat glow color ramps by level.
    public static float heatRed(float t) {
        // At t = 0 the glow is (0.39, 0.12, 0.10), and at 1 it is white.
        return 0.39F + 0.61F * t;
    }

    public static float heatGreen(float t) {
        return 0.12F + 0.88F * t;
    }

    public static float heatBlue(float t) {
        // Blue rises with t squared, so at t = 0.5 it is only 0.325 and the glow stays warm.
        return 0.10F + 0.90F * t * t;
    }
}
