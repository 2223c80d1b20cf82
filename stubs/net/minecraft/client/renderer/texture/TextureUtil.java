// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class TextureUtil {
    public static BufferedImage func_177053_a(InputStream in) throws IOException {
        try {
            BufferedImage image = ImageIO.read(in);
            // Minecraft returns ImageIO's null here, but this stub throws instead.
            if (image == null) throw new IOException("Not an image");
            return image;
        } finally {
            in.close();
        }
    }
}
