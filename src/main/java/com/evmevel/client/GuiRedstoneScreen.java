/*
 * Gives redstone screen configuration screens a shared GuiContainer base; it adds no state or
 * behaviour beyond passing the container to GuiContainer.
 */
package com.evmevel.client;

import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.inventory.Container;

/**
 * Base of the redstone screen configuration screens. The redstone screen GUI ids currently open
 * the screen selector's own screen (GuiHandler), so only the inline transmitter controls name it.
 */
public abstract class GuiRedstoneScreen extends GuiContainer {
	protected GuiRedstoneScreen(Container container) {
		super(container);
	}
}
