/*
 * Renders five programmable glass and wall item icons into a 256 by 128 offscreen framebuffer,
 * saves it as corner-glass-icons.png and checks each 16 by 16 slot. All GL attributes and both
 * matrices are pushed first and restored in the finally block. A failing check therefore still
 * leaves the main framebuffer bound and depth writes on.
 */
package com.evmevel.client;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.opengl.GL11;

final class CornerGlassIconChecks {
    static void run(Minecraft mc, File output) throws Exception {
        Framebuffer frame = new Framebuffer(256, 128, true);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // A depth range of 1000 to 3000, together with the -2000 translation below, puts item
        // rendering in the middle of that range.
        GlStateManager.func_179130_a(0.0D, 256.0D, 128.0D, 0.0D, 1000.0D, 3000.0D);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179109_b(0.0F, 0.0F, -2000.0F);
        try {
            frame.func_147610_a(true);
            GlStateManager.func_179132_a(true);
            // These components are 32, 48 and 64 out of 255. The scan does not depend on them,
            // because it reads the background from pixel 0,0, which lies left of and above every
            // slot.
            GlStateManager.func_179082_a(0.12549F, 0.188235F,
                0.25098F, 1.0F);
            GlStateManager.func_179086_m(16384 | 256);
            RenderHelper.func_74520_c();
            int cases = 0;
            String[] ids = {"programmable_glass", "programmable_corner_glass", "programmable_diagonal_corner_glass",
                    "programmable_corner_wall", "programmable_diagonal_corner_wall"};
            for (int i = 0; i < ids.length; i++) {
                // Icons sit 40 pixels apart starting at 20,16, at one pixel per unit in this
                // projection.
                mc.func_175599_af().func_180450_b(new ItemStack(Block.func_149684_b(
                    "evmevel:" + ids[i])), 20 + i * 40, 16);
            }
            RenderHelper.func_74518_a();
            BufferedImage image = ScreenShotHelper.func_186719_a(256, 128, frame);
            ImageIO.write(image, "png", new File(output, "corner-glass-icons.png"));
            int background = image.getRGB(0, 0);
            for (int i = 0; i < ids.length; i++) {
                int ink = 0;
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        // Only the exact background colour counts as empty; any other pixel is
                        // ink.
                        if (image.getRGB(20 + i * 40 + x, 16 + y) == background) continue;
                        ink++;
                        // Ink on the outer row or column of a slot fails at once, so each icon
                        // needs at least one pixel of padding on every side.
                        if (x == 0 || y == 0 || x == 15 || y == 15) {
                            throw new IllegalStateException("Corner icon touches slot edge id=" +
                                ids[i] + " x=" + x + " y=" + y);
                        }
                    }
                }
                // Fewer than 25 ink pixels, under 10 percent of the 256-pixel slot, counts as
                // barely visible.
                if (ink < 25) {
                    throw new IllegalStateException("Barely visible glass icon id=" +
                        ids[i] + " pixels=" + ink);
                }
                // cases reaches the id count only when every icon passes, since any failure throws
                // first.
                cases++;
            }
            System.out.println("[evmevel][reprolab] corner-glass-icons PASS padded variants=" +
                cases);
        } finally {
            // Modelview is popped, then projection, then the attribute stack, in the reverse of
            // the setup order.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            GL11.glPopAttrib();
            frame.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
        }
    }
}
