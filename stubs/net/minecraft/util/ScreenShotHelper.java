// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util;

import java.awt.image.BufferedImage;
import net.minecraft.client.shader.Framebuffer;

public class ScreenShotHelper {
    // Nothing is drawn on this host, so a capture is an empty image of the requested size.
    public static BufferedImage func_186719_a(int width, int height, Framebuffer buffer) {
        return new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
    }
    /** Writes the (empty) capture as a PNG under gameDirectory/screenshots and reports the file name. */
    public static net.minecraft.util.text.ITextComponent func_148259_a(java.io.File gameDirectory, String name, int width, int height, Framebuffer buffer) {
        try {
            java.io.File dir = new java.io.File(gameDirectory, "screenshots");
            dir.mkdirs();
            // Without a name every capture goes to screenshot.png, replacing the last one;
            // Minecraft names the file by timestamp instead.
            java.io.File out = new java.io.File(dir, name == null ? "screenshot.png" : name);
            javax.imageio.ImageIO.write(func_186719_a(width, height, buffer), "png", out);
            return new net.minecraft.util.text.TextComponentTranslation("screenshot.success", out.getName());
        } catch (java.io.IOException e) {
            return new net.minecraft.util.text.TextComponentTranslation("screenshot.failure", e.getMessage());
        }
    }
    public static BufferedImage createScreenshot(int width, int height, Framebuffer buffer) { return func_186719_a(width, height, buffer); }
}
