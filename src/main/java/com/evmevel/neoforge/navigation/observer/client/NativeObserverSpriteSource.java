/*
 * Atlas sprite source that reads a JSON manifest and adds one sprite to the atlas for each key of
 * its "textures" object. It has no settings, so its codec is a unit codec that builds a fresh
 * instance, and TYPE is the value the client event class registers. A missing manifest or texture
 * file surfaces as an IOException and is rethrown as an IllegalStateException, which aborts the
 * atlas load.
 */
package com.evmevel.neoforge.navigation.observer.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Adds every texture listed in the observer texture manifest to the atlas. */
public final class NativeObserverSpriteSource implements SpriteSource {
  public static final MapCodec<NativeObserverSpriteSource> CODEC =
      MapCodec.unit(NativeObserverSpriteSource::new);
  public static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);

  @Override
  public SpriteSourceType type() {
    return TYPE;
  }

  /**
   * Each key of the manifest's "textures" object is a namespaced id mapped to textures/<path>.png
   * in the same namespace; for example, "evmevel:a/b" becomes evmevel:textures/a/b.png.
   * Values are ignored.
   */
  @Override
  public void run(ResourceManager manager, Output output) {
    ResourceLocation manifest =
        ResourceLocation.parse("evmevel:data/native_observers.json");
    try (var reader =
        new InputStreamReader(
            manager.getResourceOrThrow(manifest).open(), StandardCharsets.UTF_8)) {
      JsonObject textures =
          JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("textures");
      for (String name : textures.keySet()) {
        ResourceLocation id = ResourceLocation.parse(name);
        ResourceLocation path =
            ResourceLocation.fromNamespaceAndPath(
                id.getNamespace(), "textures/" + id.getPath() + ".png");
        // Resolved immediately, so a missing texture fails inside run rather than later when the
        // sprite is loaded.
        Resource resource = manager.getResourceOrThrow(path);
        output.add(
            id,
            loader ->
                loader.loadSprite(
                    id,
                    resource,
                    (location, size, image, metadata) ->
                        new SpriteContents(location, size, image, metadata)));
      }
    } catch (IOException failure) {
      throw new IllegalStateException("Missing fixed native builder artwork", failure);
    }
  }
}
