/*
 * Draws a button from the dialog sprite sheet, using DialogButtonSkin to choose the regions and
 * text colour from the active and hovered state. Its Builder takes the place of Button.Builder, so
 * code that calls builder() gets this skinned button.
 */
package com.evmevel.neoforge.client;

import com.evmevel.ui.DialogButtonSkin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Button drawn with the dialog button sprite border and text colour.
 */
public class NativeDialogButton extends Button {
	/**
	 * The sprite sheet is read as a 200 by 60 texture in each blit.
	 */
	private static final ResourceLocation ART = ResourceLocation.parse("evmevel:textures/gui/source_buttons.png");

	public NativeDialogButton(int x, int y, int width, int height, Component title, OnPress press) {
		this(x, y, width, height, title, press, DEFAULT_NARRATION);
	}

	private NativeDialogButton(int x, int y, int width, int height, Component title, OnPress press, CreateNarration narration) {
		super(x, y, width, height, title, press, narration);
	}

	/**
	 * DialogButtonSkin chooses the regions to blit. The label is centred on an 8-pixel text line,
	 * so a 20-pixel button draws it 6 pixels down.
	 */
	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partial) { DialogButtonSkin.draw((x, y, w, h, u, v, sw, sh) -> graphics.blit(ART, x, y, w, h, u, v, sw, sh, 200, 60), getX(), getY(), getWidth(), getHeight(), active, isHovered()); graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, DialogButtonSkin.textColor(active, isHovered()));
	}

	public static NativeDialogButton.Builder builder(Component title, OnPress press) {
		return new Builder(title, press);
	}

	/**
	 * Every setter is overridden to store values here, because build() has to construct
	 * NativeDialogButton and not a plain Button.
	 */
	public static final class Builder extends Button.Builder {
		private final Component title;

		private final OnPress press;

		private int x;

		private int y;

		private int width = 150;

		private int height = 20;

		private Tooltip tooltip;

		private CreateNarration narration = DEFAULT_NARRATION;

		/**
		 * Button.Builder needs the title and callback too. The local copies are the ones build()
		 * uses.
		 */
		private Builder(Component title, OnPress press) {
			super(title, press);
			this.title = title;
			this.press = press;
		}

		public NativeDialogButton.Builder pos(int x, int y) {
			this.x = x;
			this.y = y;
			return this;
		}

		public NativeDialogButton.Builder width(int width) {
			this.width = width;
			return this;
		}

		public NativeDialogButton.Builder size(int width, int height) {
			this.width = width;
			this.height = height;
			return this;
		}

		public NativeDialogButton.Builder bounds(int x, int y, int width, int height) {
			return pos(x, y).size(width, height);
		}

		public NativeDialogButton.Builder tooltip(Tooltip tooltip) {
			this.tooltip = tooltip;
			return this;
		}

		public NativeDialogButton.Builder createNarration(CreateNarration narration) {
			this.narration = narration;
			return this;
		}

		@Override
		public Button build() {
			NativeDialogButton button = new NativeDialogButton(x, y, width, height, title, press, narration);
			button.setTooltip(tooltip);
			return button;
		}
	}
}
