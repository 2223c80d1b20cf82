/*
 * Client-only atlas sprite source registered as evmevel:canopy_sprites. When active, it adds every
 * canopy artwork texture from textures/<id>.png and throws if a sheet is missing. Textures whose
 * id ends in _glass load through Contents, which builds each mip level with TranslucentMip.average
 * over 2x2 pixel blocks; all other textures are added as plain resources.
 */
package com.evmevel.neoforge.canopy;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.MapCodec;
import com.evmevel.render.TranslucentMip;

import java.util.Arrays;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeCanopySpriteSource implements SpriteSource {
    /**
     * The unit codec has no fields, so every decode yields a new source.
     */
    public static final MapCodec<NativeCanopySpriteSource> CODEC = MapCodec.unit(NativeCanopySpriteSource::new);
    public static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);

    @SubscribeEvent
    public static void register(RegisterSpriteSourceTypesEvent event) {
        // The type is registered on the mod event bus on the client only.
        event.register(ResourceLocation.parse("evmevel:canopy_sprites"), TYPE);
    }

    public static boolean active() {
        // Boolean.getBoolean is true only for a property set to "true" in any case; if no check
        // flag is set and neither block is registered, run adds nothing.
        return Boolean.getBoolean("evmevel.canopyItemCheck")
                || Boolean.getBoolean("evmevel.canopyWorldCheck")
                || "true".equals(System.getenv("VANDOR_CANOPY_RENDER_CHECK"))
                || BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse(
                        "evmevel:canopy"))
                || BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse(
                        "evmevel:regular_canopy_glass"));
    }

    @Override
    public SpriteSourceType type() {
        return TYPE;
    }

    @Override
    public void run(ResourceManager manager, SpriteSource.Output output) {
        if (!active())
            return;
        for (NativeCanopyArtwork.Texture texture : NativeCanopyArtwork.textures()) {
            ResourceLocation id = ResourceLocation.parse(texture.id());
            // An id such as evmevel:sample maps to evmevel:textures/sample.png.
            ResourceLocation file = id.withPrefix("textures/").withSuffix(".png");
            Resource resource = manager.getResource(file)
                    .orElseThrow(() -> new IllegalStateException("Missing canopy sheet " + file));
            if (texture.id().endsWith("_glass"))
                output.add(id, (SpriteSource.SpriteSupplier) loader -> ((SpriteResourceLoader) loader).loadSprite(
                        id, resource, Contents::new));
            else
                output.add(id, resource);
        }
    }

    private static final class Contents extends SpriteContents {
        Contents(ResourceLocation name, FrameSize size, NativeImage image, ResourceMetadata metadata) {
            super(name, size, image, metadata);
        }

        @Override
        @SuppressWarnings("resource")
        public void increaseMipLevel(int target) {
            // byMipLevel holds one image per level and target is the highest level index, so
            // nothing is done when the levels from 0 to target already exist.
            if (target < this.byMipLevel.length)
                return;
            NativeImage[] previous = this.byMipLevel;
            // copyOf keeps the existing levels and pads the array with nulls up to index target.
            NativeImage[] levels = Arrays.copyOf(previous, target + 1);
            boolean complete = false;
            try {
                for (int level = previous.length; level < levels.length; level++) {
                    NativeImage parent = levels[level - 1];
                    // Each level halves its parent with a floor of 1, so 16x16 becomes 8x8, and
                    // 1x3 becomes 1x1.
                    int width = Math.max(1, parent.getWidth() >> 1);
                    int height = Math.max(1, parent.getHeight() >> 1);
                    NativeImage image = new NativeImage(width, height, false);
                    levels[level] = image;
                    for (int y = 0; y < height; y++)
                        for (int x = 0; x < width; x++) {
                            int x0 = x * 2;
                            // The clamp makes odd or one-pixel parents reuse their last column or
                            // row; with a parent width of 1, x0 and x1 are both 0.
                            int x1 = Math.min(x0 + 1, parent.getWidth() - 1);
                            int y0 = y * 2;
                            int y1 = Math.min(y0 + 1, parent.getHeight() - 1);
                            image.setPixelRGBA(x, y, TranslucentMip.average(
                                    parent.getPixelRGBA(x0, y0), parent.getPixelRGBA(x1, y0),
                                    parent.getPixelRGBA(x0, y1), parent.getPixelRGBA(x1, y1)));
                        }
                }
                complete = true;
                // The array is swapped in only after every level is built; if a step throws,
                // finally closes only the new images and byMipLevel keeps its old levels.
                this.byMipLevel = levels;
            } finally {
                if (!complete)
                    for (int level = previous.length; level < levels.length; level++)
                        if (levels[level] != null)
                            levels[level].close();
            }
        }
    }
}
