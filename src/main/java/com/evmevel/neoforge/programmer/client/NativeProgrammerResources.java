/*
 * Supplies the authored Programmer textures to the block atlas as a sprite source and keeps the
 * current Programmer bake in step with model reloads. Mod-bus handlers register the sprite source
 * type and every Programmer model as a standalone extra model, which the bake's constructor
 * requires. A bake can be built early through prepare during ModifyBakingResult and held as
 * pending. When baking completes, it is published, or built then from the finished models and live
 * atlases if none is pending. Each step does nothing while active() is false.
 */
package com.evmevel.neoforge.programmer.client;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeProgrammerBlockRenderer;
import com.evmevel.neoforge.programmer.NativeProgrammerAssets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

/**
 * Constructs the real SpriteContents objects for the authored Programmer textures and
 * keeps the Programmer model bake in step with model reloads.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeProgrammerResources implements SpriteSource {
    /**
     * The source has no fields; decoding just constructs a new instance.
     */
    public static final MapCodec<NativeProgrammerResources> CODEC = MapCodec.unit(NativeProgrammerResources::new);
    public static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);
    /**
     * volatile so a bake published on one thread is seen by later readers on others; null until
     * the first completed reload while active.
     */
    private static volatile NativeProgrammerBake bake;
    /**
     * Bake built during ModifyBakingResult, waiting for BakingCompleted to publish it.
     */
    private static volatile NativeProgrammerBake pending;

    @SubscribeEvent
    public static void register(RegisterSpriteSourceTypesEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath(
                "evmevel", "programmer_sprites"), TYPE);
    }

    @Override
    public SpriteSourceType type() {
        return TYPE;
    }

    @Override
    public void run(ResourceManager manager, SpriteSource.Output output) {
        if (!active()) {
            return;
        }
        for (String name : NativeProgrammerAssets.textures().keySet()) {
            ResourceLocation id = ResourceLocation.parse(name);
            ResourceLocation path = ResourceLocation.fromNamespaceAndPath(
                    id.getNamespace(), "textures/" + id.getPath() + ".png");
            // Every listed texture must exist at textures/<path>.png; a missing one throws.
            var resource = manager.getResource(path)
                    .orElseThrow(() -> new IllegalStateException("Missing authored Programmer sprite " + path));
            output.add(id, (SpriteResourceLoader loader) -> loader.loadSprite(
                    id, resource,
                    (sprite, size, image, metadata) -> new SpriteContents(sprite, size, image, metadata)));
        }
    }

    public static NativeProgrammerBake currentBake() {
        return bake;
    }

    public static NativeProgrammerBake prepare(ModelEvent.ModifyBakingResult event) {
        if (!active()) {
            return null;
        }
        // Also returns the bake so the caller can use it before it is published.
        return pending = new NativeProgrammerBake(event.getModels(), event.getTextureGetter(),
                Minecraft.getInstance().getResourceManager());
    }

    @SubscribeEvent
    public static void completed(ModelEvent.BakingCompleted event) {
        if (!active()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        NativeProgrammerBake prepared = pending;
        pending = null;
        // With no pending bake, build one now from the completed models, resolving each material
        // in its own atlas.
        if (prepared == null) {
            prepared = new NativeProgrammerBake(event.getModels(), material ->
                    mc.getTextureAtlas(material.atlasLocation())
                            .apply(material.texture()), mc.getResourceManager());
        }
        // Renderer caches are cleared before the new bake becomes current.
        NativeProgrammerBlockRenderer.clearAll();
        bake = prepared;
    }

    public static boolean active() {
        // Either system property turns everything on even when the data_chip_programmer block is
        // not registered.
        return Boolean.getBoolean("evmevel.programmerWorldCheck")
                || Boolean.getBoolean("evmevel.programmerRenderCheck")
                || BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath(
                "evmevel", "data_chip_programmer"));
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        if (!active()) {
            return;
        }
        for (String model : NativeProgrammerAssets.models()) {
            event.register(ModelResourceLocation.standalone(ResourceLocation.parse(model)));
        }
    }
}
