/*
 * Renders the programmable stairs item icon for 15 combinations of tread (1, 2, 4, 8, 16) and roll
 * (0 to 2) into an offscreen 256 by 128 framebuffer, then reads the image back and checks each 16
 * by 16 slot. GL attributes and both matrices are saved before drawing and restored in the finally
 * block, even when a check fails. A slot fails if it paints fewer than 20 pixels or touches its
 * border; the PNG is written only when every slot passes.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ScreenShotHelper;

import org.lwjgl.opengl.GL11;

/** Draws every stair inventory icon variant and inspects the pixels. */
final class StairIconChecks {

    static void run(Minecraft client, File output) throws Exception {
        Framebuffer framebuffer = new Framebuffer(256, 128, true);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // One unit maps to one pixel with y growing downward; the depth range 1000 to 3000 with
        // the -2000 translation below keeps item geometry between the clip planes.
        GlStateManager.func_179130_a(0.0D, 256.0D, 128.0D, 0.0D, 1000.0D, 3000.0D);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179109_b(0.0F, 0.0F, -2000.0F);
        try {
            framebuffer.func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.12549F, 0.188235F, 0.25098F, 1.0F);
            // 16640 is GL_COLOR_BUFFER_BIT plus GL_DEPTH_BUFFER_BIT, giving a uniform background
            // and an empty depth buffer.
            GlStateManager.func_179086_m(16640);
            RenderHelper.func_74520_c();
            int cases = 0;
            for (int roll = 0; roll < 3; roll++) {
                for (int size = 0; size < 5; size++) {
                    ItemStack stack = new ItemStack(ModBlocks.PROGRAMMABLE_STAIRS);
                    NBTTagCompound block = new NBTTagCompound();
                    block.func_74768_a("StairTread", 1 << size);
                    block.func_74768_a("StairRoll", roll);
                    stack.func_77983_a("BlockEntityTag", block);
                    // Slots sit 40 pixels apart across and 32 down; size 4, roll 2 starts at (180,
                    // 80) and ends at (195, 95), inside the target.
                    client.func_175599_af().func_180450_b(stack,
                            20 + size * 40, 16 + roll * 32);
                }
            }
            RenderHelper.func_74518_a();
            BufferedImage icons = ScreenShotHelper.func_186719_a(
                    256, 128, framebuffer);
            // Pixel (0, 0) lies left of and above every slot, so it holds the clear colour.
            int background = icons.getRGB(0, 0);
            for (int roll = 0; roll < 3; roll++) {
                for (int size = 0; size < 5; size++) {
                    int painted = 0;
                    for (int x = 0; x < 16; x++) {
                        for (int y = 0; y < 16; y++) {
                            if (icons.getRGB(20 + size * 40 + x, 16 + roll * 32 + y) != background) {
                                painted++;
                                // A painted pixel on the outermost row or column means the icon
                                // has no padding inside its slot.
                                if (x == 0 || y == 0 || x == 15 || y == 15) {
                                    throw new IllegalStateException("Stair icon touches slot edge tread="
                                            + (1 << size) + " roll=" + roll + " x=" + x + " y=" + y);
                                }
                            }
                        }
                    }
                    if (painted < 20) {
                        throw new IllegalStateException("Empty stair icon");
                    }
                    cases++;
                }
            }
            ImageIO.write(icons, "png", new File(output, "stair-step-orientation-icons.png"));
            System.out.println("[evmevel][reprolab] stair-icons PASS padded variants=" + cases);
        } finally {
            // Matrix mode is still modelview, so this pops modelview before projection, undoing
            // the pushes in reverse order.
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(GL11.GL_MODELVIEW);
            GL11.glPopAttrib();
            framebuffer.func_147608_a();
            // Rebinds the client's main framebuffer so later rendering stops targeting the deleted
            // one.
            client.func_147110_a().func_147610_a(true);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179089_o();
        }
    }
}
