/*
 * Atlas sprite source that adds every texture listed by NativeDoorAssets.textures(). Each one is
 * wrapped in Contents so the descriptor travels with the sprite, and Contents builds its own mip
 * chain through TranslucentMip for descriptors that ask for alpha mips. The same class registers
 * NativeDoorAssets.models() as standalone models. Both paths depend on active(), which is true
 * when a debug environment flag or a door block registration is present. run also accepts the
 * segmented-door flag or block.
 */
package com.evmevel.neoforge.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.door.NativeDoorAssets;
import com.evmevel.render.TranslucentMip;

import java.util.Arrays;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

/**
 * Client-only sprite source, registered on the mod bus as "evmevel:door_sprites".
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeDoorSpriteSource implements SpriteSource {
    /**
     * A unit codec reads no fields, so each atlas entry of this type decodes to a fresh, empty
     * instance.
     */
    public static final MapCodec<NativeDoorSpriteSource> CODEC = MapCodec.unit(NativeDoorSpriteSource::new);
    public static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);

    @SubscribeEvent
    public static void register(RegisterSpriteSourceTypesEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath("evmevel", "door_sprites"), TYPE);
    }

    /**
     * True when any of the four environment variables equals exactly "true", or when either door
     * block id is in the block registry.
     */
    private static boolean active() {
        return "true".equals(System.getenv("VANDOR_DOOR_RESOURCE_CHECK"))
                || "true".equals(System.getenv("VANDOR_DOOR_ITEM_CHECKS"))
                || "true".equals(System.getenv("VANDOR_DOOR_RENDER_CHECK"))
                || "true".equals(System.getenv("VANDOR_LARGE_DOOR_RENDER_CHECK"))
                || BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("evmevel", "programmable_door"))
                || BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("evmevel", "large_programmable_door"));
    }

    @Override
    public SpriteSourceType type() {
        return TYPE;
    }

    @Override
    public void run(ResourceManager manager, SpriteSource.Output output) {
        // This gate is wider than active(). If only the segmented door is present, the textures
        // are stitched but models() registers nothing.
        if (!active()
                && !"true".equals(System.getenv("VANDOR_SEGMENTED_RENDER_CHECK"))
                && !BuiltInRegistries.BLOCK.containsKey(
                ResourceLocation.fromNamespaceAndPath("evmevel", "segmented_door"))) {
            return;
        }
        for (NativeDoorAssets.Texture descriptor : NativeDoorAssets.textures()) {
            ResourceLocation id = ResourceLocation.parse(descriptor.id());
            ResourceLocation path = ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                    "textures/" + id.getPath() + ".png");
            // A listed texture with no matching .png throws out of run rather than being skipped.
            // For example, an id "ns:block/x" maps to "ns:textures/block/x.png".
            Resource resource = manager.getResource(path).orElseThrow(
                    () -> new IllegalStateException("Missing authored door artwork " + path));
            // The loader decodes the image lazily. The factory returns Contents instead of plain
            // SpriteContents so that usedU, usedV and the mip behaviour can reach the descriptor.
            output.add(id, loader -> loader.loadSprite(id, resource,
                    (name, size, image, metadata) -> new Contents(name, size, image, metadata, descriptor)));
        }
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        if (!active()) {
            return;
        }
        for (String model : NativeDoorAssets.models()) {
            event.register(ModelResourceLocation.standalone(ResourceLocation.parse(model)));
        }
    }

    /**
     * SpriteContents that carries its NativeDoorAssets descriptor and can swap the vanilla mip
     * generation for TranslucentMip averaging.
     */
    public static final class Contents extends SpriteContents {
        private final NativeDoorAssets.Texture descriptor;

        public Contents(ResourceLocation name, FrameSize size, NativeImage image,
                ResourceMetadata metadata, NativeDoorAssets.Texture descriptor) {
            super(name, size, image, metadata);
            this.descriptor = descriptor;
        }

        public float usedU() {
            return this.descriptor.usedU();
        }

        public float usedV() {
            return this.descriptor.usedV();
        }

        @Override
        public void increaseMipLevel(int levels) {
            // Descriptors without alphaMips keep vanilla mip generation unchanged.
            if (!this.descriptor.alphaMips()) {
                super.increaseMipLevel(levels);
                return;
            }
            // byMipLevel holds levels 0 to length-1, so levels+1 entries are needed. If levels is
            // 4 and the array has 5 entries, nothing is done. If it has 1 entry, levels 1 to 4 are
            // built.
            if (levels < this.byMipLevel.length) {
                return;
            }
            NativeImage[] old = this.byMipLevel;
            // copyOf keeps the existing images at their indices and pads the new slots with null,
            // to be filled below.
            NativeImage[] next = Arrays.copyOf(old, levels + 1);
            try {
                for (int level = old.length; level < next.length; level++) {
                    NativeImage source = next[level - 1];
                    // Each level halves both sides, floored at 1. For example, 64x16 becomes 32x8,
                    // 16x4, 8x2, 4x1, then 2x1.
                    int width = Math.max(1, source.getWidth() >> 1);
                    int height = Math.max(1, source.getHeight() >> 1);
                    NativeImage image = new NativeImage(width, height, false);
                    next[level] = image;
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            int x0 = x * 2;
                            // Clamping reuses the last column or row when the source is odd-sized
                            // or one pixel wide. For a width of 1, x0 and x1 are both 0.
                            int x1 = Math.min(x0 + 1, source.getWidth() - 1);
                            int y0 = y * 2;
                            int y1 = Math.min(y0 + 1, source.getHeight() - 1);
                            image.setPixelRGBA(x, y, TranslucentMip.average(
                                    source.getPixelRGBA(x0, y0),
                                    source.getPixelRGBA(x1, y0),
                                    source.getPixelRGBA(x0, y1),
                                    source.getPixelRGBA(x1, y1)));
                        }
                    }
                }
                // The array is replaced only after every level is built, so a failure leaves the
                // old chain in place.
                this.byMipLevel = next;
            } catch (Throwable failure) {
                // Only the images created in this call are closed, starting from old.length,
                // because the earlier ones still belong to byMipLevel. The failure is then
                // rethrown.
                for (int level = old.length; level < next.length; level++) {
                    if (next[level] != null) {
                        next[level].close();
                    }
                }
                throw failure;
            }
        }
    }
}
