// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.fml.client.config;

import java.util.List;
import net.minecraft.client.gui.FontRenderer;

/** Drawing helpers; nothing is drawn here. */
public class GuiUtils {
    public static void drawHoveringText(List<String> textLines, int mouseX, int mouseY, int screenWidth, int screenHeight, int maxTextWidth, FontRenderer font) {}
}
