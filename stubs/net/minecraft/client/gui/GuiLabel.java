// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class GuiLabel extends Gui {
    /**
     * Draws nothing, where the game draws the label's lines.
     */
    public void func_146159_a(Minecraft mc, int mouseX, int mouseY) {
    }
}
