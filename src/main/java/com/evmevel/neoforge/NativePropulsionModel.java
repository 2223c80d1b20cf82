/*
 * Replaces the client models of propulsion blocks and items with quads that are rotated per
 * variant and given a chosen material and brightness. `prepare` builds a `Bake` for each model
 * bakery. The `Bake` keeps one `Source` per asset: either geometry recompiled from the authored
 * JSON boxes or OBJ faces, or the baked quads to be rotated. `completed` promotes the newest
 * finished `Bake` to `active`, and `Wrapped` models route rendering queries through it. Inside a
 * `Bake`, a render `Visual` maps to a `Key`, which selects a seven-bucket `Mesh` kept in a
 * byte-budgeted LRU cache. Level unloads empty that cache.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmevel.neoforge.client.NativeBlockMaterials;
import com.evmevel.neoforge.propulsion.NativePropulsionAssets;
import com.evmevel.neoforge.propulsion.NativePropulsionBlock;
import com.evmevel.neoforge.propulsion.NativePropulsionEntity;
import com.evmevel.neoforge.propulsion.NativePropulsionMaterials;
import com.evmevel.neoforge.propulsion.NativePropulsionResources;
import com.evmevel.propulsion.PropulsionBoxMesh;
import com.evmevel.propulsion.PropulsionEmission;
import com.evmevel.propulsion.PropulsionModelRotation;
import com.evmevel.propulsion.PropulsionObjMesh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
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
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Registered on the mod event bus on the client only, so `completed` receives model-baking events.
 */
@EventBusSubscriber(
        modid = "evmevel",
        bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT
)
public final class NativePropulsionModel {

    /**
     * Holds only static members and nested types.
     */
    private NativePropulsionModel() {
    }


    /**
     * `boxes` is filled only when the JSON elements compiled successfully. `objects` is empty for
     * non-obj kinds. `canonical` chooses, in `build`, between rebuilding from this geometry and
     * rotating the model's baked quads.
     */
    private record Source(BakedModel model, List<PropulsionBoxMesh.Face> boxes,
                          List<PropulsionObjMesh.Face> objects, boolean canonical) {
    }

    /**
     * The mesh cache key, so equal variant, material and brightness share one mesh. Material 9 is
     * the default, which `build` applies without a lookup and `itemQuads` always passes.
     */
    private record Key(NativePropulsionAssets.Variant variant, int material, int brightness) {
    }

    /**
     * `sides` holds seven lists addressed through `index`. `bytes` is an estimate charged against
     * `BUDGET`, not measured memory.
     */
    private record Mesh(List<List<BakedQuad>> sides, int bytes) {
    }

    /**
     * The order equals `Direction.get3DDataValue` 0..5, with null in slot 6 for unculled quads, so
     * each entry's position equals `index` of that entry.
     */
    private static final Direction[] SIDES = {
            Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH,
            Direction.WEST, Direction.EAST, null
    };

    /**
     * Maps a cull side to its bucket: DOWN→0 … EAST→5, null→6.
     */
    private static int index(Direction side) {
        return side == null ? 6 : side.get3DDataValue();
    }

    /**
     * Upper bound on the summed `Mesh.bytes` of cached meshes. A single mesh larger than this is
     * built but never cached.
     */
    private static final int BUDGET = 8 * 1024 * 1024;
    /**
     * Limit on the visual-to-key map. When it is reached the whole map is cleared rather than
     * trimmed.
     */
    private static final int BINDINGS = 8192;

