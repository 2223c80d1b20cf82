/*
 * Draws a button as a solid body with a one-pixel frame, both coloured by RedstoneActivation from
 * whether the button is active and hovered. The centred caption is coloured by the active flag
 * alone. Clicks and narration stay with the vanilla Button.
 */
package com.evmevel.neoforge.client;

import com.evmevel.ui.RedstoneActivation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The redstone activation button, drawn as RedstoneActivationButton is on the legacy side: a body
 * and a one-pixel border in the activation colours with the centred caption.
 */
public class NativeActivationButton extends Button {
    public NativeActivationButton(int x, int y, int width, int height, Component title, OnPress press) {
        super(x, y, width, height, title, press, DEFAULT_NARRATION);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        boolean hovered = isHovered();
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        graphics.fill(x, y, x + w, y + h, RedstoneActivation.body(active, hovered));
        int edge = RedstoneActivation.border(active, hovered);
        // The four edge strips are drawn over the body and overlap at the corners, so a width or
        // height of 2 leaves no body visible.
        graphics.fill(x, y, x + w, y + 1, edge);
        graphics.fill(x, y + h - 1, x + w, y + h, edge);
        graphics.fill(x, y, x + 1, y + h, edge);
        graphics.fill(x + w - 1, y, x + w, y + h, edge);
        // The caption's top sits at y + (h - 8) / 2, so a button 20 pixels high places it 6 pixels
        // down; integer division rounds odd gaps down.
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), x + w / 2, y + (h - 8) / 2,
                RedstoneActivation.text(active));
    }
}
