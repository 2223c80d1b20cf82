/*
 * Supports Door artwork models. It reads the bundled model JSON from the classpath and follows
 * parent links to the first file that has elements. It compares those elements with the ones the
 * resource manager's active model supplies, to tell whether the built-in cuboids are still in use.
 * For static models it rebuilds quads from the bundled elements through NativeAuthoredControlBake,
 * then squeezes each quad's UVs into the used region of NativeDoorSpriteSource sprites, which
 * usedU and usedV report.
 */
package com.evmevel.neoforge;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.evmevel.neoforge.client.NativeDoorSpriteSource;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Locates active surfaces and authored geometry for static Door artwork. */
public final class NativeDoorArtwork
{
    private NativeDoorArtwork()
    {
    }

    public static float usedU(TextureAtlasSprite sprite)
    {
        // Only sprites whose contents come from NativeDoorSpriteSource carry a used fraction;
        // every other sprite reports 1.0, the whole sprite.
        return sprite.contents() instanceof NativeDoorSpriteSource.Contents contents
            ? contents.usedU() : 1.0f;
    }

    public static float usedV(TextureAtlasSprite sprite)
    {
        return sprite.contents() instanceof NativeDoorSpriteSource.Contents contents
            ? contents.usedV() : 1.0f;
    }

    /** Resolves a bundled model's parent chain to its authored elements. */
    public static JsonArray elements(String model)
    {
        return elements(model, 0);
    }

    private static JsonArray elements(String model, int depth)
    {
        // Capping the chain at 16 parent hops turns a parent cycle into an exception instead of
        // endless recursion.
        if (depth > 16) throw new IllegalArgumentException("Cyclic Door model " + model);
        // Expects namespace:path, so "evmevel:block/door" maps to
        // /assets/evmevel/models/block/door.json; a name with no colon makes id[1] throw
        // ArrayIndexOutOfBoundsException.
        var id = model.split(":", 2);
        var path = "/assets/" + id[0] + "/models/" + id[1] + ".json";
        try (var input = NativeDoorArtwork.class.getResourceAsStream(path))
        {
            if (input == null) throw new IllegalArgumentException("Missing authored Door model " + model);
            var json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                .getAsJsonObject();
            // The first file in the chain with elements wins; a file with neither elements nor
            // parent makes getAsString throw NullPointerException on the missing value.
            return json.has("elements") ? json.getAsJsonArray("elements")
                : elements(json.get("parent").getAsString(), depth + 1);
        }
        catch (IOException ioException)
        {
            throw new IllegalStateException("Door model " + model, ioException);
        }
    }

    /** True when the loaded model still contains this built-in's authored cuboids. */
    public static boolean canonicalGeometry(String builtin, ResourceManager resources)
    {
        return canonicalGeometry(builtin, builtin, resources);
    }

    /** True when the active model supplies the built-in's authored cuboids. */
    public static boolean canonicalGeometry(String builtin, String assembly, ResourceManager resources)
    {
        try
        {
            // JsonArray equality compares entries in order, so any change in the active cuboids,
            // even reordering, counts as non-canonical.
            return elements(builtin).equals(activeElements(assembly, resources, 0));
        }
        catch (IOException | RuntimeException unavailable)
        {
            // A missing resource (NoSuchElementException from orElseThrow), bad JSON or a cycle
            // all report false.
            return false;
        }
    }

    private static JsonArray activeElements(String model, ResourceManager resources, int depth)
        throws IOException
    {
        if (depth > 16) throw new IllegalArgumentException("Cyclic active Door model");
        var id = ResourceLocation.parse(model);
        var resource = resources.getResource(ResourceLocation.fromNamespaceAndPath(
            id.getNamespace(), "models/" + id.getPath() + ".json")).orElseThrow();
        try (var reader = resource.openAsReader())
        {
            var json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("elements")) return json.getAsJsonArray("elements");
            // A chain that ends with neither elements nor parent yields an empty array, which
            // matches only if the bundled elements are empty too.
            return json.has("parent") ? activeElements(json.get("parent").getAsString(), resources, depth + 1)
                : new JsonArray();
        }
    }

    public static boolean isStatic(BakedModel model)
    {
        return NativeAuthoredControlBake.isStatic(model);
    }

    /** Rebakes a static built-in model from its authored elements. */
    public static BakedModel correct(String model, BakedModel original)
    {
        // Models that are not static are returned unchanged.
        if (!isStatic(original)) return original;
        return NativeAuthoredControlBake.correct(original, null,
            new NativeMountedControlGeometry.Authored(elements(model), 0, 0));
    }

    /** Returns the corrected quads of static Door artwork, or null when the model is not static. */
    public static List<BakedQuad> quads(String model, BakedModel original)
    {
        if (!NativeAuthoredControlBake.isStatic(original)) return null;
        var baked = correct(model, original);
        var result = new ArrayList<BakedQuad>();
        // Collects the culled quads for all six sides, then the unculled ones, each time with a
        // fresh seed-0 random and empty model data.
        for (var side : Direction.values())
            result.addAll(baked.getQuads(null, side, RandomSource.create(0),
                ModelData.EMPTY, null));
        result.addAll(baked.getQuads(null, null, RandomSource.create(0),
            ModelData.EMPTY, null));
        return content(result);
    }

    /** Scales the UVs of Door sprite quads to the used part of each sprite. */
    public static List<BakedQuad> content(List<BakedQuad> source)
    {
        var result = new ArrayList<BakedQuad>();
        for (var quad : source)
        {
            // The vertex array is cloned so the source quad keeps its UVs.
            var vertices = quad.getVertices().clone();
            // Needs at least 8 ints per vertex so that offsets 4 and 5, the UV, exist.
            if (vertices.length % 4 != 0 || vertices.length / 4 < 8)
                throw new IllegalArgumentException("Door quad vertex format");
            if (quad.getSprite().contents() instanceof NativeDoorSpriteSource.Contents contents)
            {
                float firstU = quad.getSprite().getU0(), firstV = quad.getSprite().getV0();
                for (int v = 0; v < 4; v++)
                {
                    int vertex = v * (vertices.length / 4);
                    // Rescales U about the sprite's minimum: with u0 = 0.5, u = 0.6 and usedU =
                    // 0.5, the new U is 0.5 + 0.1 × 0.5 = 0.55.
                    vertices[vertex + 4] = Float.floatToRawIntBits(firstU
                        + (Float.intBitsToFloat(vertices[vertex + 4]) - firstU)
                        * contents.usedU());
                    vertices[vertex + 5] = Float.floatToRawIntBits(firstV
                        + (Float.intBitsToFloat(vertices[vertex + 5]) - firstV)
                        * contents.usedV());
                }
            }
            // Every quad is rebuilt with its other properties kept; quads on other sprites keep
            // their UVs.
            result.add(new BakedQuad(vertices, quad.getTintIndex(), quad.getDirection(),
                quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion()));
        }
        return List.copyOf(result);
    }
}
