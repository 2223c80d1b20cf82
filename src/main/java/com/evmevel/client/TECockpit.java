/*
 * Draws a cockpit block's animated model, then overlays its display surfaces in the block's
 * rotated frame. Each surface, or each half of a split surface, becomes a textured or dark quad
 * through panel. Active panes with choice -2 or lower can also get a control list from rows and a
 * vehicle instrument from vehicle. Both use pixel-space matrices built by matrix. Corner points
 * and matrices are cached per Surface in the static PLANES map. The GL state changed during
 * drawing is captured first and restored in a finally block.
 */
package com.evmevel.client;

import com.evmevel.client.cockpits.CockpitRenderer;
import com.evmevel.cockpit.CockpitData.Surface;
import com.evmevel.cockpit.CockpitScreenLayout;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityCockpit.Control;
import com.evmevel.tiles.TileEntityCockpit.Display;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Renders the cockpit model and the display surfaces on top of it: textured screens, control
 * lists and vehicle instruments.
 */
public final class TECockpit extends TileEntitySpecialRenderer<TileEntityCockpit> {
    /** Full-texture UV rectangle used for blank panes. */
    private static final double[] FULL_UV = {0, 1, 0, 1};
    /** Surface-corner parameters in quad winding order. */
    private static final double[][] UV_CORNERS = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    /** Per-surface cache of corner geometry and pixel matrices. */
    private static final Map<Surface, PlaneCache> PLANES = new WeakHashMap<>();

    /** Client-only cache of a plane's corners, authored height and pixel matrices. */
    private static final class PlaneCache {
        /**
         * Holds the four corners from plane.point in UV_CORNERS order, so panel's vertex loop can
         * index corners and texture parameters together.
         */
        final net.minecraft.util.math.Vec3d[] corners = new net.minecraft.util.math.Vec3d[4];
        /**
         * Keyed by the packed width/height value computed in matrix.
         */
        final Map<Integer, FloatBuffer> matrices = new HashMap<>();
        final int authoredHeight;

        PlaneCache(Surface plane) {
            // Height of the layout built with zero rows; vehicle passes it to the instrument to
            // size its drawing area.
            this.authoredHeight = new CockpitScreenLayout(plane, 0).height;
            for (int i = 0; i < 4; i++) {
                this.corners[i] = plane.point(UV_CORNERS[i][0], UV_CORNERS[i][1]);
            }
        }
    }

