/*
 * Draws a textured frame border over the edges of screen quads and supplies the smaller quad that
 * screen content should fill inside it. Border widths come from ScreenFrameBorders for the frame's
 * front style. A tile in a multi-block group gets only the edges on the group's outside. content
 * caches the inset quad per tile and quad, and screen draws the eight outer nine-slice cells
 * through region; both leave alone quads for which applies is false.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableConsole;
import com.evmevel.blocks.BlockProgrammableHalfConsole;
import com.evmevel.blocks.BlockProgrammableInput;
import com.evmevel.blocks.ScreenChipSupport;
import com.evmevel.render.InputSurfaceLayout;
import com.evmevel.render.ScreenSurface;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityDisplayArm;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;

import org.lwjgl.opengl.GL11;

final class FrameSurfaceRenderer {
    /** Draws the border pass even when every edge is zero, for benchmarking. */
    private static final boolean LEGACY_BENCHMARK = Boolean.getBoolean("evmevel.benchmarkLegacyGlazing");
    /**
     * When set, screen draws nothing, though content still returns the inset quad.
     */
    static boolean suppressBorders;

    private FrameSurfaceRenderer() {
    }

    // Caches the inset quad per tile and source quad so it is not rebuilt every
    // frame; weak keys let removed tile entities be collected.
    private static final Map<TileEntityAnimatedScreenSelector, Map<ScreenSurface.Quad, Content>>
        CONTENT = new WeakHashMap<>();

    /**
     * Edge widths last used for one quad and the inset quad built from them.
     */
    private static final class Content {
        double l;
        double r;
        double t;
        double b;
        ScreenSurface.Quad quad;
    }

    /**
     * Quads are compared by identity, so only the exact instances returned by
     * geometry().surface(1), ScreenSurface.input and ScreenChipSupport.deck are excluded; blocks
     * other than consoles keep every other quad.
     */
    static boolean applies(TileEntityAnimatedScreenSelector tile, ScreenSurface.Quad quad) {
        // The arm's surface 1 gets no frame border.
        if (tile instanceof TileEntityDisplayArm
                && quad == ((TileEntityDisplayArm) tile).geometry().surface(1)) return false;
        Block block = tile.func_145838_q();
        // Console input and chip deck quads get no frame border.
        return !(block instanceof BlockProgrammableConsole
            || block instanceof BlockProgrammableHalfConsole)
            || (quad != ScreenSurface.input(InputSurfaceLayout.halfConsoleFront())
                && quad != ScreenChipSupport.deck());
    }

    static ScreenSurface.Quad content(TileEntityAnimatedScreenSelector tile,
            ScreenSurface.Quad quad) {
        // Returns quad unchanged when there is no front frame or the quad is excluded.
        if (!tile.frameAppearance.hasFront() || !applies(tile, quad)) return quad;
        double[] b = ScreenFrameBorders.get(tile.frameAppearance.front);
        GlassSurfaceGroups.Layout layout = tile.frameAppearance.tile
            ? new GlassSurfaceGroups.Layout(0, 0, 1, 1)
            : ScreenSurfaceGroups.frameLayout(tile);
        // Only outer edges get a border: left on column 0, right on the last column, top on the
        // last row and bottom on row 0. In a 2x2 group the tile at column 0, row 1 keeps only its
        // left and top widths; a frame with tile set treats each block as a 1x1 group.
        double l = layout.column == 0 ? b[0] : 0.0;
        double r = layout.column == layout.columns - 1 ? b[1] : 0.0;
        double t = layout.row == layout.rows - 1 ? b[2] : 0.0;
        double d = layout.row == 0 ? b[3] : 0.0;
        Map<ScreenSurface.Quad, Content> entries = CONTENT.computeIfAbsent(tile, k -> new IdentityHashMap<>());
        Content c = entries.computeIfAbsent(quad, k -> new Content());
        // The inset is rebuilt only when an edge width changed, for example when the tile's place
        // in its group changes; otherwise the cached quad is reused.
        if (c.quad == null || c.l != l || c.r != r || c.t != t || c.b != d) {
            c.l = l; c.r = r; c.t = t; c.b = d;
            c.quad = ScreenSurface.inset(quad, l, r, t, d);
        }
        return c.quad;
    }

    static void screen(TileEntityAnimatedScreenSelector tile, ScreenSurface.Quad quad) {
        screen(tile, quad, false);
    }

    static void screen(TileEntityAnimatedScreenSelector tile, ScreenSurface.Quad quad,
            boolean ceiling) {
        FrameAppearance frame = tile.frameAppearance;
        if (!frame.hasFront() || suppressBorders || !applies(tile, quad)) return;
        GlassSurfaceGroups.Layout layout = frame.tile ? new GlassSurfaceGroups.Layout(0, 0, 1, 1)
            : ScreenSurfaceGroups.frameLayout(tile);
        boolean input = tile.func_145838_q() instanceof BlockProgrammableInput
            || tile.func_145838_q() instanceof BlockProgrammableHalfConsole;
        double[] border = ScreenFrameBorders.get(frame.front);
        double l = layout.column == 0 ? border[0] : 0.0;
        double r = layout.column == layout.columns - 1 ? border[1] : 0.0;
        double t = layout.row == layout.rows - 1 ? border[2] : 0.0;
        double d = layout.row == 0 ? border[3] : 0.0;
        // A tile with no edge on the group's outside draws nothing, unless the benchmark property
        // forces the pass.
        if (l == 0.0 && r == 0.0 && t == 0.0 && d == 0.0 && !LEGACY_BENCHMARK) return;
        // Lightmap coordinates are saved for restoring at the end; a frame with light above zero
        // draws at full block light and keeps the sky value.
        float oldBlock = OpenGlHelper.lastBrightnessX;
        float oldSky = OpenGlHelper.lastBrightnessY;
        if (frame.light() > 0) OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240F, oldSky);
        Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
        TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
            .func_110572_b(ScreenHousingTextures.texture(frame.front));
        GlStateManager.func_179147_l();
        GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // The alpha threshold drops to 0.01 for this pass and returns to 0.1 afterwards; the
        // negative polygon offset pulls the border toward the camera so it wins the depth test
        // against the screen quad beneath it.
        GlStateManager.func_179092_a(516, 0.01F);
        GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
        GL11.glPolygonOffset(-6.0F, -6.0F);
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(GL11.GL_QUADS, BlockSurfaceFormat.get());
        // Culling is off for the pass, so a quad draws whatever its winding, which the ceiling
        // mirror reverses; it is turned back on at the end.
        GlStateManager.func_179129_p();
        // Nine-slice border: every cell except the centre.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (row == 1 && col == 1) continue;
                // Positions are cut with this tile's edge widths, but texture coordinates with the
                // frame's full widths. A cell with no extent, such as the left column when l is 0,
                // is skipped.
                double x0 = ScreenFrameBorders.cut(col, l, r);
                double x1 = ScreenFrameBorders.cut(col + 1, l, r);
                double y0 = ScreenFrameBorders.cut(row, t, d);
                double y1 = ScreenFrameBorders.cut(row + 1, t, d);
                if (x1 <= x0 || y1 <= y0) continue;
                region(b, quad, sprite, input, ceiling, FrameAppearance.aspect(frame.front),
                    x0, y0, x1, y1,
                    ScreenFrameBorders.cut(col, border[0], border[1]),
                    ScreenFrameBorders.cut(row, border[2], border[3]),
                    ScreenFrameBorders.cut(col + 1, border[0], border[1]),
                    ScreenFrameBorders.cut(row + 1, border[2], border[3]));
            }
        }
        // All cells are drawn in one batch; offset, alpha threshold, blending, culling and the
        // saved lightmap are then restored.
        Tessellator.func_178181_a().func_78381_a();
        GL11.glPolygonOffset(0.0F, 0.0F);
        GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
        GlStateManager.func_179092_a(516, 0.1F);
        GlStateManager.func_179084_k();
        GlStateManager.func_179089_o();
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, oldBlock, oldSky);
    }

    /**
     * Emits one quad in top-left, top-right, bottom-right, bottom-left order, with left, right,
     * top and bottom as fractions across quad. x comes from the top edge and y and z from the left
     * edge, and each vertex is lifted 0.06 along the normal.
     */
    static void region(BufferBuilder b, ScreenSurface.Quad quad, TextureAtlasSprite sprite,
        boolean input, boolean ceiling, double aspect, double left, double top, double right, double bottom,
        double u0, double v0, double u1, double v1) {
        for (int i = 0; i < 4; i++) {
            boolean rightVertex = i == 1 || i == 2;
            double x = rightVertex ? right : left;
            double y = i < 2 ? top : bottom;
            double px = quad.topLeft.x + (quad.topRight.x - quad.topLeft.x) * x + quad.nx * 0.06;
            double py = quad.topLeft.y + (quad.bottomLeft.y - quad.topLeft.y) * y + quad.ny * 0.06;
            double pz = quad.topLeft.z + (quad.bottomLeft.z - quad.topLeft.z) * y + quad.nz * 0.06;
            double u = rightVertex ? u1 : u0;
            double v = i < 2 ? v0 : v1;
            // Non-input surfaces mirror the texture horizontally.
            if (!input) u = 1.0 - u;
            // Ceilings mirror y to 32 - y and negate the normal's y. v is divided by aspect, so
            // with an aspect of 2 a v of 1 samples 8 of the sprite's 16 pixels.
            WorldSurface.vertex(b, px, ceiling ? 32.0 - py : py, pz,
                sprite.func_94214_a(u * 16.0),
                sprite.func_94207_b((v * 16.0) / aspect), quad.nx,
                ceiling ? -quad.ny : quad.ny, quad.nz);
        }
    }
}
