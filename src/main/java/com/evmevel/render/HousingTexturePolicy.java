/*
 * Rotates housing faces between authored, local and world orientation, and picks texture bases,
 * layout modes and UV coordinates for housing and stair geometry. Both face conversions apply
 * counterClockwise a number of times chosen from the facing, and they leave faces 0 and 1
 * unchanged.
 */
package com.evmevel.render;

/** Texture-layout decisions for housing geometry. */
public final class HousingTexturePolicy {

    public static int stairLocalFace(int worldFace, int riseFacing) {
        if (worldFace < 2) return worldFace;
        // For example, world face 2 with rise facing 4 takes one turn and gives 4.
        int turns = riseFacing == 2 ? 2
                : riseFacing == 4 ? 1
                : riseFacing == 5 ? 3 : 0;
        int face = worldFace;
        for (int i = 0; i < turns; i++) face = counterClockwise(face);
        return face;
    }

    /** Converts an authored housing model face into the world face painted on a wall. */
    public static int housingWorldFace(int authoredFace, int facing) {
        if (authoredFace < 2) return authoredFace;
        // For example, authored face 2 with facing 5 takes three turns: 2 to 4 to 3 to 5.
        int turns = facing == 2 ? 0
                : facing == 3 ? 2
                : facing == 4 ? 1 : 3;
        int face = authoredFace;
        for (int i = 0; i < turns; i++) face = counterClockwise(face);
        return face;
    }

    /**
     * Cycles faces 2, 4, 3, 5 and back to 2; any other input also yields 2.
     */
    private static int counterClockwise(int face) {
        return face == 2 ? 4
                : face == 4 ? 3
                : face == 3 ? 5 : 2;
    }

    public static int baseChoice(int direction, int mainBase, int sideBase,
                                 boolean differentSides) {
        return differentSides && direction >= 2 && sideBase >= 0
                ? sideBase : mainBase;
    }

    public static int itemLayout(boolean storedLayout, int storedLayoutMode,
                                 boolean storedDifferentSides, boolean differentSides) {
        // Without a stored mode, returns 0 only when the stored item had different sides and this
        // one does not; otherwise it returns 1.
        return storedLayout ? storedLayoutMode
                : storedDifferentSides && !differentSides
                ? 0 : 1;
    }

    public static int stairItemLayout(boolean storedLayout, int storedLayoutMode,
                                      boolean differentSides) {
        return storedLayout ? storedLayoutMode
                : differentSides ? 1
                : 0;
    }

    public static double stairU(int layout, boolean vertical, float u,
                                float min, float max, double textureSize) {
        // Layout 2 on a vertical face stretches the min to max range over 0 to 16; for example, u
        // 4 with min 2 and max 6 gives 8.
        return layout == 2 && vertical && max > min
                ? (u - min) * 16.0f / (max - min)
                : layout == 0 ? u : TextureLayoutMode.tileU(u, textureSize);
    }

    public static double stairV(int layout, boolean vertical, float v,
                                float min, float max, int axis, double textureSize) {
        // Unlike stairU, a vertical face on axis 2 or above is stretched whatever the layout.
        return vertical && max > min && (layout == 2 || axis >= 2)
                ? (v - min) * 16.0f / (max - min)
                : layout == 0 ? v : TextureLayoutMode.tileV(v, textureSize);
    }

    public static double itemU(boolean stretch, double u, double min, double max,
                               double width, double textureSize) {
        // The 1.0e-8 floor keeps a zero-width range from dividing by zero; stretch returns the 0
        // to 1 fraction itself.
        double local = (u - min) / Math.max(1.0e-8, max - min);
        return stretch ? local : TextureLayoutMode.tileU(local * width, textureSize);
    }

    public static double itemV(boolean stretch, double v, double min, double max,
                               double height, double textureSize) {
        double local = (v - min) / Math.max(1.0e-8, max - min);
        return stretch ? local : TextureLayoutMode.tileV(local * height, textureSize);
    }

    private HousingTexturePolicy() {}
}
