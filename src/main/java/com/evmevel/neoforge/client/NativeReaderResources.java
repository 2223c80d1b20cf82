/*
 * Supplies the reader's textures to a texture atlas through a custom sprite source, and registers
 * the reader's extra block and item models. Both happen only while active() reports that reader
 * assets are wanted. The mod-bus handler registers TYPE under "evmevel:reader_sprites". An atlas
 * definition naming that type then decodes this class through CODEC and calls run, which adds one
 * sprite per NativeReaderAssets texture. The model handler runs on its own event but uses the same
 * activity check.
 */
package com.evmevel.neoforge.client;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.credentials.NativeReaderAssets;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

@EventBusSubscriber(
    modid = "evmevel",
    bus = EventBusSubscriber.Bus.MOD,
    value = Dist.CLIENT
)
public final class NativeReaderResources implements SpriteSource {
    /**
     * MapCodec.unit reads no fields, so every decoded source is a new instance with no state.
     */
    public static final MapCodec<NativeReaderResources> CODEC =
            MapCodec.unit(NativeReaderResources::new);
    public static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);

    @SubscribeEvent
    public static void register(RegisterSpriteSourceTypesEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath(
                "evmevel", "reader_sprites"), TYPE);
    }

    @Override public SpriteSourceType type() { return TYPE; }

    // Reader assets are only loaded when a check is requested or a block that uses them is registered.
    private static boolean active() {
        // Any of four environment variables set to exactly "true", or any of three evmevel blocks
        // present in the block registry, turns the assets on. The check is repeated on every call
        // and never cached.
        return "true".equals(System.getenv("VANDOR_READER_RESOURCE_CHECK"))
                || "true".equals(System.getenv("VANDOR_READER_RENDER_CHECK"))
                || "true".equals(System.getenv("VANDOR_DOOR_RENDER_CHECK"))
                || "true".equals(System.getenv("VANDOR_LARGE_DOOR_RENDER_CHECK"))
                || BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath(
                "evmevel", "programmable_door"))
                || BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath(
                "evmevel", "large_programmable_door"))
                || BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath(
                "evmevel", "access_card_slot"));
    }

    @Override
    public void run(ResourceManager manager, Output output) {
        if(!active()) return;
        for(NativeReaderAssets.Texture descriptor : NativeReaderAssets.textures()) {
            ResourceLocation id = ResourceLocation.parse(descriptor.id());
            // An id "evmevel:block/example" is read from
            // "evmevel:textures/block/example.png".
            ResourceLocation path = ResourceLocation.fromNamespaceAndPath(
                    id.getNamespace(), "textures/" + id.getPath() + ".png");
            // A texture descriptor with no matching PNG in the loaded resource packs makes run
            // throw, failing this source instead of skipping the sprite.
            Resource resource = manager.getResource(path).orElseThrow(
                    () -> new IllegalStateException("Missing authored reader sprite " + path));
            // The sprite is added as a deferred loader that decodes the resource into plain
            // SpriteContents under the descriptor id.
            output.add(id, loader -> loader.loadSprite(id, resource,
                    (name, size, image, metadata) -> new SpriteContents(name, size, image, metadata)));
        }
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        if(!active()) return;
        for(String model : NativeReaderAssets.models()) {
            // Block models and item models are both registered as standalone model locations, so
            // the model bakery loads them even though no block state points at them.
            event.register(ModelResourceLocation.standalone(ResourceLocation.parse(model)));
        }
        for(String model : NativeReaderAssets.itemModels()) {
            event.register(ModelResourceLocation.standalone(ResourceLocation.parse(model)));
        }
    }
}
