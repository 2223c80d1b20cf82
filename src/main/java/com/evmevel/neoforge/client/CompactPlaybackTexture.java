/*
 * Builds a texture for an evmevel animated playback or screen-media PNG when that PNG is not
 * present in resources. It reads the matching .anim file and the _static.png base image, decodes
 * the animation strip, and copies it pixel by pixel into a NativeImage. Returning null tells the
 * caller the fallback does not apply. Read or decode failures come back as a TextureImage carrying
 * the exception.
 */
package com.evmevel.neoforge.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.evmevel.animation.CompactAnimationDecoder;

import java.io.IOException;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FastColor;

/**
 * Supplies an animated playback texture decoded from a shipped compact {@code .anim} file and its static base
 * image when the animated PNG itself is absent.
 */
public final class CompactPlaybackTexture extends SimpleTexture {
    private CompactPlaybackTexture(ResourceLocation location) {
        super(location);
    }

    public static SimpleTexture.TextureImage fallback(ResourceManager resources, ResourceLocation id) {
        var path = id.getPath();
        // Only evmevel ids ending in _animated.png under textures/playback/ or
        // textures/screen_media/ qualify.
        if (!id.getNamespace().equals("evmevel")
            || !path.endsWith("_animated.png")
            || !(path.startsWith("textures/playback/") || path.startsWith("textures/screen_media/"))) {
            return null;
        }
        // A real animated PNG always takes precedence over the fallback.
        if (resources.getResource(id).isPresent()) {
            return null;
        }
        // The name swaps the four-character .png suffix for .anim. For example,
        // textures/playback/door_animated.png becomes textures/playback/door_animated.anim, and
        // its base becomes textures/playback/door_static.png.
        var packed = resources.getResource(id.withPath(path.substring(0, path.length() - 4) + ".anim"));
        if (packed.isEmpty()) {
            return null;
        }
        var base = id.withPath(
            path.substring(0, path.length() - "_animated.png".length()) + "_static.png");
        // The base image is first sought in the same pack that supplied the .anim file, and from
        // the general resource manager only if that pack lacks it.
        var provider = packed.get().source().getResource(PackType.CLIENT_RESOURCES, base);
        try (var stationary = provider == null ? resources.open(base) : provider.get();
            var encoded = packed.get().open()) {
            var baseImage = ImageIO.read(stationary);
            if (baseImage == null) {
                throw new IOException("Invalid playback base " + base);
            }
            var image = CompactAnimationDecoder.decode(baseImage, encoded).strip;
            var result = new NativeImage(image.getWidth(), image.getHeight(), false);
            var row = new int[image.getWidth()];
            for (int y = 0; y < image.getHeight(); y++) {
                image.getRGB(0, y, row.length, 1, row, 0, row.length);
                for (int x = 0; x < row.length; x++) {
                    // BufferedImage returns ARGB ints, and each one is converted to the ABGR
                    // layout passed to setPixelRGBA.
                    result.setPixelRGBA(x, y, FastColor.ABGR32.fromArgb32(row[x]));
                }
            }
            return new SimpleTexture.TextureImage(null, result);
        } catch (IOException | IllegalArgumentException exception) {
            return new SimpleTexture.TextureImage(new IOException("Invalid compact animation " + id, exception));
        }
    }
}
