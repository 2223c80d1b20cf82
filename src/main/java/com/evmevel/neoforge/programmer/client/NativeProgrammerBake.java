/*
 * Builds, once per model reload, the quad lists used to draw each authored Programmer model and
 * keeps them for that atlas generation. The constructor looks up every listed model among the
 * baked models. For static models it collects their quads and, when the live resources still match
 * the JSON, OBJ and material files bundled on the classpath, rebuilds each quad from the authored
 * OBJ geometry, using the nearest matching original quad as a vertex template. Non-static models
 * keep no quads and are queried on every quads call. A running byte estimate caps what one bake
 * may retain.
 */
package com.evmevel.neoforge.programmer.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmevel.neoforge.NativeDoorArtwork;
import com.evmevel.neoforge.programmer.NativeProgrammerAssets;
import com.evmevel.propulsion.PropulsionObjMesh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Immutable model and atlas-bound data baked by the active atlas generation. */
public final class NativeProgrammerBake {
    /**
     * Pairs a baked model with its precomputed quads; quads is null when the model is not static
     * and must be queried per call.
     */
    private record Source(BakedModel model, List<BakedQuad> quads) {}

    /**
     * Keyed by the model name string as listed by NativeProgrammerAssets.models(); immutable once
     * built.
     */
    private final Map<String, Source> sources;
    private final int retainedBytes;

    public NativeProgrammerBake(
            Map<ModelResourceLocation, BakedModel> models,
            Function<Material, TextureAtlasSprite> textures,
            ResourceManager resources
    ) {
        HashMap<String, Source> prepared = new HashMap<>();
        // A fixed 128-byte charge for the bake itself; each model adds 128 and each kept quad adds
        // 96 plus 4 per vertex int, so a 32-int quad costs 96 + 128 = 224.
        int bytes = 128;
        for (String model : NativeProgrammerAssets.models()) {
            // Every listed model must have been registered as a standalone extra model; a missing
            // one aborts the whole bake, naming it.
            BakedModel source = Objects.requireNonNull(
                    models.get(ModelResourceLocation.standalone(ResourceLocation.parse(model))),
                    "Missing Programmer model " + model);
            List<BakedQuad> quads = null;
            if (NativeDoorArtwork.isStatic(source)) {
                // Collects the unculled list and all six culled lists with no block state, a
                // seed-0 random and no render layer, so the result is fixed for this reload.
                List<BakedQuad> original = all(source, null, RandomSource.create(0L), ModelData.EMPTY, null);
                // Rebuild from the authored geometry only when the model JSON, OBJ and materials
                // are exactly as bundled; otherwise the baked quads are kept as they are.
                if (canonical(model, resources)) {
                    ArrayList<BakedQuad> corrected = new ArrayList<>();
                    for (PropulsionObjMesh.Face face : NativeProgrammerAssets.model(model).geometry()) {
                        // Each face names its own sprite, resolved in the block atlas so that
                        // template's identity check can find original quads on that sprite.
                        TextureAtlasSprite sprite = textures.apply(new Material(
                                TextureAtlas.LOCATION_BLOCKS, ResourceLocation.parse(face.sprite)));
                        // The template supplies vertex data in the original record layout and
                        // face-vertex order; bake then overwrites it from the face and sprite and
                        // returns the 3D data value used for the quad's direction.
                        int[] data = template(original, sprite, face);
                        int direction = PropulsionObjMesh.bake(
                                face, 0, 0, image(sprite), data);
                        // Tint index -1 disables tinting; shading is on and ambient occlusion
                        // follows the source model.
                        corrected.add(new BakedQuad(data, -1, Direction.from3DDataValue(direction),
                                sprite, true, source.useAmbientOcclusion()));
                    }
                    quads = NativeDoorArtwork.content(corrected);
                } else {
                    quads = NativeDoorArtwork.content(original);
                }
                // Only precomputed quads are charged per quad; non-static models add just the
                // per-model 128.
                for (BakedQuad quad : quads) {
                    bytes += 96 + quad.getVertices().length * 4;
                }
            }
            prepared.put(model, new Source(source, quads));
            bytes += 128;
        }
        // 4_194_304 bytes is 4 MiB; a larger estimate throws instead of keeping the bake.
        if (bytes > 4_194_304) {
            throw new IllegalArgumentException("Programmer atlas-generation mesh budget");
        }
        sources = Map.copyOf(prepared);
        retainedBytes = bytes;
    }

