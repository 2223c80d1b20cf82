/*
 * Sends mouse drag, release and wheel events to the list from materialPicker, and falls back to
 * the superclass when there is no list or it declines a drag.
 */
package com.evmevel.client;

import java.io.IOException;

import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.Container;

import org.lwjgl.input.Mouse;

/** Shared drag and wheel routing for the material lists. */
abstract class GuiMaterialPicker extends GuiContainer {
	GuiMaterialPicker(Container container) {
		super(container);
	}

	/**
	 * May return null, in which case each handler behaves like the superclass.
	 */
	protected abstract HousingTextureList materialPicker();

	@Override
	protected void func_146273_a(int x, int y, int button, long elapsed) {
		HousingTextureList textures = materialPicker();
		// The superclass gets the drag only when the list's drag returns false.
		if (textures == null || !textures.drag(y)) {
			super.func_146273_a(x, y, button, elapsed);
		}
	}

	@Override
	protected void func_146286_b(int x, int y, int button) {
		HousingTextureList textures = materialPicker();
		if (textures != null)
			textures.release();
		super.func_146286_b(x, y, button);
	}

	@Override
	public void func_146274_d() throws IOException {
		super.func_146274_d();
		// The raw LWJGL position counts y up from the bottom, so y is scaled and flipped: an event
		// y of 0 gives field_146295_m - 1.
		HousingTextureList textures = materialPicker();
		if (textures != null)
			textures.wheel(Mouse.getEventX() * field_146294_l / field_146297_k.field_71443_c,
					field_146295_m - Mouse.getEventY() * field_146295_m / field_146297_k.field_71440_d - 1,
					Mouse.getEventDWheel());
	}
}
