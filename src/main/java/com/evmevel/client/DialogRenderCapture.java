/*
 * Draws a GUI screen into an offscreen framebuffer of the requested size and returns the pixels as
 * an image. It saves the caller's matrices and sets a top-left-origin projection. It then draws
 * the screen with fixed GL state, reads the pixels back, and restores the matrices, deletes the
 * temporary framebuffer and rebinds the main one.
 */
package com.evmevel.client;

import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.ScreenShotHelper;
import net.minecraftforge.client.event.GuiScreenEvent;

import org.lwjgl.opengl.GL11;

final class DialogRenderCapture {
    static BufferedImage image(Minecraft minecraft, GuiScreen screen, int width, int height) {
        Framebuffer frame = new Framebuffer(width, height, true);
        // Each matrix push here is undone by a pop in the finally block in reverse order, so the
        // caller's matrices survive even when drawing throws.
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(0.0D, width, height, 0.0D, -1000.0D, 1000.0D);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            // The new framebuffer is bound inside the try, so the finally block always rebinds the
            // main framebuffer afterwards.
            frame.func_147610_a(true);
            GlStateManager.func_179096_D();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(0.0F, 0.0F, 0.0F, 1.0F);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179098_w();
            GlStateManager.func_179140_f();
            GlStateManager.func_179097_i();
            GlStateManager.func_179129_p();
            GlStateManager.func_179084_k();
            GlStateManager.func_179141_d();
            GlStateManager.func_179092_a(516, 0.1F);
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            minecraft.field_71460_t.func_175072_h();
            // Container screens get synthetic Pre and Post draw events around the draw. The mouse
            // is placed at -1,-1, so nothing draws as hovered.
            if (screen instanceof GuiContainer)
                InlineTransmitterWidget.beforeDraw(new GuiScreenEvent.DrawScreenEvent.Pre(screen, -1, -1, 0.0F));
            screen.func_73863_a(-1, -1, 0.0F);
            if (screen instanceof GuiContainer)
                InlineTransmitterWidget.afterDraw(new GuiScreenEvent.DrawScreenEvent.Post(screen, -1, -1, 0.0F));
            // Queued drawing must complete before the pixels are read from the framebuffer.
            GL11.glFinish();
            return ScreenShotHelper.func_186719_a(width, height, frame);
        }
        finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            // The returned image was already read back, because the return expression is evaluated
            // before this block runs.
            frame.func_147608_a();
            minecraft.func_147110_a().func_147610_a(true);
        }
    }

    private DialogRenderCapture() { }
}