    public BakedModel source(String model) {
        return Objects.requireNonNull(sources.get(model), model).model;
    }

    public List<BakedQuad> quads(
            String model,
            BlockState state,
            RandomSource random,
            ModelData data,
            RenderType layer
    ) {
        // An unknown name throws with the name. Precomputed quads ignore the state, random, data
        // and layer arguments; only non-static models use them.
        Source source = Objects.requireNonNull(sources.get(model), model);
        return source.quads != null
                ? source.quads
                : NativeDoorArtwork.content(all(source.model, state, random, data, layer));
    }

    public int retainedBytes() {
        return retainedBytes;
    }

    /**
     * Unculled quads come first, then each side in Direction.values() order, all in one new list.
     */
    private static List<BakedQuad> all(
            BakedModel model,
            BlockState state,
            RandomSource random,
            ModelData data,
            RenderType layer
    ) {
        ArrayList<BakedQuad> result = new ArrayList<>();
        result.addAll(model.getQuads(state, null, random, data, layer));
        for (Direction side : Direction.values()) {
            result.addAll(model.getQuads(state, side, random, data, layer));
        }
        return result;
    }

    private static PropulsionObjMesh.Sprite image(TextureAtlasSprite sprite) {
        return new PropulsionObjMesh.Sprite() {
            @Override public float minU() { return sprite.getU0(); }
            @Override public float maxU() { return sprite.getU1(); }
            @Override public float minV() { return sprite.getV0(); }
            @Override public float maxV() { return sprite.getV1(); }
            @Override public int width() { return sprite.contents().width(); }
            @Override public int height() { return sprite.contents().height(); }
        };
    }

    /**
     * Picks the original quad that best matches an authored face and returns a copy of its vertex
     * data reordered to the face's vertex order.
     */
    private static int[] template(
            List<BakedQuad> originals,
            TextureAtlasSprite sprite,
            PropulsionObjMesh.Face face
    ) {
        BakedQuad best = null;
        double score = Double.POSITIVE_INFINITY;
        int[] map = new int[4];
        int[] chosen = new int[4];
        boolean[] used = new boolean[4];
        for (BakedQuad quad : originals) {
            // Candidates must use the very same sprite instance; sprites are compared by
            // reference.
            if (quad.getSprite() != sprite) {
                continue;
            }
            int[] raw = quad.getVertices();
            int stride = raw.length / 4;
            // A record must split into four equal vertices of at least eight ints, since position
            // (0-2) and the packed normal (7) are read.
            if (raw.length % 4 != 0 || stride < 8) {
                continue;
            }
            Arrays.fill(used, false);
            double error = 0;
            // Greedy matching: each face vertex in turn takes the nearest unused quad vertex by
            // summed absolute x, y, z distance, so the four map to distinct vertices.
            for (int v = 0; v < 4; v++) {
                int selected = -1;
                double distance = Double.POSITIVE_INFINITY;
                for (int w = 0; w < 4; w++) {
                    if (!used[w]) {
                        double delta = 0;
                        for (int axis = 0; axis < 3; axis++) {
                            delta += Math.abs(face.position(v, axis) - Float.intBitsToFloat(raw[w * stride + axis]));
                        }
                        if (delta < distance) {
                            distance = delta;
                            selected = w;
                        }
                    }
                }
                used[selected] = true;
                map[v] = selected;
                // Position error is weighted by 1000 so it dominates; a total offset of 0.000005
                // gives 0.005, under the 0.01 acceptance limit.
                error += distance * 1000;
            }
            int normal = raw[map[0] * stride + 7];
            for (int axis = 0; axis < 3; axis++) {
                // The first matched vertex's normal holds x, y, z as signed bytes scaled by 1/127;
                // its mismatch, weighted by 0.0001, totals at most about 0.0006, so it only
                // separates quads at nearly the same position.
                error += Math.abs(face.normal(axis) - (byte) (normal >>> axis * 8) / 127f) * 0.0001;
            }
            if (error < score) {
                score = error;
                best = quad;
                System.arraycopy(map, 0, chosen, 0, 4);
            }
        }
        // With no candidate or a poor match, fall back to a blank 4 × 8 record whose color int is
        // -1, all channels 255, on every vertex.
        if (best == null || score >= 0.01) {
            int[] result = new int[32];
            for (int v = 0; v < 4; v++) {
                result[v * 8 + 3] = -1;
            }
            return result;
        }
        int[] raw = best.getVertices();
        // Keeps the candidate's stride so extra per-vertex ints survive; slot v receives the
        // original vertex chosen for face vertex v.
        int[] result = new int[raw.length];
        int stride = result.length / 4;
        for (int v = 0; v < 4; v++) {
            System.arraycopy(raw, chosen[v] * stride, result, v * stride, stride);
        }
        return result;
    }

