/*
 * Works out, for each frame appearance id, the fraction of each of four edges covered by the frame
 * border, and maps an edge index to a cut position. get caches each result from load until clear
 * empties the cache; load reads the appearance's PNG texture through the resource manager and
 * measures edge pixels with FrameEdgePixels.
 */
package com.evmevel.client;

import com.evmevel.render.FrameEdgePixels;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.ScreenHousingTextures;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.util.ResourceLocation;

final class ScreenFrameBorders {
    private static final Map<Integer, double[]> CACHE = new HashMap<>();

    static double cut(int edge, double uFrame, double vFrame) {
        // Edge 0 cuts at 0, edge 1 at uFrame, edge 2 at 1 minus vFrame, and any other index at 1.
        return edge == 0 ? 0.0 : edge == 1 ? uFrame
            : edge == 2 ? 1.0 - vFrame : 1.0;
    }

    static void clear() {
        CACHE.clear();
    }

    static double[] get(int appearance) {
        // If load throws, computeIfAbsent stores nothing, so a later call reads the texture again.
        return CACHE.computeIfAbsent(appearance, ScreenFrameBorders::load);
    }

    static int extent(BufferedImage image, int edge, int uPixels, int vPixels) {
        return FrameEdgePixels.extent(image, edge, uPixels, vPixels);
    }

    private static double[] load(int appearance) {
        // Negative ids give four zero cuts.
        if (appearance < 0) return new double[4];
        if (!FrameAppearance.valid(appearance) || !FrameAppearance.border(appearance)) {
            // Default border of one sixteenth on every edge
            return new double[]{0.0625, 0.0625, 0.0625, 0.0625};
        }
        ResourceLocation configured = new ResourceLocation(ScreenHousingTextures.texture(appearance));
        ResourceLocation file = new ResourceLocation(configured.func_110624_b(),
                "textures/" + configured.func_110623_a() + ".png");
        try (InputStream stream = Minecraft.func_71410_x().func_110442_L()
                .func_110536_a(file).func_110527_b()) {
            BufferedImage image = ImageIO.read(stream);
            int uPixels = image.getWidth();
            // The image height is divided by the aspect: a 32-by-64 image with aspect 2 gives 32 v
            // pixels.
            int vPixels = (int) Math.round(image.getHeight() / FrameAppearance.aspect(appearance));
            double[] cuts = new double[4];
            for (int edge = 0; edge < 4; edge++) {
                // Edges 0 and 1 divide by the width, edges 2 and 3 by v pixels; an extent of 2 on
                // a 32-pixel width gives 0.0625.
                cuts[edge] = (double) extent(image, edge, uPixels, vPixels)
                    / (edge < 2 ? uPixels : vPixels);
            }
            return cuts;
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot inspect screen frame " + file, failure);
        }
    }
}
