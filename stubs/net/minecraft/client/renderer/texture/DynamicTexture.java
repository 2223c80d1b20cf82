// Stand-in for Minecraft 1.12.2 and 1.21.1 (no registry serves them): only what the mod calls on both sides.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.awt.image.BufferedImage;

// Keeps its pixels; uploads nothing.
public class DynamicTexture extends AbstractTexture {
    private int[] field_110566_b;
    private int field_94233_j;
    private int field_94234_k;
    private NativeImage pixels;

    public DynamicTexture(BufferedImage image) {
        this(image.getWidth(), image.getHeight());
        image.getRGB(0, 0, image.getWidth(), image.getHeight(), field_110566_b, 0, image.getWidth());
        func_110564_a();
    }

    public DynamicTexture(int width, int height) {
        this.field_94233_j = width;
        this.field_94234_k = height;
        this.field_110566_b = new int[width * height];
    }

    public DynamicTexture(NativeImage image) {
        this.pixels = image;
        this.field_94233_j = image.getWidth();
        this.field_94234_k = image.getHeight();
        this.field_110566_b = new int[0];
    }

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this(new NativeImage(width, height, useCalloc));
    }

    public void func_110564_a() {
        func_110552_b();
    }

    public int[] func_110565_c() {
        return field_110566_b;
    }

    // 1.21.1
    public NativeImage getPixels() {
        return pixels;
    }

    public void setPixels(NativeImage image) {
        // The old image is not closed here, unlike 1.21.1, which closes it before replacing it.
        this.pixels = image;
    }

    public void upload() {
        getId();
    }
}
