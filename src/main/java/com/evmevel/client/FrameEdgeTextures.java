/*
 * Registers four edge sprites for each frame texture in a texture atlas, stored under the base
 * sprite name in EDGES. A sprite counts as authored when its name is registered. Requests for an
 * edge return the matching edge sprite, or the given sprite when none is registered. Each edge
 * sprite loads itself from a rail image: it optionally keeps only the top part of the image, crops
 * it to its edge through FrameEdgePixels and stores it as a 64x64 sprite. clear forgets all
 * registrations.
 */
package com.evmevel.client;

import com.evmevel.render.FrameEdgeMapping;
import com.evmevel.render.FrameEdgePixels;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.util.ResourceLocation;

/**
 * Load frame edge textures.
 */
final class FrameEdgeTextures {
    /**
     * These values index the Edge array and supply the number in each edge sprite's name suffix.
     */
    static final int TOP = 0;
    static final int BOTTOM = 1;
    static final int LEFT = 2;
    static final int RIGHT = 3;

    private static final Map<String, Edge[]> EDGES =
            new HashMap<String, Edge[]>();

    private FrameEdgeTextures() {
    }

    /**
     * After this, authored is false for every sprite until textures are registered again.
     */
    static void clear() {
        EDGES.clear();
    }

    static void register(final TextureMap map,
                          final String base,
                          final String rail,
                          final double ratio) {
        Edge[] edges = new Edge[4];
        for (int i = 0; i < 4; i++) {
            // For base "x" the sprites are named "x", "x_edge_1", "x_edge_2" and "x_edge_3". The
            // TOP sprite shares the base name, so it is itself authored.
            edges[i] = new Edge(base + (i == TOP ? ""
                : "_edge_" + i), rail, i, ratio);
        }
        // Registering the same base again replaces the earlier array.
        EDGES.put(base, edges);
        for (Edge edge : edges) {
            map.setTextureEntry(edge);
        }
    }

    static boolean authored(final TextureAtlasSprite sprite) {
        return sprite != null && EDGES.containsKey(sprite.func_94215_i());
    }

    /**
     * A null base gives null. Otherwise FrameEdgeMapping picks the edge index from the vertices.
     */
    static TextureAtlasSprite edge(final TextureAtlasSprite base,
                                 final double[]... verts) {
        if (base == null) {
            return null;
        }
        Edge[] edges = EDGES.get(base.func_94215_i());
        return edges == null ? base : edges[FrameEdgeMapping.edge(verts)];
    }

    /**
     * For a registered base, edge must be one of TOP, BOTTOM, LEFT or RIGHT, or the array access
     * fails.
     */
    static TextureAtlasSprite edge(final TextureAtlasSprite base,
                                     final int edge) {
        Edge[] edges = EDGES.get(base.func_94215_i());
        return edges == null ? base : edges[edge];
    }

    static TextureAtlasSprite map(final TextureAtlasSprite base,
                                    final double[]... verts) {
        if (!authored(base)) {
            return base;
        }
        TextureAtlasSprite sprite = edge(base, verts);
        // The cast holds because an authored base always resolves to an element of the Edge array.
        FrameEdgeMapping.map(((Edge) sprite).edge, verts);
        return sprite;
    }

    static BufferedImage crop(final BufferedImage rail,
                               final int edge) {
        return FrameEdgePixels.crop(rail, edge);
    }

    private static final class Edge extends TextureAtlasSprite {
        private final ResourceLocation source;
        private final int edge;
        private final double ratio;

        Edge(final String name,
             final String rail,
             final int edge,
             final double ratio) {
            super(name);
            // All four edges of a base read the same rail image under the mod's textures/blocks
            // folder.
            this.source = new ResourceLocation("evmevel", "textures/blocks/"
                + rail + ".png");
            this.edge = edge;
            this.ratio = ratio;
        }

        @Override
        public boolean hasCustomLoader(final IResourceManager m,
                                          final ResourceLocation r) {
            // Reporting a custom loader makes the atlas call load below instead of reading a file
            // named after the sprite.
            return true;
        }
        @Override
        public boolean load(final IResourceManager m,
                                 final ResourceLocation r,
                                 final Function<ResourceLocation,
                                     TextureAtlasSprite> getter) {
            try (InputStream in = m.func_110536_a(source)
                    .func_110527_b()) {
                BufferedImage image = TextureUtil.func_177053_a(in);
                double ratio = this.ratio;
                // A ratio above 1 keeps only the top rows: a 64x256 image with ratio 4 keeps 64
                // rows. The kept height is never below 1.
                if (ratio > 1D) {
                    image = image.getSubimage(0, 0, image.getWidth(),
                        Math.max(1, (int) Math.round(image.getHeight()
                            / ratio)));
                }
                image = crop(image, edge);
                // The sprite is fixed at 64x64, and getRGB reads exactly that region, so the
                // cropped image must be at least 64x64.
                func_110966_b(64);
                func_110969_c(64);
                // One slot per mipmap level plus the base; only level 0 is filled here.
                int[][] mips = new int[Minecraft.func_71410_x()
                    .field_71474_y.field_151442_I + 1][];
                mips[0] = image.getRGB(0, 0, 64, 64, null, 0, 64);
                func_110968_a(new ArrayList<int[][]>(
                    Collections.singletonList(mips)));
            } catch (IOException e) {
                // A read failure is rethrown unchecked, naming the rail image path.
                throw new IllegalStateException("Cannot load frame border "
                    + source, e);
            }
            return false;
        }
    }
}
