/*
 * Produces the skin as a row-major pixel array, sampling the mask by nearest scaling and the
 * material by wrapping.
 */
package com.evmevel.armor;

/**
 * Bakes an armor skin (256 by 128) from a material texture and a shading mask. The material tiles
 * over the skin; each pixel takes the mask's alpha and is shaded by the mask's brightness, so an
 * empty mask pixel stays clear. Pixels are packed with alpha in the top byte; the three colour
 * bytes are treated alike, so either byte order works.
 */
public final class ArmorMaterialSkin {
    public static final int WIDTH = 256, HEIGHT = 128;

    private ArmorMaterialSkin() {
    }

    @FunctionalInterface
    public interface Pixels {
        int at(int column, int row);
    }

    public static int[] bake(Pixels material, int materialWidth, int materialHeight, Pixels mask, int maskWidth,
            int maskHeight) {
        if (materialWidth < 1 || materialHeight < 1 || maskWidth < 1 || maskHeight < 1) {
            throw new IllegalArgumentException("Armor skin sources must not be empty");
        }
        int[] out = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                // The mask is scaled, not tiled: a 64 by 32 mask is read at x/4, y/4, while a 16
                // pixel wide material repeats 16 times across the skin.
                int shade = mask.at(x * maskWidth / WIDTH, y * maskHeight / HEIGHT);
                int alpha = shade >>> 24;
                // Skipped pixels keep the array's 0, fully clear.
                if (alpha == 0) continue;
                // The mask's brightest channel shades the material: white keeps it, black darkens it fully.
                int light = Math.max(shade & 0xFF, Math.max(shade >> 8 & 0xFF, shade >> 16 & 0xFF));
                int color = material.at(x % materialWidth, y % materialHeight);
                // Example: material alpha 255 under mask alpha 128 gives 128; a channel of 200
                // under a brightest mask channel of 128 gives 100.
                int a = (color >>> 24) * alpha / 255;
                int c0 = (color & 0xFF) * light / 255, c1 = (color >> 8 & 0xFF) * light / 255, c2 = (color >> 16 & 0xFF) * light / 255;
                out[y * WIDTH + x] = a << 24 | c2 << 16 | c1 << 8 | c0;
            }
        }
        return out;
    }
}
