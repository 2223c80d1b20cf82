// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.texture.atlas;

import java.io.IOException;
import java.io.InputStream;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceMetadata;

/** Loads a sprite from a resource: decodes the image and hands it, its frame size and metadata to a contents constructor. */
@FunctionalInterface
public interface SpriteResourceLoader {
    SpriteContents loadSprite(ResourceLocation id, Resource resource, SpriteContentsConstructor constructor);

    default SpriteContents loadSprite(ResourceLocation id, Resource resource) {
        return loadSprite(id, resource, SpriteContents::new);
    }

    /** The loader: a sprite is one frame as wide as the image, square frames when the image is taller than wide. */
    static SpriteResourceLoader create() {
        return (id, resource, constructor) -> {
            ResourceMetadata metadata;
            NativeImage image;
            try {
                metadata = resource.metadata();
                try (InputStream input = resource.open()) {
                    image = NativeImage.read(input);
                }
            } catch (IOException e) {
                return null;
            }
            int width = image.getWidth();
            // The frame size comes from the image shape alone, while Minecraft takes it from the
            // sprite's animation metadata.
            int height = image.getHeight() > width && image.getHeight() % width == 0 ? width : image.getHeight();
            return constructor.create(id, new FrameSize(width, height), image, metadata);
        };
    }

    @FunctionalInterface
    interface SpriteContentsConstructor {
        SpriteContents create(ResourceLocation id, FrameSize size, NativeImage image, ResourceMetadata metadata);
    }
}
