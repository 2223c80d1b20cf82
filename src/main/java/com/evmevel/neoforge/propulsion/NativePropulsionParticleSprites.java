/*
 * Builds a custom atlas sprite source that, when the native propulsion resources are active,
 * copies four vanilla particle textures into sprites under the mod's propulsion_particle path. The
 * sprite type is registered on the client mod bus, so atlas definitions can name it. The
 * critical_hit texture is also hashed, and a matching 8x8 image gets one pixel changed before it
 * becomes sprite contents. The static sprite method then maps a plume style number onto one of
 * these copied ids.
 */
package com.evmevel.neoforge.propulsion;

import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Optional;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

/**
 * Supplies the plume particle artwork only while native propulsion resources are active.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativePropulsionParticleSprites implements SpriteSource {
    /**
     * The unit codec reads no fields, so every atlas entry of this type decodes to a fresh,
     * stateless instance.
     */
    public static final MapCodec<NativePropulsionParticleSprites> CODEC = MapCodec.unit(NativePropulsionParticleSprites::new);
    public static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);
    /**
     * Lowercase hex SHA-256 digest that the critical_hit file bytes must match before the pixel
     * edit applies.
     */
    private static final String CRITICAL = "a7c036fd1b4c73856e3a7d638b56c1cbd047a2b18c504923ad7d5ae07046d908";
    /**
     * The order here fixes the IDS indices that sprite() relies on; run() loads the same names in
     * this order.
     */
    private static final String[] NAMES = {"flame", "critical_hit", "effect_0", "generic_7"};
    private static final ResourceLocation[] IDS = Arrays.stream(NAMES)
            .map(name -> ResourceLocation.parse("evmevel:propulsion_particle/" + name))
            .toArray(ResourceLocation[]::new);

    /**
     * Styles 0, 2 and 3 pick flame, effect_0 and generic_7; every other value, including negatives
     * and 4 or more, falls back to critical_hit (style 7 gives index 1).
     */
    public static ResourceLocation sprite(int style) {
        return IDS[style == 0 ? 0 : style == 2 ? 2 : style == 3 ? 3 : 1];
    }

    @SubscribeEvent
    public static void register(RegisterSpriteSourceTypesEvent event) {
        // Atlas JSON must use this exact id as the source type for run() to be called.
        event.register(ResourceLocation.parse("evmevel:propulsion_particle_sprites"), TYPE);
    }

    @Override
    public SpriteSourceType type() {
        return TYPE;
    }

    @Override
    public void run(ResourceManager resources, Output output) {
        // When inactive nothing is added, so the propulsion_particle sprite ids are missing from
        // the atlas.
        if (!NativePropulsionResources.active()) return;
        for (String name : NAMES) {
            ResourceLocation source = ResourceLocation.parse("minecraft:textures/particle/" + name + ".png");
            Optional<Resource> found = resources.getResource(source);
            // A texture that no resource pack provides is skipped, and its sprite is simply not
            // produced.
            if (found.isEmpty()) continue;
            Resource resource = found.get();
            boolean canonical = false;
            if (name.equals("critical_hit")) {
                try (var in = resource.open()) {
                    // HexFormat.of() formats in lowercase, which matches the stored constant; the
                    // whole file is read, not just the image data.
                    canonical = CRITICAL.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes())));
                } catch (IOException | NoSuchAlgorithmException fail) {
                    // A failed read or a missing digest algorithm aborts the atlas load instead of
                    // silently keeping unedited art.
                    throw new IllegalStateException("Cannot inspect plume artwork " + source, fail);
                }
            }
            // Copied into an effectively final local so the deferred loader lambda can capture it.
            boolean restore = canonical;
            ResourceLocation target = ResourceLocation.parse("evmevel:propulsion_particle/" + name);
            // The loader runs later during atlas stitching, so the image edit happens inside this
            // factory, on the decoded image.
            output.add(target, (SpriteResourceLoader loader) -> loader.loadSprite(target, resource, (id, size, image, metadata) -> {
                // The canonical 8x8 critical-hit art gets one pixel set to opaque white.
                if (restore && image.getWidth() == 8 && image.getHeight() == 8) image.setPixelRGBA(6, 5, 0xffffffff);
                // Every sprite, edited or not, is built from the same id, size and metadata the
                // loader passed in.
                return new SpriteContents(id, size, image, metadata);
            }));
        }
    }
}