    /**
     * True only when the live resource's bytes equal the copy under /assets/<namespace>/<path> on
     * this class's classpath; a missing bundled copy gives false, a missing live resource throws.
     */
    private static boolean same(ResourceLocation id, ResourceManager resources) throws IOException {
        try (InputStream active = resources.getResource(id).orElseThrow().open();
                InputStream original = NativeProgrammerBake.class.getResourceAsStream(
                        "/assets/" + id.getNamespace() + "/" + id.getPath())) {
            return original != null && Arrays.equals(active.readAllBytes(), original.readAllBytes());
        }
    }

    /**
     * Any I/O or runtime failure, such as a missing file or member, counts as not matching, so the
     * bake falls back to the original quads.
     */
    private static boolean canonical(String model, ResourceManager resources) {
        try {
            ResourceLocation id = ResourceLocation.parse(model);
            ResourceLocation json = ResourceLocation.fromNamespaceAndPath(
                    id.getNamespace(), "models/" + id.getPath() + ".json");
            JsonObject active;
            JsonObject original;
            try (var reader = resources.getResource(json).orElseThrow().openAsReader();
                    InputStream builtin = NativeProgrammerBake.class.getResourceAsStream(
                            "/assets/" + json.getNamespace() + "/" + json.getPath());
                    var source = new InputStreamReader(
                            Objects.requireNonNull(builtin), StandardCharsets.UTF_8)) {
                active = JsonParser.parseReader(reader).getAsJsonObject();
                original = JsonParser.parseReader(source).getAsJsonObject();
            }
            // The JSON is compared as parsed trees, so formatting differences alone still match.
            if (!active.equals(original)) {
                return false;
            }
            ResourceLocation obj = ResourceLocation.parse(original.get("model").getAsString());
            if (!same(obj, resources)) {
                return false;
            }
            try (var reader = resources.getResource(obj).orElseThrow().openAsReader();
                    var lines = new BufferedReader(reader)) {
                String line;
                while ((line = lines.readLine()) != null) {
                    // Each mtllib file is resolved relative to the OBJ's folder; for example,
                    // evmevel:models/block/a.obj with mtllib a.mtl gives
                    // evmevel:models/block/a.mtl.
                    if (line.startsWith("mtllib ") && !same(
                            ResourceLocation.fromNamespaceAndPath(obj.getNamespace(), obj.getPath()
                                    .substring(0, obj.getPath().lastIndexOf('/') + 1)
                                    + line.substring(7)),
                            resources)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException | RuntimeException unsupported) {
            return false;
        }
    }
}
