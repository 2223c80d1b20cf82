/*
 * This atlas sprite source is registered under the id evmevel:storage_sprites, so atlas
 * configuration can name it. When an atlas is built, run adds every Storage texture listed by
 * NativeStorageAssets, but only if some registered block is a NativeStorageBlock. Each texture is
 * read as a PNG from the matching textures path, and a missing file stops the atlas build.
 */
package com.evmevel.neoforge.client;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.storage.NativeStorageAssets;
import com.evmevel.neoforge.storage.NativeStorageBlock;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

/** Adds the Storage artwork to the atlas while a Storage block is registered. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeStorageSpriteSource implements SpriteSource
{
    /**
     * A unit codec has no fields, so any use of this type decodes to a new instance with nothing
     * to configure.
     */
    public static final MapCodec<NativeStorageSpriteSource> CODEC = MapCodec.unit(NativeStorageSpriteSource::new);
    public static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);

    @SubscribeEvent
    public static void register(final RegisterSpriteSourceTypesEvent event)
    { event.register(ResourceLocation.parse("evmevel:storage_sprites"), TYPE); }

    @Override
    public SpriteSourceType type()
    { return TYPE; }

    private static boolean active()
    {
        // The whole block registry is scanned on each atlas build, stopping at the first Storage
        // block.
        for (final Block block : BuiltInRegistries.BLOCK)
        {
            if (block instanceof NativeStorageBlock)
            { return true; }
        }

        return false;
    }

    @Override
    public void run(final ResourceManager resources, final Output output)
    {
        // With no Storage block registered, the source adds no sprites.
        if (!active())
        { return; }

        for (final NativeStorageAssets.Texture descriptor : NativeStorageAssets.textures())
        {
            // A sprite id maps to a PNG under textures/ in the same namespace, e.g.
            // "evmevel:block/x" gives "evmevel:textures/block/x.png".
            final ResourceLocation id = ResourceLocation.parse(descriptor.id());
            final ResourceLocation path = ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                    "textures/" + id.getPath() + ".png");
            // A missing PNG throws, and the message names the path that was looked up.
            output.add(id, resources.getResource(path).orElseThrow(() ->
                    new IllegalStateException("Missing Storage artwork " + path)));
        }
    }
}
