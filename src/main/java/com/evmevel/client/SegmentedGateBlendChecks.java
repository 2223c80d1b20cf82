/*
 * Renders the placed gate columns offscreen three times: without glazing, with alpha-blended
 * glazing, and with glazing drawn unblended. Comparing the images pixel by pixel proves three
 * things. The glazing blends partially, columns without glazing draw nothing in the blend pass,
 * and a re-run reproduces the earlier blend image exactly. run does the comparison and writes the
 * images, while render builds each image in its own framebuffer and restores render pass, matrices
 * and the main framebuffer afterwards.
 */
package com.evmevel.client;

import com.evmevel.client.segmented.SegmentedDoorRenderer;
import com.evmevel.segmented.SegmentedDoorTile;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;

final class SegmentedGateBlendChecks {
    /**
     * Blend image from the previous run; every later run must match it pixel for pixel.
     */
    private static BufferedImage baseline;
    /**
     * Run counter that makes each set of output file names distinct.
     */
    private static int generation;

    static void run(Minecraft mc, BlockPos base, File output) throws Exception {
        BufferedImage off = render(mc, base, 0); BufferedImage blend = render(mc, base, 1); BufferedImage opaque = render(mc, base, 2);
        int changed = 0, fractional = 0;
        // With 744 pixels across 12.4 projection units (60 pixels per unit), x 552 to 731 covers
        // units 9.0 to 12.0.
        for (int y = 0; y < blend.getHeight(); y++) for (int x = 552; x < 732; x++) {
            int q = off.getRGB(x, y), w = blend.getRGB(x, y), o = opaque.getRGB(x, y);
            if (q != w) changed++;
            // Only pixels that the glazing changed and that also differ from the unblended draw
            // are tested for a partial alpha.
            if (q != w && w != o) {
                double alpha = -1.0D; boolean solved = true;
                for (int shift : new int[]{0, 8, 16}) {
                    // Shifts 0, 8 and 16 take the blue, green and red bytes, and each gives alpha
                    // = (seen - bg) / (full - bg). For example, background 100, unblended 200 and
                    // blended 150 give 0.5. Channels where unblended and background differ by less
                    // than 12 are skipped, and the rest must agree within 0.08.
                    int bg = q >> shift & 255, seen = w >> shift & 255, full = o >> shift & 255;
                    if (Math.abs(full - bg) >= 12) {
                        double value = (double) (seen - bg) / (full - bg);
                        if (alpha < 0.0D) alpha = value; else solved &= Math.abs(value - alpha) < 0.08D;
                    }
                }
                // If no channel qualifies, alpha stays -1 and the pixel is not counted.
                if (solved && alpha > 0.01D && alpha < 0.99D) fractional++;
            }
        }
        if (changed < 1000 || fractional < 1000) throw new AssertionError("Actual Source glazing blend changed=" + changed + " fractional=" + fractional);
        // Every pixel left of x 540 must be identical with and without the blend pass.
        for (int x = 0; x < 540; x++) for (int y = 0; y < blend.getHeight(); y++) if (off.getRGB(x, y) != blend.getRGB(x, y)) throw new AssertionError("Latent gate window leaked into alpha pass");
        if (baseline != null) for (int y = 0; y < blend.getHeight(); y++) for (int x = 0; x < blend.getWidth(); x++) if (baseline.getRGB(x, y) != blend.getRGB(x, y)) throw new AssertionError("Source row/material reload pixel differs at " + x + "," + y);
        baseline = blend; generation++;
        ImageIO.write(blend, "png", new File(output, "shot_segmented_supplied_gates_blend_" + generation + ".png"));
        ImageIO.write(off, "png", new File(output, "shot_segmented_supplied_gates_no_image_" + generation + ".png"));
        ImageIO.write(opaque, "png", new File(output, "shot_segmented_supplied_gates_opaque_negative_" + generation + ".png"));
        System.out.println("[evmevel][reprolab] segmented-gate-blend PASS generation=" + generation + " changed=" + changed + " fractional=" + fractional + " actualPlacedRows/modelPass0/glazingPass1/opaqueEdges/opaqueImageNegative");
    }

    private static BufferedImage render(Minecraft mc, BlockPos base, int mode) {
        // The prior render pass is saved so that the finally block can restore it.
        Framebuffer frame = new Framebuffer(744, 204, true); int oldPass = MinecraftForgeClient.getRenderPass(); SegmentedDoorRenderer renderer = new SegmentedDoorRenderer();
        // Matrix mode 5889 is the GL projection stack and 5888 the model-view stack; both are
        // pushed here and popped in finally.
        GlStateManager.func_179128_n(5889); GlStateManager.func_179094_E(); GlStateManager.func_179096_D(); GlStateManager.func_179130_a(-.2D, 12.2D, -2.2D, 1.2D, -8.0D, 8.0D);
        GlStateManager.func_179128_n(5888); GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            frame.func_147610_a(true); GlStateManager.func_179096_D(); GlStateManager.func_179132_a(true); GlStateManager.func_179082_a(.125F, .1875F, .25F, 1.0F);
            // 16640 clears the colour and depth buffers together.
            GlStateManager.func_179086_m(16640); GlStateManager.func_179126_j(); GlStateManager.func_179098_w(); GlStateManager.func_179129_p(); GlStateManager.func_179140_f();
            GlStateManager.func_179106_n(); GlStateManager.func_179118_c(); GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            mc.field_71460_t.func_175072_h(); mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            for (int pass = 0; pass < 2; pass++) {
                // Mode 0 skips pass 1 entirely, which gives the image without glazing.
                if (pass == 1 && mode == 0) continue;
                ForgeHooksClient.setRenderPass(pass);
                // Mode 1 draws pass 1 with source-alpha blending and no depth writes, while mode 2
                // draws it with blending off to give the unblended image. Depth is written only in
                // pass 0.
                if (pass == 1 && mode == 1) { GlStateManager.func_179147_l(); GlStateManager.func_187428_a(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO); GlStateManager.func_179132_a(false); }
                else { GlStateManager.func_179084_k(); GlStateManager.func_179132_a(pass == 0); }
                for (int style = 0; style < 4; style++) for (int column = 0; column < 3; column++) {
                    // Style s, column c is read from base plus (s * 5 + c, 2, 0) and drawn with
                    // index s * 3 + c.
                    SegmentedDoorTile root = SegmentedDoorTile.at(mc.field_71441_e, base.func_177982_a(style * 5 + column, 2, 0));
                    if (root == null || !root.ready()) throw new AssertionError("Missing placed framebuffer column");
                    // Draw mode 7 is GL quads.
                    BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c(); buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
                    renderer.renderUncached(root, style * 3 + column, 0.0D, 0.0D, 0.0F, buffer); int vertices = buffer.func_178989_h();
                    // The first three styles must emit no vertices in the glazing pass.
                    if (style < 3 && pass == 1 && vertices != 0) throw new AssertionError("Gate alpha geometry despite latent-only window");
                    Tessellator.func_178181_a().func_78381_a();
                }
            }
            // glFinish waits for all drawing to complete, so the GL error check covers the whole
            // render.
            GL11.glFinish(); if (GL11.glGetError() != GL11.GL_NO_ERROR) throw new AssertionError("Source supplied gate framebuffer GL error");
            return ScreenShotHelper.func_186719_a(744, 204, frame);
        } finally { ForgeHooksClient.setRenderPass(oldPass); GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5889); GlStateManager.func_179121_F(); GlStateManager.func_179128_n(5888); frame.func_147608_a(); mc.func_147110_a().func_147610_a(true); }
    }
}
