/*
 * A vanilla Button whose drawing is handed entirely to NativeDialogVisuals.tab, which receives the
 * caption as plain text, the bounds, the active flag and the mouse position, so the tab's look is
 * kept in that shared helper.
 */
package com.evmevel.neoforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A flat dialog tab, as DialogTabButton draws it on the legacy side: body, two-pixel baseline and a
 * centred label. A tab that is not active is the selected one.
 */
public class NativeDialogTabButton extends Button {
    public NativeDialogTabButton(int x, int y, int width, int height, Component title, OnPress press) {
        super(x, y, width, height, title, press, DEFAULT_NARRATION);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // getString() flattens the caption, so any styling on the Component is not passed on.
        NativeDialogVisuals.tab(graphics, Minecraft.getInstance().font, getMessage().getString(), getX(), getY(),
                getWidth(), getHeight(), active, mouseX, mouseY);
    }
}
