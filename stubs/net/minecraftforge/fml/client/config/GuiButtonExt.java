// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.client.config;

import net.minecraft.client.gui.GuiButton;

/**
 * This stub draws as a plain GuiButton; Forge's GuiButtonExt draws its own texture stretched to
 * any size and trims text too long for the button.
 */
public class GuiButtonExt extends GuiButton {
    public GuiButtonExt(int id, int xPos, int yPos, String displayString) { super(id, xPos, yPos, displayString); }
    public GuiButtonExt(int id, int xPos, int yPos, int width, int height, String displayString) { super(id, xPos, yPos, width, height, displayString); }
}
