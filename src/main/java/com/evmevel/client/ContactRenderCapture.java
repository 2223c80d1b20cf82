/*
 * Renders a chosen set of blocks and their tile entities into an offscreen 640×420 framebuffer
 * from a fixed angled orthographic view, and saves the result as a PNG. The view centres on the
 * box spanned by the first two positions. Opaque blocks are drawn in the first pass and
 * translucent blocks in the second. All GL matrix, attribute, render-pass and framebuffer state
 * changed here is restored in the finally block, even when rendering or writing the file throws.
 */
package com.evmevel.client;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.WorldVertexBufferUploader;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;

import org.lwjgl.opengl.GL11;

final class ContactRenderCapture {
    static void save(Minecraft mc, File output, String name, BlockPos first, BlockPos second,
                     BlockPos... extra) throws Exception {
        // Uses a 20-degree tilt about the X axis as the default elevation.
        save(mc, output, name, 20.0F, first, second, extra);
    }

    static void save(Minecraft mc, File output, String name, float elevation,
                     BlockPos first, BlockPos second, BlockPos... extra) throws Exception {
        // A LinkedHashSet drops repeated positions but keeps insertion order, so first and second
        // are always drawn and are drawn first.
        Set<BlockPos> positions = new LinkedHashSet<BlockPos>();
        positions.add(first);
        positions.add(second);
        positions.addAll(Arrays.asList(extra));
        Framebuffer frame = new Framebuffer(640, 420, true);
        // The current Forge render pass is saved so the finally block can put it back after the
        // loop overwrites it.
        int pass = MinecraftForgeClient.getRenderPass();
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // The 3.0 by 1.96875 view volume has the framebuffer's aspect ratio: 3.0 × 420 / 640 =
        // 1.96875, so blocks are not stretched.
        GlStateManager.func_179130_a(-1.5D, 1.5D, -0.984375D, 0.984375D, -10.0D, 10.0D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        try {
            frame.func_147610_a(true);
            GlStateManager.func_179082_a(0.16F, 0.18F, 0.20F, 1.0F);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179086_m(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GlStateManager.func_179126_j();
            GlStateManager.func_179140_f();
            // The tilt is applied before the fixed 145-degree yaw, so it is applied to the model
            // after the yaw.
            GlStateManager.func_179114_b(elevation, 1.0F, 0.0F, 0.0F);
            GlStateManager.func_179114_b(145.0F, 0.0F, 1.0F, 0.0F);
            // This centres the box between first and second on the origin. For example, with first
            // at x=0 and second at x=2, the blocks cover 0 to 3 and the shift is -0.5 - 1 = -1.5.
            GlStateManager.func_179137_b(-0.5D - (second.func_177958_n() - first.func_177958_n()) / 2.0D,
                    -0.5D - (second.func_177956_o() - first.func_177956_o()) / 2.0D,
                    -0.5D - (second.func_177952_p() - first.func_177952_p()) / 2.0D);
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            for (int renderPass = 0; renderPass < 2; renderPass++) {
                mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                GlStateManager.func_179140_f();
                GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
                // Depth is written only in the opaque pass, so translucent blocks are depth-tested
                // against opaque ones but do not hide each other.
                GlStateManager.func_179132_a(renderPass == 0);
                if (renderPass == 1) {
                    GlStateManager.func_179147_l();
                    // Standard source-alpha / one-minus-source-alpha blending for the translucent
                    // pass.
                    GlStateManager.func_179120_a(770, 771, 1, 0);
                }
                BufferBuilder buffer = new BufferBuilder(8192);
                buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
                // Shifts the vertices so that first sits at the origin, matching the offsets
                // passed to the tile entity renderers below.
                buffer.func_178969_c(-first.func_177958_n(), -first.func_177956_o(), -first.func_177952_p());
                for (BlockPos position : positions) {
                    boolean translucent = mc.field_71441_e.func_180495_p(position).func_177230_c().func_180664_k()
                            == BlockRenderLayer.TRANSLUCENT;
                    // Each block is emitted in exactly one pass: translucent-layer blocks in pass
                    // 1, all others in pass 0.
                    if (translucent == (renderPass == 1)) {
                        mc.func_175602_ab().func_175018_a(mc.field_71441_e.func_180495_p(position),
                                position, mc.field_71441_e, buffer);
                    }
                }
                buffer.func_178977_d();
                new WorldVertexBufferUploader().func_181679_a(buffer);
                // Tile entities check the Forge render pass through shouldRenderInPass, so the
                // pass is set before they are drawn.
                ForgeHooksClient.setRenderPass(renderPass);
                for (BlockPos position : positions) {
                    TileEntity tile = mc.field_71441_e.func_175625_s(position);
                    if (tile != null && tile.shouldRenderInPass(renderPass)) {
                        TileEntitySpecialRenderer<TileEntity> renderer =
                                TileEntityRendererDispatcher.field_147556_a.func_147547_b(tile);
                        if (renderer != null) {
                            renderer.func_192841_a(tile, position.func_177958_n() - first.func_177958_n(),
                                    position.func_177956_o() - first.func_177956_o(),
                                    position.func_177952_p() - first.func_177952_p(),
                                    0.0F, -1, 1.0F);
                        }
                    }
                }
            }
            ImageIO.write(ScreenShotHelper.func_186719_a(640, 420, frame), "png",
                    new File(output, name + ".png"));
        } finally {
            ForgeHooksClient.setRenderPass(pass);
            // The modelview matrix is still current here, so it is popped first, then the
            // projection matrix.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GL11.glPopAttrib();
            frame.func_147608_a();
            // Rebinding the main framebuffer after deleting the offscreen one returns later
            // rendering to the screen.
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179126_j();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
