/*
 * Bakes a bundled Door model into a SimpleBakedModel. It merges the model's classpath JSON with
 * every parent into one flat object, lets the game's BlockModel parse it, and has FaceBakery bake
 * each element face with no model rotation. Texture variables are merged along the chain, with the
 * child winning, while the child's other fields replace the parent's.
 */
package com.evmevel.neoforge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.SimpleBakedModel;

/** Bakes a bundled Door model with its parent chain resolved. */
final class NativeDoorCanonicalBake
{
    private NativeDoorCanonicalBake()
    {
    }

    private static JsonObject resolved(String id, int depth)
    {
        if (depth > 16) throw new IllegalArgumentException("Cyclic canonical Door parent " + id);
        var name = id.split(":", 2);
        var resource = "/assets/" + name[0] + "/models/" + name[1] + ".json";
        try (var input = NativeDoorCanonicalBake.class.getResourceAsStream(resource))
        {
            if (input == null) throw new IllegalArgumentException("Missing canonical Door " + id);
            var value = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                .getAsJsonObject();
            // Recursion reaches the root first, so each level is layered over its ancestors'
            // merged result.
            var result = value.has("parent")
                ? resolved(value.get("parent").getAsString(), depth + 1) : new JsonObject();
            // Child textures are added over the inherited map, so a key set in both keeps the
            // child's value; for example, parent all=a and child all=b give all=b.
            var textures = result.has("textures") ? result.getAsJsonObject("textures").deepCopy()
                : new JsonObject();
            if (value.has("textures"))
                for (var texture : value.getAsJsonObject("textures").entrySet())
                    textures.add(texture.getKey(), texture.getValue());
            // Every other field, elements included, replaces the inherited one whole rather than
            // merging.
            for (var field : value.entrySet())
                if (!field.getKey().equals("parent") && !field.getKey().equals("textures"))
                    result.add(field.getKey(), field.getValue());
            // The result never holds a parent key, so BlockModel.fromString needs no further
            // resolution.
            result.add("textures", textures);
            return result;
        }
        catch (IOException ioException)
        {
            throw new IllegalStateException("Canonical Door " + id, ioException);
        }
    }

    static BakedModel model(String id, Function<Material, TextureAtlasSprite> textures)
    {
        var parsed = BlockModel.fromString(resolved(id, 0).toString());
        // The builder has no item transforms or overrides; the particle sprite comes from the
        // particle texture variable.
        var builder = new SimpleBakedModel.Builder(false, true, true,
            ItemTransforms.NO_TRANSFORMS, ItemOverrides.EMPTY)
            .particle(textures.apply(parsed.getMaterial("particle")));
        var bakery = new FaceBakery();
        // Every face is added unculled, whatever cullface the JSON names, and X0_Y0 leaves the
        // whole model unrotated; each element's own rotation still applies.
        for (var element : parsed.getElements())
            for (var face : element.faces.entrySet())
                builder.addUnculledFace(bakery.bakeQuad(element.from, element.to,
                    face.getValue(), textures.apply(parsed.getMaterial(face.getValue().texture())),
                    face.getKey(), BlockModelRotation.X0_Y0, element.rotation, element.shade));
        return builder.build();
    }
}
