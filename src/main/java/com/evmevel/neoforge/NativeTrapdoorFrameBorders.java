/*
 * Measures how thick the frame border is on each side of a trapdoor frame sprite, as fractions.
 * The image overload derives the panel's pixel height from the aspect and asks
 * FrameEdgePixels.extent for sides 0 to 3 in left, right, top, bottom order. It then divides by
 * the width or that height. The resource overload loads the sprite's PNG into it, or returns fixed
 * 1/16 margins.
 */
package com.evmevel.neoforge;

import com.evmevel.render.FrameEdgePixels;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Measures the frame border margins of a trapdoor frame sprite. */
public final class NativeTrapdoorFrameBorders {
    private NativeTrapdoorFrameBorders() {
    }

    /** Left, right, top and bottom margins; left/right as fractions of the width, top/bottom of the panel height. */
    public record Borders(double left, double right, double top, double bottom) {
        public double[] fractions() {
            return new double[] {left, right, top, bottom};
        }
    }

    public static Borders read(BufferedImage image, double panelAspect) {
        if (image == null || !Double.isFinite(panelAspect) || panelAspect <= 0.0)
            throw new IllegalArgumentException("Trapdoor frame pixels");
        int width = image.getWidth();
        // Example: a 16x32 image with aspect 2.0 gives height 16, while aspect 0.5 gives 64,
        // taller than the image, and is rejected.
        int height = (int) Math.round(image.getHeight() / panelAspect);
        if (height < 1 || height > image.getHeight())
            throw new IllegalArgumentException("Trapdoor frame aspect");
        return new Borders(
                FrameEdgePixels.extent(image, 0, width, height) / (double) width,
                FrameEdgePixels.extent(image, 1, width, height) / (double) width,
                FrameEdgePixels.extent(image, 2, width, height) / (double) height,
                FrameEdgePixels.extent(image, 3, width, height) / (double) height);
    }

    public static Borders read(ResourceManager resources, ModernFinishCatalog.Entry entry) {
        var frame = entry.frame();
        // A missing or unbordered frame skips resource access entirely.
        if (frame == null || !frame.border()) return new Borders(1.0 / 16.0, 1.0 / 16.0,
                1.0 / 16.0, 1.0 / 16.0);
        // A texture id such as evmevel:block/frame becomes evmevel:textures/block/frame.png.
        var sprite = ResourceLocation.parse(entry.texture());
        var file = ResourceLocation.fromNamespaceAndPath(sprite.getNamespace(),
                "textures/" + sprite.getPath() + ".png");
        var handle = resources.getResource(file)
                .orElseThrow(() -> new IllegalStateException("Missing Trapdoor frame " + file));
        try (var stream = handle.open()) {
            // ImageIO.read returns null when no reader handles the stream, and the image overload
            // turns that into an IllegalArgumentException. I/O failures become
            // IllegalStateException.
            return read(ImageIO.read(stream), frame.aspect());
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot inspect Trapdoor frame " + file, failure);
        }
    }
}
