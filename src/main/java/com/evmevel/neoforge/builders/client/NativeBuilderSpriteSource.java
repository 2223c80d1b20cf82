/*
 * Adds sprites to a texture atlas from the keys of the textures object in the evmevel
 * native_builders.json manifest. Each key is read as a resource id and loaded from the matching
 * textures/ PNG. The values under the keys are never read. A missing manifest or texture, or any
 * read failure, aborts with an IllegalStateException.
 */
package com.evmevel.neoforge.builders.client;

import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/// Adds the textures listed in the native builder manifest to the atlas.
public final class NativeBuilderSpriteSource implements SpriteSource
{
    /**
     * A unit codec, so the atlas definition gives this source no settings.
     */
    public static final MapCodec<NativeBuilderSpriteSource> CODEC = MapCodec.unit(NativeBuilderSpriteSource::new);
    public static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);

    @Override
    public SpriteSourceType type()
    {
        return TYPE;
    }

    @Override
    public void run(ResourceManager manager, Output output)
    {
        var manifest = ResourceLocation.parse("evmevel:data/native_builders.json");
        try (var reader = new InputStreamReader(manager.getResourceOrThrow(manifest).open(), StandardCharsets.UTF_8))
        {
            var textures = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("textures");
            for (var name : textures.keySet())
            {
                var id = ResourceLocation.parse(name);
                // An id of ns:a/b loads ns:textures/a/b.png.
                var path = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/" + id.getPath() + ".png");
                var resource = manager.getResourceOrThrow(path);
                output.add(id, loader -> loader.loadSprite(id, resource, (location, size, image, metadata) -> new SpriteContents(location, size, image, metadata)));
            }
        } catch (IOException failure)
        {
            throw new IllegalStateException("Missing fixed native builder artwork", failure);
        }
    }
}