    /**
     * Builds a pixel-space transform for a plane: origin at its top-left corner, slightly offset
     * along the normal, x along {@code u} and y down along {@code v}, one unit per pixel of the
     * given size.
     */
    private static FloatBuffer matrix(Surface plane, int width, int height) {
        // Creates the plane's cache on first use; later calls reuse its stored matrices.
        PlaneCache cache = PLANES.computeIfAbsent(plane, PlaneCache::new);
        // Packs both sizes into one key, e.g. 128 by 96 gives 128*65536+96 = 8388704.
        int key = width * 65536 + height;
        FloatBuffer matrix = cache.matrices.get(key);
        if (matrix == null) {
            // Origin is the plane point at (0, 1), lifted 0.0005 along the normal so pixel content
            // sits just in front of the pane.
            net.minecraft.util.math.Vec3d o = plane.point(0.0, 1.0).func_178787_e(plane.normal.func_186678_a(0.0005));
            // With this scale, x running from 0 to width spans the whole u vector.
            net.minecraft.util.math.Vec3d u = plane.u.func_186678_a(1.0 / width);
            // Negated so y grows downward from the origin; y equal to height lands one full v
            // vector below it.
            net.minecraft.util.math.Vec3d v = plane.v.func_186678_a(-1.0 / height);
            // Depth uses the same scale as the horizontal pixel step.
            net.minecraft.util.math.Vec3d n = plane.normal.func_186678_a(1.0 / width);
            matrix = BufferUtils.createFloatBuffer(16);
            // Each group of four floats is one matrix column (u, v, normal, origin), since GL
            // expects column-major order.
            matrix.put(new float[] {(float) u.field_72450_a, (float) u.field_72448_b, (float) u.field_72449_c, 0,
                (float) v.field_72450_a, (float) v.field_72448_b, (float) v.field_72449_c, 0,
                (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c, 0,
                (float) o.field_72450_a, (float) o.field_72448_b, (float) o.field_72449_c, 1}).flip();
            cache.matrices.put(key, matrix);
        }
        // Cached buffers are shared between calls, so the position is rewound before each one is
        // handed to GL.
        matrix.rewind();
        return matrix;
    }

    /**
     * One reused buffer receives the current GL colour on each render call.
     */
    private static final FloatBuffer COLOR_SCRATCH = BufferUtils.createFloatBuffer(16);

    @Override
    public void func_192841_a(TileEntityCockpit tile, double x, double y, double z, float partial, int stage, float alpha) {
        // Nothing is drawn, not even the model, unless the tile reports a live block.
        if (!tile.hasLiveBlock()) return;
        int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);

        EnumFacing facing = tile.facing();
        CockpitRenderer.renderAnimated(tile.modelId(), x, y, z, facing, light, id -> tile.visualDetent(id, partial), tile.sideTexture(), tile.getHeight());

        // Save the GL state changed below so it can be restored afterwards.
        float oldBrightnessX = OpenGlHelper.lastBrightnessX;
        float oldBrightnessY = OpenGlHelper.lastBrightnessY;
        boolean oldLighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        boolean oldCull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean oldBlend = GL11.glIsEnabled(GL11.GL_BLEND);
        int oldActiveTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        // The default texture unit is made active before its binding is read, so oldTexture
        // belongs to that unit.
        GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
        int oldTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        FloatBuffer oldColor = COLOR_SCRATCH;
        oldColor.clear();
        GL11.glGetFloat(GL11.GL_CURRENT_COLOR, oldColor);

        GlStateManager.func_179094_E();
        try {
            // Translating to the block centre, rotating, then translating back turns the frame
            // about the block's vertical axis: EAST -90, WEST 90, SOUTH 180, any other facing 0
            // degrees.
            GlStateManager.func_179137_b(x + 0.5, y, z + 0.5);
            float yaw = facing == EnumFacing.EAST ? -90F : facing == EnumFacing.WEST ? 90F
                    : facing == EnumFacing.SOUTH ? 180F : 0F;
            GlStateManager.func_179114_b(yaw, 0F, 1F, 0F);
            GlStateManager.func_179137_b(-0.5, 0, -0.5);
            // Panes are drawn unlit, double-sided, untinted and at full brightness.
            GlStateManager.func_179140_f();
            GlStateManager.func_179129_p();
            GlStateManager.func_179131_c(1F, 1F, 1F, 1F);
            // A lightmap value of 240 on both axes draws the panes at full brightness whatever the
            // light at the block.
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, 240f, 240f);
            for (Surface surface : tile.data().surfaces) {
                Display screen = tile.display(surface.id);
                // A split display draws both halves with the same Display; the bottom flag picks
                // the half's choice and its control rows.
                if (screen.split) {
                    panel(tile, surface.half(false), screen, false, partial);
                    panel(tile, surface.half(true), screen, true, partial);
                } else {
                    panel(tile, surface, screen, false, partial);
                }
            }
        } finally {
            GlStateManager.func_179121_F();
            OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, oldBrightnessX, oldBrightnessY);
            // The texture is rebound while the default unit is still active, before the old active
            // unit is restored, so the binding goes back to the unit it came from.
            GlStateManager.func_179144_i(oldTexture);
            GlStateManager.func_179138_g(oldActiveTexture);
            if (oldLighting) GlStateManager.func_179145_e(); else GlStateManager.func_179140_f();
            if (oldCull) GlStateManager.func_179089_o(); else GlStateManager.func_179129_p();
            if (oldBlend) GlStateManager.func_179147_l(); else GlStateManager.func_179084_k();
            GlStateManager.func_179131_c(oldColor.get(0), oldColor.get(1), oldColor.get(2), oldColor.get(3));
        }
    }

    private static void panel(TileEntityCockpit tile, Surface plane, Display screen, boolean bottom, float partial) {
        int choice = screen.choice(bottom);
        // Negative choices and inactive screens draw a dark untextured pane.
        boolean blank = choice < 0 || !screen.active;
        // With FULL_UV, bindDisplay is not called and no texture is bound.
        double[] uv = blank ? FULL_UV : TEAnimatedScreenSelector.bindDisplay(tile, choice, true, screen.animated, screen.speed);
        if (blank) GlStateManager.func_179090_x();
        // Only planes whose role is "screen" move, downward by 0.75 times tile.screens(partial); a
        // value of 1 lowers them 0.75 blocks.
        double depress = "screen".equals(plane.role) ? -0.75 * tile.screens(partial) : 0;
        // Only the touch_right_keyboard plane of the cockpit design slides, along z, by
        // tile.seatSlide(partial).
        double seatSlide = tile.design().equals("cockpit")
                && plane.id.equals("touch_right_keyboard") ? tile.seatSlide(partial) : 0;
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        // Mode 7 is GL_QUADS, one quad from four vertices with position, texture, colour and
        // normal.
        buffer.func_181668_a(7, DefaultVertexFormats.field_181712_l);
        PlaneCache cache = PLANES.computeIfAbsent(plane, PlaneCache::new);
        // A blank pane has texturing off and a black vertex colour, so it comes out dark.
        float bright = blank ? 0 : 1;
        for (int i = 0; i < 4; i++) {
            double[] p = UV_CORNERS[i];
            net.minecraft.util.math.Vec3d v = cache.corners[i];
            // Texture u runs from uv[2] to uv[3] and v from uv[1] to uv[0]; with FULL_UV, corner
            // (0,0) samples (0,1) and corner (1,1) samples (0,0).
            buffer.func_181662_b(v.field_72450_a, v.field_72448_b + depress, v.field_72449_c + seatSlide)
                    .func_187315_a(uv[2] + p[0] * (uv[3] - uv[2]), uv[1] + p[1] * (uv[0] - uv[1]))
                    .func_181666_a(bright, bright, bright, 1).func_181663_c((float) plane.normal.field_72450_a, (float) plane.normal.field_72448_b, (float) plane.normal.field_72449_c).func_181675_d();
        }
        Tessellator.func_178181_a().func_78381_a();
        // Texturing is turned back on here because the overlays drawn below need it.
        if (blank) GlStateManager.func_179098_w();
        // The control list and vehicle instruments follow the pane's lift and slide.
        if (screen.active && choice <= -2) {
            GlStateManager.func_179094_E();
            try {
                GlStateManager.func_179137_b(0, depress, seatSlide);
                // Choice -2 alone gets the control list; forChoice then decides whether the same
                // choice also has an instrument.
                if (choice == -2) rows(tile, plane, screen, bottom);
                VehicleInstrument instrument = VehicleInstrument.forChoice(choice);
                if (instrument != null) {
                    vehicle(tile, plane, instrument, screen.split, cache.authoredHeight);
                }
            } finally {
                GlStateManager.func_179121_F();
            }
        }
    }

    private static void vehicle(TileEntityCockpit tile, Surface plane, VehicleInstrument instrument, boolean split, int authoredHeight) {
        // The instrument gets whether the plane's role is "touch" and the authored height, and
        // returns the pixel height of its drawing area, which is always 128 wide.
        int height = instrument.cockpitHeight(split, "touch".equals(plane.role), authoredHeight);
        FloatBuffer matrix = matrix(plane, 128, height);
        GlStateManager.func_179094_E();
        GlStateManager.func_179110_a(matrix);
        RedstoneScreenRenderer.drawVehicleSelection(instrument, tile.func_145831_w(), tile.func_174877_v(), height);
        GlStateManager.func_179121_F();
    }

    private static void rows(TileEntityCockpit tile, Surface plane, Display screen, boolean bottom) {
        // The layout depends on how many controls this half holds; its height sets the vertical
        // pixel scale.
        CockpitScreenLayout layout = new CockpitScreenLayout(plane, screen.count(bottom));
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179110_a(matrix(plane, 128, layout.height));
            GlStateManager.func_179147_l();
            // 770 and 771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA, so translucent colours
            // blend over the pane.
            GlStateManager.func_179120_a(770, 771, 1, 0);
            RedstoneScreenRenderer.bindWhite();
            BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
            buffer.func_181668_a(7, BlockSurfaceFormat.get());
            // Depths 0, 0.01 and 0.02 stack the background, row strips and widgets in front of
            // each other; a depth unit matches one horizontal pixel.
            RedstoneScreenRenderer.rect(buffer, 0, 0, 128, layout.height, 0, 0xFF071018);
            for (int row = 0; row < layout.rows; row++) {
                // The bottom half reads control ids starting at 3, e.g. plane "p" row 1 reads
                // "p/4" when bottom and "p/1" otherwise.
                Control c = tile.control(plane.id + "/" + ((bottom ? 3 : 0) + row));
                int y = layout.widgetTop(row);
                RedstoneScreenRenderer.rect(buffer, 4, layout.top(row) + 1, 124,
                        layout.bottom(row) - 1, 0.01, 0xFF1C2B37);
                // Kind 3 draws a battery gauge, kind 1 a slider and any other kind a single switch
                // box.
                if (c.kind == 3) {
                    RedstoneScreenRenderer.battery(buffer, y, c.level);
                } else if (c.kind == 1) {
                    for (int i = 0; i < 4; i++) {
                        // The four slider segments are 13 pixels wide on a 15-pixel step, from 61
                        // to 74 up to 106 to 119. A segment is lit when its sliderLevel is at or
                        // below the control's level.
                        RedstoneScreenRenderer.rect(buffer, 61 + i * 15, y + 1, 74 + i * 15,
                                y + 9, 0.02, c.sliderLevel(i) <= c.level ? 0xFF46D4B5 : 0xFF33434D);
                    }
                } else {
                    RedstoneScreenRenderer.rect(buffer, 98, y, 120, y + 10, 0.02,
                            c.level > 0 ? 0xFF46D4B5 : 0xFF33434D);
                }
            }
            // All quads are drawn in one batch before any text, so labels end up on top of the
            // widgets.
            Tessellator.func_178181_a().func_78381_a();
            FontRenderer font = Minecraft.func_71410_x().field_71466_p;
            if (layout.rows == 0) RedstoneScreenRenderer.text(font, "No controls", 8,
                    layout.height / 2 - 4, 0xB8C8D0);
            for (int row = 0; row < layout.rows; row++) {
                Control c = tile.control(plane.id + "/" + ((bottom ? 3 : 0) + row));
                int y = layout.widgetTop(row);
                // Labels are cut to 50 pixels for sliders, which need the space to their right,
                // and to 86 pixels otherwise.
                RedstoneScreenRenderer.text(font, font.func_78269_a(c.label, c.kind == 1 ? 50 : 86), 8,
                        y + 1, 0xFFFFFF);
                if (c.kind != 1 && c.kind != 3) {
                    // Switch-type controls read ON when level is positive; otherwise kind 2 reads
                    // GO and others read OFF. Text is dark when on and light when off.
                    RedstoneScreenRenderer.text(font, c.level > 0 ? "ON" : c.kind == 2 ? "GO" : "OFF",
                            100, y + 1, c.level > 0 ? 0x082419 : 0xE0E8EF);
                }
            }
        } finally {
            GlStateManager.func_179121_F();
            // Resets the current colour to opaque white after the rows are drawn.
            GlStateManager.func_179131_c(1, 1, 1, 1);
        }
    }
}
