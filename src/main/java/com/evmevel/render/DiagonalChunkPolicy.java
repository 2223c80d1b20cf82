/*
 * Decides whether a diagonal piece stays clear of the borders of its 16-block section, using its
 * position inside the section; & 15 also maps negative coordinates to 0–15. Half-height pieces
 * check only y, full-width pieces every x and z border, others three borders chosen by facing 2–5;
 * any other facing gives false.
 */
package com.evmevel.render;

public final class DiagonalChunkPolicy {
    private DiagonalChunkPolicy() {
    }

    public static boolean contained(int worldX, int worldY, int worldZ, int facing,
                                    boolean inverted, boolean halfHeight,
                                    boolean fullWidth) {
        int x = worldX & 15;
        int y = worldY & 15;
        int z = worldZ & 15;
        if (halfHeight) {
            return inverted ? y < 15 : y > 0;
        }
        if (fullWidth) {
            return x > 0 && x < 15 && z > 0 && z < 15;
        }
        return facing == 2 ? x > 0 && x < 15 && z > 0
                : facing == 3 ? x > 0 && x < 15 && z < 15
                : facing == 4 ? z > 0 && z < 15 && x > 0
                : facing == 5 && z > 0 && z < 15 && x < 15;
    }
}
