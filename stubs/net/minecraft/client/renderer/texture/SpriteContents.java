// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; uploads nothing.
package net.minecraft.client.renderer.texture;

import java.util.Arrays;
import java.util.stream.IntStream;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceMetadata;

/** A sprite's pixels: its name, frame size, the original image (frames laid out left to right, top to bottom) and mip levels. */
public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;
    private final ResourceMetadata metadata;
    protected NativeImage[] byMipLevel;

    public SpriteContents(ResourceLocation name, FrameSize size, NativeImage image, ResourceMetadata metadata) {
        this.name = name;
        this.width = size.width();
        this.height = size.height();
        this.originalImage = image;
        this.metadata = metadata;
        this.byMipLevel = new NativeImage[] {image};
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public NativeImage getOriginalImage() {
        return originalImage;
    }

    public ResourceMetadata metadata() {
        return metadata;
    }

    /** Frame indices of the original image (one per frame-sized cell). */
    public IntStream getUniqueFrames() {
        // Counts every frame-sized cell of the image, without reading animation metadata as 1.21.1
        // does; a 16x48 image with 16x16 frames gives 1 * 3 cells, so 0, 1, 2.
        if (originalImage == null || width <= 0 || height <= 0) return IntStream.of(0);
        int count = Math.max(1, originalImage.getWidth() / width) * Math.max(1, originalImage.getHeight() / height);
        return IntStream.range(0, count);
    }

    /** Adds mip levels up to the given level, each half the size of the one before, averaging 2x2 pixels. */
    public void increaseMipLevel(int mipLevel) {
        if (originalImage == null || mipLevel < byMipLevel.length) return;
        NativeImage[] levels = Arrays.copyOf(byMipLevel, mipLevel + 1);
        for (int level = byMipLevel.length; level <= mipLevel; level++) {
            NativeImage parent = levels[level - 1];
            NativeImage image = new NativeImage(Math.max(1, parent.getWidth() >> 1), Math.max(1, parent.getHeight() >> 1), false);
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++) {
                    int x1 = Math.min(x * 2 + 1, parent.getWidth() - 1), y1 = Math.min(y * 2 + 1, parent.getHeight() - 1);
                    image.setPixelRGBA(x, y, average(parent.getPixelRGBA(x * 2, y * 2), parent.getPixelRGBA(x1, y * 2),
                            parent.getPixelRGBA(x * 2, y1), parent.getPixelRGBA(x1, y1)));
                }
            levels[level] = image;
        }
        byMipLevel = levels;
    }

    private static int average(int a, int b, int c, int d) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8)
            out |= (((a >>> shift & 255) + (b >>> shift & 255) + (c >>> shift & 255) + (d >>> shift & 255)) / 4) << shift;
        return out;
    }

    public int getPixel(int x, int y) {
        return originalImage.getPixelRGBA(x, y);
    }

    public boolean isTransparent(int frame, int x, int y) {
        // The frame is ignored, so x and y always read the image's top-left cell, unlike 1.21.1,
        // which offsets them to that frame's cell.
        return (originalImage.getPixelRGBA(x, y) >>> 24) == 0;
    }

    @Override
    public void close() {
        for (NativeImage image : byMipLevel) if (image != null) image.close();
    }

    @Override
    public String toString() {
        return "SpriteContents{name=" + name + ", frameCount=" + getUniqueFrames().count() + ", height=" + height + ", width=" + width + "}";
    }
}
