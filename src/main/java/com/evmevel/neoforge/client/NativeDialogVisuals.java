package com.evmevel.neoforge.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.evmevel.ui.DialogStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared header, logo and dialog chrome for the native block GUIs.
 */
public final class NativeDialogVisuals {
	private static final ResourceLocation LOGO = ResourceLocation.parse("evmevel:textures/gui/vandor_logo.png");

	/**
	 * The header fill is skipped when its height is 0. The logo is sized from logoHeaderHeight,
	 * which is separate from the header height.
	 */
	public static void frame(GuiGraphics graphics, int left, int top, int width, int height, DialogStyle.Shell style) { graphics.fill(left, top, left + width, top + height, style.body); if (style.headerHeight > 0) graphics.fill(left, top, left + width, top + style.headerHeight, style.header); logo(graphics, left, top, width, style.logoHeaderHeight);
	}

	public static void panel(GuiGraphics graphics, Font font, Component title, int left, int top, int width, int height, DialogStyle.Shell style) { frame(graphics, left, top, width, height, style); graphics.drawString(font, title, left + style.titleX, top + style.titleY, 0xFFFFFFFF, false);
	}

	public static void logo(GuiGraphics graphics, int left, int top, int width, int headerHeight) {
		// A zero-size logo returns before any render state is changed.
		int h = DialogStyle.logoHeight(headerHeight), w = DialogStyle.logoWidth(headerHeight); if (h <= 0 || w <= 0) return;
		// Commit pending draws before changing the logo texture filter and blend state.
		graphics.flush();
		Minecraft.getInstance().getTextureManager().bindForSetup(LOGO);
		// Nearest filtering with no mipmaps keeps the logo's pixels sharp when scaled.
		Minecraft.getInstance().getTextureManager().getTexture(LOGO).setFilter(false, false);
		RenderSystem.setShaderColor(1, 1, 1, 1); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); graphics.blit(LOGO, DialogStyle.logoLeft(left, width, headerHeight), DialogStyle.logoTop(top, headerHeight), 0, 0, w, h, w, h);
		// Flush the logo before blending is turned off again.
		graphics.flush(); RenderSystem.disableBlend();
	}

	/** Tab with a two-pixel baseline; colours depend on the enabled and hovered state. */
	public static void tab(GuiGraphics graphics, Font font, String label, int left, int top, int width, int height, boolean enabled, int mouseX, int mouseY) {
		// The hover test is half-open, matching the filled area.
		boolean hovered = mouseX >= left && mouseY >= top && mouseX < left + width && mouseY < top + height;
		graphics.fill(left, top, left + width, top + height, DialogStyle.tabBody(enabled, hovered));
		graphics.fill(left, top + height - 2, left + width, top + height, DialogStyle.tabLine(enabled));
		graphics.drawCenteredString(font, label, left + width / 2, top + (height - 8) / 2, DialogStyle.tabText(enabled));
	}

	/** Horizontal track with a thumb placed at the clamped selected value out of maximum. */
	public static void lightSlider(GuiGraphics graphics, int left, int top, int width, int selected, int maximum) { graphics.fill(left, top + 4, left + width, top + 10, 0xFF555560); int thumb = left + Math.round(width * Math.max(0, Math.min(maximum, selected)) / (float) Math.max(1, maximum)); graphics.fill(thumb - 3, top, thumb + 3, top + 14, 0xFFB8D7E8);
	}

	private NativeDialogVisuals() {}
}