    /**
     * Resolves an id such as "ns:block/x" to "ns:models/block/x.json" in the active resources. A
     * missing resource throws `NoSuchElementException` from `orElseThrow`, not `IOException`.
     */
    private static JsonObject json(String id, ResourceManager resources) throws IOException {
        ResourceLocation location = ResourceLocation.parse(id);
        Resource resource = resources
                .getResource(ResourceLocation.fromNamespaceAndPath(
                        location.getNamespace(),
                        "models/" + location.getPath() + ".json"
                ))
                .orElseThrow();
        try (BufferedReader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Merges texture variables along the parent chain: parent entries are added first and the
     * child's own entries override them. Finished results are memoized per id in `cache`, which
     * the constructor shares across all assets of one bake.
     */
    private static Map<String, String> textures(
            String id,
            ResourceManager resources,
            Map<String, Map<String, String>> cache,
            int depth
    ) throws IOException {
        Map<String, String> known = cache.get(id);
        if (known != null) {
            return known;
        }
        // A chain more than 16 parents deep is treated as a cycle. Entries enter `cache` only
        // after full resolution, so a real cycle recurses until this limit.
        if (depth > 16) {
            throw new IOException("Cyclic engine model");
        }
        JsonObject value = json(id, resources);
        Map<String, String> result = new HashMap<>();
        if (value.has("parent")) {
            result.putAll(textures(
                    value.get("parent").getAsString(),
                    resources,
                    cache,
                    depth + 1
            ));
        }
        if (value.has("textures")) {
            for (Map.Entry<String, JsonElement> entry :
                    value.getAsJsonObject("textures").entrySet()) {
                result.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        // The cached map is immutable, so later callers cannot alter a shared entry.
        Map<String, String> stable = Map.copyOf(result);
        cache.put(id, stable);
        return stable;
    }

    /**
     * Follows "#name" references up to 16 hops and returns the first value that does not start
     * with '#'. Example: "#side" with side="#all" and all="ns:block/steel" returns
     * "ns:block/steel" after two hops. An unknown name fails in `requireNonNull`.
     */
    private static String texture(Map<String, String> textures, String ref) {
        int n = 0;
        while (n < 16 && ref.startsWith("#")) {
            ref = Objects.requireNonNull(textures.get(ref.substring(1)), "Missing engine texture");
            n += 1;
        }
        // Still a reference after 16 hops means the chain loops.
        if (ref.startsWith("#")) throw new IllegalArgumentException("Cyclic engine texture");
        return ref;
    }

    /**
     * Converts a JSON number array element by element, e.g. [0,8,16] → {0f,8f,16f}.
     */
    private static float[] vector(JsonArray array) {
        float[] result = new float[array.size()];
        for (int i = 0; i < result.length; i++) result[i] = array.get(i).getAsFloat();
        return result;
    }

    /**
     * True only when the resource in the active resource manager is byte-identical to the copy on
     * the classpath under /assets/<namespace>/<path>. It is false when no classpath copy exists,
     * and it throws when the active resource is missing.
     */
    private static boolean same(ResourceLocation id, ResourceManager resources) throws IOException {
        byte[] active;
        try (InputStream stream = resources.getResource(id).orElseThrow().open()) {
            active = stream.readAllBytes();
        }
        try (InputStream stream = NativePropulsionModel.class
                .getResourceAsStream("/assets/" + id.getNamespace() + "/" + id.getPath())) {
            return stream != null && Arrays.equals(active, stream.readAllBytes());
        }
    }

    /**
     * True only when the active OBJ model JSON matches the classpath JSON in the six listed
     * fields, the OBJ it names is byte-identical, and so is every `mtllib` file. Any I/O or
     * runtime failure, such as a missing classpath JSON tripping `requireNonNull`, yields false.
     */
    private static boolean canonicalObject(String id, ResourceManager resources) {
        try {
            JsonObject active = json(id, resources);
            ResourceLocation name = ResourceLocation.parse(id);
            JsonObject original;
            try (InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(
                    NativePropulsionModel.class.getResourceAsStream(
                            "/assets/" + name.getNamespace() + "/models/" + name.getPath() + ".json"
                    )
            ), StandardCharsets.UTF_8)) {
                original = JsonParser.parseReader(reader).getAsJsonObject();
            }
            for (String field : List.of(
                    "loader", "model", "automatic_culling", "shade_quads", "flip_v", "emissive_ambient"
            )) {
                // Gson compares elements structurally. A field absent from both files gives null
                // on each side and counts as equal.
                if (!Objects.equals(active.get(field), original.get(field))) return false;
            }
            ResourceLocation raw = ResourceLocation.parse(original.get("model").getAsString());
            if (!same(raw, resources)) return false;
            try (BufferedReader reader = resources.getResource(raw).orElseThrow().openAsReader()) {
                BufferedReader text = new BufferedReader(reader);
                String line;
                while ((line = text.readLine()) != null) {
                    // The material path is relative to the OBJ's folder: "ns:models/x/e.obj" with
                    // "mtllib e.mtl" gives "ns:models/x/e.mtl". With no slash, `lastIndexOf`
                    // returns -1 and the prefix is empty.
                    if (line.startsWith("mtllib ")) {
                        String path = raw.getPath();
                        ResourceLocation material = ResourceLocation.fromNamespaceAndPath(
                                raw.getNamespace(), path.substring(0, path.lastIndexOf('/') + 1)
                                        + line.substring(7)
                        );
                        if (!same(material, resources)) return false;
                    }
                }
            }
            return true;
        } catch (IOException | RuntimeException unsupported) {
            return false;
        }
    }

    /**
     * One bake's result. `sources` and `sprites` are fixed at construction. The mesh cache,
     * bindings and counters change later and are touched only inside this instance's synchronized
     * methods.
     */
    public static final class Bake {
        private final Map<String, Source> sources;
        private final Map<String, TextureAtlasSprite> sprites;
        private NativeFlatWallModel.Bake materials;
        /**
         * Access order (third argument true) makes each `get` move the entry to the end, so
         * iteration starts at the least recently used mesh, which the eviction loop in `quads`
         * removes first.
         */
        private final LinkedHashMap<Key, Mesh> meshes = new LinkedHashMap<>(32, 0.75F, true);
        /**
         * Entries disappear once a `Visual` is otherwise unreachable. Lookup uses the `Visual`'s
         * `equals`/`hashCode`.
         */
        private final WeakHashMap<NativePropulsionEntity.Visual, Key> bindings = new WeakHashMap<>();
        /**
         * Sum of `bytes` over the meshes currently in `meshes`.
         */
        private int bytes;
        /**
         * Counts every `build`, cached or not. `clear` does not reset it.
         */
        private long builds;

        /**
         * A missing standalone baked model for any listed asset aborts construction with a
         * `NullPointerException` whose message is the asset id.
         */
        Bake(
                Map<ModelResourceLocation, BakedModel> models,
                Function<Material, TextureAtlasSprite> textures,
                NativeFlatWallModel.Bake materials,
                ResourceManager resources
        ) {
            this.materials = materials;
            HashMap<String, Source> sources = new HashMap<>();
            HashMap<String, TextureAtlasSprite> sprites = new HashMap<>();
            Map<String, Map<String, String>> textureMaps = new HashMap<>();
            for (String id : NativePropulsionAssets.models()) {
                BakedModel model = Objects.requireNonNull(models.get(ModelResourceLocation.standalone(
                        ResourceLocation.parse(id)
                )), id);
                NativePropulsionAssets.Model descriptor = NativePropulsionAssets.model(id);
                List<PropulsionBoxMesh.Face> boxes = List.of();
                // Canonical sources are rebuilt from their authored geometry; all others
                // are rotated from their baked quads.
                boolean canonical = NativeDoorArtwork.isStatic(model);
                // Static models stay canonical only if the extra check for their kind passes. Box
                // models must also compile below, or they fall back.
                if (descriptor.kind().equals("obj")) {
                    canonical &= canonicalObject(id, resources);
                } else {
                    canonical &= NativeDoorArtwork.canonicalGeometry(id, resources);
                    // Any failure while compiling sends this asset to the rotated-baked-quad path,
                    // with no boxes.
                    if (canonical) try {
                        Map<String, String> mapped = textures(id, resources, textureMaps, 0);
                        ArrayList<PropulsionBoxMesh.Face> compiled = new ArrayList<>();
                        for (JsonElement raw : NativeDoorArtwork.elements(id)) {
                            JsonObject element = raw.getAsJsonObject();
                            // Throwing here is caught below, so models with rotated elements
                            // always use the fallback path.
                            if (element.has("rotation")) throw new IllegalArgumentException(
                                    "Unfrozen engine element rotation"
                            );
                            // Faces are compiled in `Direction.values()` order. An element without
                            // "faces" throws and triggers the fallback.
                            for (Direction side : Direction.values()) {
                                JsonObject faces = element.getAsJsonObject("faces");
                                if (!faces.has(side.getName())) continue;
                                JsonObject face = faces.getAsJsonObject(side.getName());
                                String sprite = texture(mapped, face.get("texture").getAsString());
                                // "rotation" defaults to 0, "tintindex" to -1, and "shade" to true
                                // when absent. A "cullface" becomes its 3D data value, and -1
                                // means none, which `build` puts in bucket 6.
                                compiled.add(new PropulsionBoxMesh.Face(
                                        sprite,
                                        vector(element.getAsJsonArray("from")),
                                        vector(element.getAsJsonArray("to")),
                                        side.get3DDataValue(),
                                        vector(face.getAsJsonArray("uv")),
                                        face.has("rotation") ? face.get("rotation").getAsInt() : 0,
                                        face.has("cullface")
                                                ? Objects.requireNonNull(
                                                Direction.byName(face.get("cullface").getAsString())
                                        ).get3DDataValue()
                                                : -1,
                                        face.has("tintindex") ? face.get("tintindex").getAsInt() : -1,
                                        !element.has("shade") || element.get("shade").getAsBoolean()
                                ));
                            }
                        }
                        boxes = List.copyOf(compiled);
                    } catch (IOException | RuntimeException unsupported) {
                        canonical = false;
                        boxes = List.of();
                    }
                }
                // Obj kinds always carry their descriptor faces, but `build` reads them only when
                // `canonical` is true.
                Source source = new Source(
                        model,
                        boxes,
                        descriptor.kind().equals("obj")
                                ? descriptor.geometry()
                                : List.of(),
                        canonical
                );
                sources.put(id, source);
                // Sprites are needed only by `build`'s canonical branch. `computeIfAbsent`
                // resolves each name against the block atlas once.
                if (canonical) {
                    for (PropulsionBoxMesh.Face face : boxes) {
                        sprites.computeIfAbsent(face.sprite, name -> textures.apply(
                                new Material(
                                        TextureAtlas.LOCATION_BLOCKS,
                                        ResourceLocation.parse(name)
                                )
                        ));
                    }
                    for (PropulsionObjMesh.Face face : source.objects) {
                        sprites.computeIfAbsent(face.sprite, name -> textures.apply(
                                new Material(
                                        TextureAtlas.LOCATION_BLOCKS,
                                        ResourceLocation.parse(name)
                                )
                        ));
                    }
                }
            }
            // Immutable snapshots, so `itemSource` can read `sources` without locking.
            this.sources = Map.copyOf(sources);
            this.sprites = Map.copyOf(sprites);
        }

        /**
         * Only the first non-null materials are accepted. Meshes cached before then fell back to
         * material 9 because `material` returned null, so they are dropped to be rebuilt with
         * replacements.
         */
        synchronized void materials(NativeFlatWallModel.Bake materials) {
            if (this.materials != null || materials == null) return;
            this.materials = materials;
            clear();
        }

        /**
         * Looks up `surfaces` by the raw choice, then a custom material with full 1.0 U/V use,
         * then `surfaces` by the stored choice. It returns null if no materials are set yet or
         * every lookup misses.
         */
        private ProgrammableModel.MaterialSnapshot material(int choice) {
            if (materials == null) return null;
            ProgrammableModel.MaterialSnapshot result = materials.surfaces.get(choice);
            if (result != null) return result;
            NativeBlockMaterials.Material custom = NativeBlockMaterials.material(choice);
            if (custom != null) return new ProgrammableModel.MaterialSnapshot(
                    custom.lower(),
                    1.0F,
                    1.0F
            );
            return materials.surfaces.get(ModernFinishCatalog.storedChoice(choice));
        }

        /**
         * Adapts an atlas sprite for the mesh bakers. Each accessor reads the sprite on call.
         */
        private static PropulsionObjMesh.Sprite image(TextureAtlasSprite sprite) {
            return new PropulsionObjMesh.Sprite() {
                public float minU() {
                    return sprite.getU0();
                }

                public float maxU() {
                    return sprite.getU1();
                }

                public float minV() {
                    return sprite.getV0();
                }

                public float maxV() {
                    return sprite.getV1();
                }

                public int width() {
                    return sprite.contents().width();
                }

                public int height() {
                    return sprite.contents().height();
                }
            };
        }

        /**
         * `position(v, a)` is axis `a` (0..2) of vertex `v` (0..3). `normal(a)` is the face normal
         * on axis `a`.
         */
        private interface Template {
            float position(int v, int a);

            float normal(int a);
        }

        private static int[] template(
                List<BakedQuad> original,
                TextureAtlasSprite sprite,
                Template face
        ) {
            // Picks the original quad with the same sprite whose vertices best match the
            // face's positions and normal, and copies its packed vertex data in matched
            // order; otherwise returns a blank white template.
            BakedQuad best = null;
            double score = Double.POSITIVE_INFINITY;
            int[] map = new int[4];
            int[] chosen = new int[4];
            boolean[] used = new boolean[4];
            for (BakedQuad quad : original) {
                if (quad.getSprite() != sprite) continue;
                int[] vertices = quad.getVertices();
                // Only four-vertex quads with at least 8 ints per vertex qualify, since offsets
                // 0–2 (position), 3 (colour) and 7 (normal) are read or filled.
                int stride = vertices.length / 4;
                if (vertices.length % 4 != 0 || stride < 8) continue;
                Arrays.fill(used, false);
                double error = 0;
                // Greedy matching: each face vertex, in order, takes the nearest still-unused quad
                // vertex by L1 distance. Position error is weighted ×1000, so it dominates the
                // normal term.
                for (int v = 0; v < 4; v++) {
                    int index = -1;
                    double distance = Double.POSITIVE_INFINITY;
                    for (int w = 0; w < 4; w++) {
                        if (used[w]) continue;
                        double delta = 0;
                        for (int a = 0; a < 3; a++) {
                            delta += Math.abs(face.position(v, a)
                                    - Float.intBitsToFloat(vertices[w * stride + a]));
                        }
                        if (delta < distance) {
                            distance = delta;
                            index = w;
                        }
                    }
                    used[index] = true;
                    map[v] = index;
                    error += distance * 1000;
                }
                // The packed normal holds signed x, y, z bytes in its low three bytes. The
                // `(byte)` cast sign-extends, so 0x7F→1.0 and 0x81→-1.0. At weight 0.0001 this
                // only separates quads whose positions match equally well.
                int normal = vertices[map[0] * stride + 7];
                for (int a = 0; a < 3; a++) {
                    error += Math.abs(face.normal(a)
                            - (byte) (normal >>> (a * 8)) / 127F) * 0.0001;
                }
                if (error < score) {
                    score = error;
                    best = quad;
                    System.arraycopy(map, 0, chosen, 0, 4);
                }
            }
            // The normal term adds at most 0.0006, so acceptance rests on position. The summed
            // vertex distance must stay below about 0.00001 (×1000 → under 0.01).
            if (best != null && score < 0.01) {
                int[] source = best.getVertices();
                int[] result = new int[source.length];
                int stride = result.length / 4;
                // Result vertex `v` is the matched source vertex `chosen[v]`, so the copied
                // per-vertex data lines up with the face's vertex order before the `bake` call
                // fills the array.
                for (int v = 0; v < 4; v++) {
                    System.arraycopy(source, chosen[v] * stride, result, v * stride, stride);
                }
                return result;
            }

            // Four 8-int vertices, all zero except the colour int set to -1 (0xFFFFFFFF).
            int[] result = new int[32];
            for (int v = 0; v < 4; v++) result[v * 8 + 3] = -1;
            return result;
        }

        /**
         * Builds the seven buckets for a key, using the variant's x and y rotation. An unknown
         * model yields empty buckets costed at 128. Canonical sources rebake compiled faces, with
         * templates taken from the unculled original quads. Other sources clone, rotate and
         * re-bucket each side's baked quads.
         */
        private Mesh build(
                Key key,
                BlockState state,
                RandomSource random,
                ModelData data,
                RenderType renderType
        ) {
            Source source = sources.get(key.variant.model());
            if (source == null) return new Mesh(List.of(List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of()), 128);
            List<List<BakedQuad>> buckets = new ArrayList<>(7);
            for (int i = 0; i < 7; i++) buckets.add(new ArrayList<>());
            int x = key.variant.x();
            int y = key.variant.y();
            if (source.canonical) {
                // Only the null-side baked quads serve as templates, so faces the model bakes on a
                // cull side fall back to the white template.
                List<BakedQuad> originals = source.model.getQuads(state, null, random, data, renderType);
                for (PropulsionBoxMesh.Face face : source.boxes) {
                    TextureAtlasSprite sprite = sprites.get(face.sprite);
                    int[] vertices = template(originals, sprite, new Template() {
                        public float position(int v, int a) {
                            return face.position(v, a);
                        }

                        public float normal(int a) {
                            return a == 0 ? PropulsionEmission.dx(face.direction) : a == 1
                                    ? PropulsionEmission.dy(face.direction)
                                    : PropulsionEmission.dz(face.direction);
                        }
                    });
                    int direction = PropulsionBoxMesh.bake(face, x, y, image(sprite), vertices);
                    // The cull bucket is the rotated cullface, so after the variant rotation
                    // culling tests the face's new world side.
                    buckets.get(face.cull < 0 ? 6 : rotated(face.cull, x, y)).add(new BakedQuad(
                            vertices,
                            face.tint,
                            Direction.from3DDataValue(direction),
                            sprite,
                            face.shade,
                            source.model.useAmbientOcclusion()
                    ));
                }
                for (PropulsionObjMesh.Face face : source.objects) {
                    TextureAtlasSprite sprite = sprites.get(face.sprite);
                    int[] vertices = template(originals, sprite, new Template() {
                        public float position(int v, int a) {
                            return face.position(v, a);
                        }

                        public float normal(int a) {
                            return face.normal(a);
                        }
                    });
                    int direction = PropulsionObjMesh.bake(face, x, y, image(sprite), vertices);
                    // OBJ faces have no cullface and always land in the unculled bucket, untinted
                    // and shaded.
                    buckets.get(6).add(new BakedQuad(
                            vertices,
                            -1,
                            Direction.from3DDataValue(direction),
                            sprite,
                            true,
                            source.model.useAmbientOcclusion()
                    ));
                }
            } else for (Direction side : SIDES) {
                for (BakedQuad quad : source.model.getQuads(state, side, random, data, renderType)) {
                    // `getVertices` exposes the quad's own array. Cloning keeps the rotation from
                    // altering the source model, which later builds read again.
                    int[] vertices = quad.getVertices().clone();
                    PropulsionModelRotation.quad(vertices, x, y, false);
                    buckets.get(side == null ? 6 : rotated(side.get3DDataValue(), x, y)).add(new BakedQuad(
                            vertices,
                            quad.getTintIndex(),
                            Direction.from3DDataValue(rotated(quad.getDirection().get3DDataValue(), x, y)),
                            quad.getSprite(),
                            quad.isShade(),
                            quad.hasAmbientOcclusion()
                    ));
                }
            }
            // When the lookup fails, material 9 is passed with no sprite and full U/V use, keeping
            // the material id and sprite consistent.
            ProgrammableModel.MaterialSnapshot replacement = key.material == 9
                    ? null : material(key.material);
            // Estimated cost: 192 base, plus 32 per bucket, plus 96 per quad and 4 per vertex int.
            // One 32-int quad gives 192 + 7×32 + 96 + 128 = 640.
            int cost = 192;
            for (int i = 0; i < 7; i++) {
                List<BakedQuad> quads = NativePropulsionMaterials.apply(
                        buckets.get(i),
                        replacement == null ? 9 : key.material,
                        key.brightness,
                        replacement == null ? null : replacement.sprite(),
                        replacement == null ? 1F : replacement.usedU(),
                        replacement == null ? 1F : replacement.usedV()
                );
                // The lists are immutable because a cached mesh is handed to every later caller.
                buckets.set(i, List.copyOf(quads));
                cost += 32;
                for (BakedQuad q : quads) cost += 96 + q.getVertices().length * 4;
            }
            builds += 1L;
            return new Mesh(List.copyOf(buckets), cost);
        }

        /**
         * Turns a face index into its unit vector, rotates it by the variant's x and y, and snaps
         * it to the nearest `Direction`, returning that direction's 3D data value.
         */
        private static int rotated(int face, int x, int y) {
            float a = PropulsionEmission.dx(face);
            float b = PropulsionEmission.dy(face);
            float c = PropulsionEmission.dz(face);
            return Direction.getNearest(
                    PropulsionModelRotation.normal(x, y, 0, a, b, c),
                    PropulsionModelRotation.normal(x, y, 1, a, b, c),
                    PropulsionModelRotation.normal(x, y, 2, a, b, c)
            ).get3DDataValue();
        }

        /**
         * Memoizes the key per visual. Reaching `BINDINGS` drops every binding, but the meshes
         * stay cached.
         */
        private Key key(NativePropulsionEntity.Visual visual) {
            Key key = bindings.get(visual);
            if (key == null) {
                key = new Key(
                        NativePropulsionAssets.variant(visual),
                        visual.sideTexture(),
                        visual.brightness()
                );
                if (bindings.size() >= BINDINGS) bindings.clear();
                bindings.put(visual, key);
            }
            return key;
        }

        /**
         * Block entry point. It is synchronized because building and caching change `meshes`,
         * `bindings`, `bytes` and `builds`.
         */
        public synchronized List<BakedQuad> quads(
                NativePropulsionEntity.Visual visual,
                BlockState state,
                Direction side,
                RandomSource random,
                ModelData data,
                RenderType renderType
        ) {
            return quads(key(visual), state, side, random, data, renderType);
        }

        /**
         * Passes a null block state and render type to the build.
         */
        public synchronized List<BakedQuad> itemQuads(
                String id,
                int shape,
                Direction side,
                RandomSource random
        ) {
            // Items use the default material and full brightness.
            return quads(
                    new Key(NativePropulsionAssets.item(id, shape), 9, 15),
                    null, side, random, ModelData.EMPTY, null
            );
        }

        /**
         * Unsynchronized, because it reads only the immutable `sources`.
         */
        public BakedModel itemSource(String id, int shape) {
            Source source = sources.get(NativePropulsionAssets.item(id, shape).model());
            return source == null ? null : source.model;
        }

        /**
         * Only static source models are cached. Others are rebuilt on every call. The key omits
         * state, random, data and render type, so a cached mesh reflects the arguments of the call
         * that built it.
         */
        private List<BakedQuad> quads(
                Key key,
                BlockState state,
                Direction side,
                RandomSource random,
                ModelData data,
                RenderType renderType
        ) {
            Source source = sources.get(key.variant.model());
            if (source == null) return List.of();
            boolean cached = NativeDoorArtwork.isStatic(source.model);
            Mesh found = cached ? meshes.get(key) : null;
            if (found == null) {
                found = build(key, state, random, data, renderType);
                // The new entry is the most recent, so eviction reaches it last. Since its bytes
                // are within `BUDGET`, the loop stops before removing it.
                if (cached && found.bytes <= BUDGET) {
                    meshes.put(key, found);
                    bytes += found.bytes;
                    while (bytes > BUDGET) {
                        Iterator<Mesh> iterator = meshes.values().iterator();
                        bytes -= iterator.next().bytes;
                        iterator.remove();
                    }
                }
            }
            // Null `side` returns the unculled bucket.
            return found.sides.get(index(side));
        }

        /**
         * Reports the cost estimate, not measured memory.
         */
        public synchronized long retainedBytes() {
            return bytes;
        }

        public synchronized long meshBuilds() {
            return builds;
        }

        /**
         * Leaves `builds` untouched, so that count spans clears.
         */
        public synchronized void clear() {
            meshes.clear();
            bindings.clear();
            bytes = 0;
        }

        /**
         * Gives `Wrapped` the baked model behind a visual's variant for ambient occlusion,
         * particle and render-type queries. It returns null for unknown assets.
         */
        synchronized BakedModel source(NativePropulsionEntity.Visual visual) {
            Source model = sources.get(key(visual).variant.model());
            return model == null ? null : model.model;
        }
    }

    /**
     * Pairs a bake with the sequence number `prepare` gave it.
     */
    private record Prepared(long generation, Bake bake) {
    }

    /**
     * Rises on every `prepare`. `completed` promotes only a newer number, so a bakery that
     * finishes late cannot replace a newer active bake.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Weak keys compare bakeries by identity. The two-entry bound evicts pending bakes whose
     * bakery never completes.
     */
    private static final Cache<Object, Prepared> PENDING = CacheBuilder
            .newBuilder()
            .weakKeys()
            .maximumSize(2L)
            .build();
    /**
     * Volatile so `currentBake` and `Worlds` see the latest promotion without locking.
     */
    private static volatile Prepared active;

    /**
     * Returns null, and registers nothing, when propulsion resources are inactive. The bake is
     * fully built here, but it becomes current only in `completed`.
     */
    public static Bake prepare(
            Object bakery,
            Map<ModelResourceLocation, BakedModel> models,
            Function<Material, TextureAtlasSprite> textures,
            NativeFlatWallModel.Bake materials,
            ResourceManager resources
    ) {
        if (!NativePropulsionResources.active()) return null;
        Bake bake = new Bake(models, textures, materials, resources);
        PENDING.put(bakery, new Prepared(GENERATION.incrementAndGet(), bake));
        return bake;
    }

    /**
     * Lowest priority runs this after other listeners for the same event. It is synchronized on
     * the class so that two completions cannot interleave the generation check and the promotion.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static synchronized void completed(ModelEvent.BakingCompleted event) {
        Prepared prepared = PENDING.getIfPresent(event.getModelBakery());
        // The pending entry is removed even when it loses to a newer active bake.
        PENDING.invalidate(event.getModelBakery());
        if (prepared != null && (active == null || prepared.generation > active.generation)) {
            prepared.bake.materials(NativePanelPlaybackRenderer.currentBake());
            active = prepared;
        }
    }

    /**
     * Null until the first promoted bake.
     */
    public static Bake currentBake() {
        return active == null ? null : active.bake;
    }

    /**
     * A null bake leaves the model unwrapped.
     */
    public static BakedModel wrap(BakedModel original, Bake bake) {
        return bake == null ? original : new Wrapped(original, bake);
    }

    /**
     * Behaves as the original model unless a visual can be resolved. In that case quads, ambient
     * occlusion and render types come from the bake.
     */
    private static final class Wrapped extends BakedModelWrapper<BakedModel> {
        private final Bake bake;

        Wrapped(BakedModel original, Bake bake) {
            super(original);
            this.bake = bake;
        }

        /**
         * Prefers the visual in model data. For a propulsion block without one, it builds a visual
         * from the block's definition, facing and powered state plus fixed remaining fields. Any
         * other state gives null.
         */
        private static NativePropulsionEntity.Visual visual(BlockState state, ModelData data) {
            NativePropulsionEntity.Visual known = data.get(NativePropulsionEntity.VISUAL);
            if (known != null) return known;
            if (state == null || !(state.getBlock() instanceof NativePropulsionBlock block)) return null;
            return new NativePropulsionEntity.Visual(
                    block.definition(),
                    state.getValue(NativePropulsionBlock.FACING),
                    state.getValue(NativePropulsionBlock.POWERED),
                    15, 9, 0, false, true, NativePropulsionEntity.Part.SINGLE, false
            );
        }

        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
            NativePropulsionEntity.Visual visual = visual(state, data);
            return visual == null
                    ? originalModel.getQuads(state, side, random, data, renderType)
                    : bake.quads(visual, state, side, random, data, renderType);
        }

        public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType type) {
            NativePropulsionEntity.Visual visual = visual(state, data);
            BakedModel source = visual == null ? null : bake.source(visual);
            return source == null
                    ? originalModel.useAmbientOcclusion(state, data, type)
                    : source.useAmbientOcclusion(state, data, type);
        }

        /**
         * No block state is available here, so only a visual in model data redirects the particle
         * sprite.
         */
        public TextureAtlasSprite getParticleIcon(ModelData data) {
            NativePropulsionEntity.Visual visual = data.get(NativePropulsionEntity.VISUAL);
            BakedModel source = visual == null ? null : bake.source(visual);
            return source == null
                    ? originalModel.getParticleIcon(data)
                    : source.getParticleIcon(data);
        }

        public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
            NativePropulsionEntity.Visual visual = visual(state, data);
            BakedModel source = visual == null ? null : bake.source(visual);
            return source == null
                    ? originalModel.getRenderTypes(state, random, data)
                    : source.getRenderTypes(state, random, data);
        }
    }

    /**
     * Client-only listener for level unloads.
     */
    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class Worlds {
        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            // Reads the volatile field once, so the null check and the `clear` act on the same
            // bake.
            Prepared value = active;
            if (value != null) value.bake.clear();
        }
    }
}
