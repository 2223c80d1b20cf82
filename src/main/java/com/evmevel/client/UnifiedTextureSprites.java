/*
 * Keeps non-square sprite artwork usable in a square texture. shaderCanvas pads the image to a
 * square with the artwork at the top-left and records the artwork's real size by sprite name. The
 * content size and aspect lookups then return that recorded size, or the sprite's own size when
 * none was recorded.
 */
package com.evmevel.client;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Sprites whose artwork is not square are loaded on a square canvas (artwork top-left); the
 * artwork's own size is kept here by sprite name, so callers can map only the content area.
 */
public final class UnifiedTextureSprites {
    /**
     * Concurrent, because canvases may be recorded while other threads read sizes; the arrays hold
     * width then height.
     */
    private static final Map<String, int[]> CONTENT = new ConcurrentHashMap<String, int[]>();

    private UnifiedTextureSprites() {
    }

    /** Whether an image of this size must be placed on a square canvas. */
    public static boolean shaderCanvasNeeded(String sprite, int width, int height) {
        // Zero or negative sizes never ask for a canvas, nor does a square image.
        return width > 0 && height > 0 && width != height;
    }

    /** The image on a transparent square canvas of its larger side; its content size is recorded. */
    public static BufferedImage shaderCanvas(String sprite, BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight(), side = Math.max(width, height);
        // The size is recorded even for square images, so later lookups return the image's own
        // size.
        CONTENT.put(sprite, new int[] {width, height});
        if (width == height) return image;
        // A new ARGB image starts fully transparent, so the padding outside the artwork stays
        // clear.
        BufferedImage square = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) square.setRGB(x, y, image.getRGB(x, y));
        return square;
    }

    private static int[] content(TextureAtlasSprite sprite) {
        // A null sprite gives no entry, and the callers then return 0.
        return sprite == null ? null : CONTENT.get(sprite.func_94215_i());
    }

    public static int contentWidth(TextureAtlasSprite sprite) {
        int[] content = content(sprite);
        // Without a recorded size, the width falls back to the sprite's own width.
        return content != null ? content[0] : sprite == null ? 0 : sprite.func_94211_a();
    }

    public static int contentHeight(TextureAtlasSprite sprite) {
        int[] content = content(sprite);
        return content != null ? content[1] : sprite == null ? 0 : sprite.func_94216_b();
    }

    /** Width over height of the sprite's artwork; 1 when unknown. */
    public static float aspect(TextureAtlasSprite sprite) {
        int width = contentWidth(sprite), height = contentHeight(sprite);
        // Example: artwork 32 wide and 16 high gives an aspect of 2.0; a zero side gives 1.
        return width <= 0 || height <= 0 ? 1.0F : (float) width / height;
    }
}
