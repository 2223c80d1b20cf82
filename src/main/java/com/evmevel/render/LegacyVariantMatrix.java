package com.evmevel.render;

/**
 * Block-state variant rotations about the block centre, as the 1.12 model variants apply them: a y
 * turn of 90 degrees takes a north-facing model to face east.
 */
public final class LegacyVariantMatrix {
    private LegacyVariantMatrix() {
    }

    /** The 3x3 rotation for a y turn in whole quarter turns of degrees. */
    public static float[][] y(int degrees) {
        int quarter = Math.floorMod(degrees / 90, 4);
        float cos = quarter == 0 ? 1 : quarter == 2 ? -1 : 0, sin = quarter == 1 ? 1 : quarter == 3 ? -1 : 0;
        return new float[][] {{cos, 0, -sin}, {0, 1, 0}, {sin, 0, cos}};
    }

    /** Rotates the point (in block units) about (0.5, 0.5, 0.5) into out. */
    public static void apply(float[][] matrix, float x, float y, float z, float[] out) {
        float dx = x - 0.5F, dy = y - 0.5F, dz = z - 0.5F;
        for (int row = 0; row < 3; row++) {
            out[row] = matrix[row][0] * dx + matrix[row][1] * dy + matrix[row][2] * dz + 0.5F;
        }
    }
}
