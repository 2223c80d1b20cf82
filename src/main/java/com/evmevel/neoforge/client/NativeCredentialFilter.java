/*
 * Contract for a filter control that handles clicks within a given area, passes values to an int
 * setter, and draws itself with a selection.
 */
package com.evmevel.neoforge.client;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public interface NativeCredentialFilter {
	boolean click(double x, double y, int button, int left, int top, int width, IntConsumer set);

	void render(GuiGraphics graphics, Font font, int mouseX, int mouseY, int selected);
}
