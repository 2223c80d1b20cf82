/*
 * A client-side atlas sprite source, registered under its own type id on the mod event bus. When
 * an atlas runs it, each name from NativePropulsionAssets.textures() becomes one sprite read
 * through the resource manager.
 */
package com.evmevel.neoforge.propulsion;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

/**
 * Atlas source that adds the engine textures while the propulsion resources
 * are active.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class NativePropulsionSpriteSource implements SpriteSource {
    /**
     * A unit codec: the source has no configuration, so decoding always yields a new instance with
     * no fields.
     */
    public static final MapCodec<NativePropulsionSpriteSource> CODEC =
            MapCodec.unit(NativePropulsionSpriteSource::new);
    public static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);

    @SubscribeEvent
    public static void register(RegisterSpriteSourceTypesEvent event) {
        event.register(ResourceLocation.parse("evmevel:propulsion_sprites"), TYPE);
    }

    @Override
    public SpriteSourceType type() {
        return TYPE;
    }

    @Override
    public void run(ResourceManager resources, Output output) {
        // While the resources are inactive, the source adds nothing, and the atlas is built
        // without these sprites.
        if (!NativePropulsionResources.active()) {
            return;
        }
        // Each texture name is a resource id mapped to a PNG under textures/, so
        // "evmevel:engine/side" reads "evmevel:textures/engine/side.png". A missing file
        // throws.
        for (String name : NativePropulsionAssets.textures().keySet()) {
            ResourceLocation id = ResourceLocation.parse(name);
            ResourceLocation path = ResourceLocation.fromNamespaceAndPath(
                    id.getNamespace(), "textures/" + id.getPath() + ".png");
            output.add(id, resources.getResource(path).orElseThrow(() ->
                    new IllegalStateException("Missing engine artwork " + path)));
        }
    }
}
