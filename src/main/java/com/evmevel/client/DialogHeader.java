/*
 * Draws the dialog logo texture inside a header, with size and position taken from DialogStyle for
 * the given header height, and restores lighting afterwards when it was on.
 */
package com.evmevel.client;

import com.evmevel.ui.DialogStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.opengl.GL11;

/** Draws the brand logo in dialog headers. */
public final class DialogHeader {
    private static final ResourceLocation LOGO =
            new ResourceLocation("evmevel", "textures/gui/vandor_logo.png");

    private DialogHeader() { }

    /**
     * Uses a default header height of 24.
     */
    public static void logo(int left, int top, int width) {
        logo(left, top, width, 24);
    }

    public static void logo(int left, int top, int width, int headerHeight) {
        // Lighting is switched off for the draw and restored only if it was on.
        boolean lighting = GL11.glIsEnabled(GL11.GL_LIGHTING);
        GlStateManager.func_179140_f();
        try {
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179090_x();
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            Minecraft.func_71410_x().func_110434_K().func_110577_a(LOGO);
            // The flags passed here are set on the bound texture before drawing.
            Minecraft.func_71410_x().func_110434_K().func_110581_b(LOGO)
                    .func_174936_b(false, false);
            GlStateManager.func_179131_c(1f, 1f, 1f, 1f);
            GlStateManager.func_179147_l();
            int h = DialogStyle.logoHeight(headerHeight);
            int w = DialogStyle.logoWidth(headerHeight);
            // Width and height are passed both as draw size and texture size, so the whole image
            // is mapped onto the w by h rectangle.
            Gui.func_146110_a(DialogStyle.logoLeft(left, width, headerHeight),
                    DialogStyle.logoTop(top, headerHeight),
                    0f, 0f, w, h, w, h);
            GlStateManager.func_179084_k();
        } finally {
            // In a finally block so the lighting state is restored even if drawing throws.
            if (lighting) GlStateManager.func_179145_e();
        }
    }
}
