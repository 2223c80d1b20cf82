/*
 * Adapts the shared diagonal porthole projection to BufferBuilder output: one static sink forwards
 * every projected quad to WorldSurface.quad. The static quad helpers draw a plain four-vertex quad
 * directly when no projection is given, and otherwise hand the vertices and the sink to the shared
 * projection.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.render.DiagonalPortholeProjection;
import com.evmevel.render.PanelQuadSink;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Emits diagonal porthole quads into a BufferBuilder through the shared
 * porthole projection.
 */
final class DiagonalPortholeMesh extends DiagonalPortholeProjection {
    /**
     * Stateless, so one instance serves every call.
     */
    private static final PanelQuadSink<BufferBuilder, TextureAtlasSprite> OUTPUT =
            new PanelQuadSink<BufferBuilder, TextureAtlasSprite>() {
                @Override
                public void quad(BufferBuilder buffer, TextureAtlasSprite material,
                        boolean frame, double[] tl, double[] tr,
                        double[] bl, double[] br) {
                    WorldSurface.quad(buffer, material, frame, tl, tr, bl, br);
                }
            };

    /**
     * Builds the projection with no corner.
     */
    DiagonalPortholeMesh(int size, boolean inverted, double fit,
            double fill, double[] blockMax) {
        this(size, inverted, fit, fill, blockMax, null);
    }

    DiagonalPortholeMesh(int size, boolean inverted, double fit,
            double fill, double[] blockMax, BlockProgrammableWall.Corner corner) {
        super(size, inverted, fit, fill, blockMax, corner);
    }

    /**
     * Same as the full helper, with invert set to false.
     */
    static void quad(BufferBuilder buffer, TextureAtlasSprite material,
            boolean frame, DiagonalPortholeMesh projection, double[]... vertices) {
        quad(buffer, material, frame, projection, false, vertices);
    }

    static void quad(BufferBuilder buffer, TextureAtlasSprite material,
            boolean frame, DiagonalPortholeMesh projection, boolean invert,
            double[]... vertices) {
        // The direct path needs both a null projection and exactly four vertices; any other count,
        // or any projection, goes through the shared projection.
        if (projection == null && vertices.length == 4) {
            WorldSurface.quad(buffer, material, invert, vertices);
            return;
        }
        DiagonalPortholeProjection.quad(OUTPUT, buffer, material, projection, invert, vertices);
    }
}
