/*
 * Draws a module rack block for Dynmap from block-model JSON files on the classpath. When the
 * class loads, it reads the shell, per-slot indicators and per-slot module variants (plain, route,
 * autopilot, battery by charge level, empty) into faces. getRenderPatchList reads the facing state
 * and the tile-entity fields, builds a key that fully determines the picture, and on a cache miss
 * rotates the chosen faces and sends them through MapSurface to get patches. The cache keeps up to
 * 64 results and is emptied whenever a different patch factory is seen. Any model that fails to
 * load makes class initialisation fail.
 */
package com.evmevel.dynmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.math.Vec3d;

import org.dynmap.renderer.CustomRenderer;
import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;
import org.dynmap.renderer.RenderPatchFactory;

/** Cached gameplay-oriented module occupancy/type/charge view for Dynmap. */
public final class ModuleRackRenderer extends CustomRenderer {
    /**
     * These are the tile-entity fields requested from Dynmap. getRenderPatchList reads each of
     * them by name.
     */
    private static final String[] FIELDS = {
        "ModuleMask", "ModuleKinds", "BatteryCharge0", "BatteryCharge1", "BatteryCharge2", "BatteryCharge3"};
    /**
     * A texture's position in this list is its index in every Face and patch, and the list size is
     * the maximum texture count. The last path segment of each model texture must appear here, or
     * read throws.
     */
    private static final List<String> TEXTURES = Collections.unmodifiableList(Arrays.asList(
        "housing", "module", "trim", "dark", "indicators", "contacts", "autopilot_module", "power_in_icon", "emerald_block",
        "power_in_off", "power_in_on", "autonavigation_module"));

    /**
     * One model face, with its texture index and four corners in block units 0..1.
     */
    private static final class Face {
        final int texture; final List<MapSurface.Vertex> vertices;
        Face(int texture, List<MapSurface.Vertex> vertices) {
            this.texture = texture; this.vertices = Collections.unmodifiableList(vertices);
        }
    }

    /**
     * These initialisers call read, which looks names up in TEXTURES, so TEXTURES must stay
     * declared above them.
     */
    private static final List<Face> SHELL = read("shell");
    private static final List<List<Face>> SLOTS = slots("slot_seated_");
    private static final List<List<Face>> ROUTE_SLOTS = slots("slot_seated_autonavigation_");
    private static final List<List<Face>> AUTOPILOT_SLOTS = slots("slot_seated_autopilot_");
    private static final List<List<List<Face>>> BATTERY_SLOTS = batteries();

    /**
     * The result is indexed as [charge level 0..4][slot 0..3].
     */
    private static List<List<List<Face>>> batteries() {
        List<List<List<Face>>> result = new ArrayList<>();
        for (int level = 0; level < 5; level++) {
            List<List<Face>> slots = new ArrayList<>();
            for (int slot = 0; slot < 4; slot++) {
                slots.add(read("slot_seated_battery_" + slot + "_" + level));
            }
            result.add(slots);
        }
        return result;
    }
    private static final List<List<Face>> EMPTY_SLOTS = slots("slot_empty_");
    private static final List<List<Face>> INDICATORS = indicators();
    /**
     * Access order means iteration starts at the least recently used key, and that is the entry
     * evicted when the cache is full. The synchronized method guards it.
     */
    private final LinkedHashMap<Integer, RenderPatch[]> cache = new LinkedHashMap<>(64, 0.75F, true);
    /**
     * Patches are made by a particular factory, so a factory change makes every cached array
     * stale.
     */
    private RenderPatchFactory factory;

    @Override public String[] getTileEntityFieldsNeeded() {return FIELDS;}
    @Override protected int getMaximumTextureCount() {return TEXTURES.size();}

    @Override public synchronized RenderPatch[] getRenderPatchList(MapDataContext c) {
        if (factory != c.getPatchFactory()) {factory = c.getPatchFactory(); cache.clear();}
        // Rotation codes are 0 for any other facing, including south; 1 west, 2 north and 3 east,
        // as quarter turns; 4 up and 5 down.
        int rotation = c.getBlockType().isStateMatch("facing", "up") ? 4 : c.getBlockType().isStateMatch("facing", "down") ? 5
            : c.getBlockType().isStateMatch("facing", "west") ? 1 : c.getBlockType().isStateMatch("facing", "north") ? 2
            : c.getBlockType().isStateMatch("facing", "east") ? 3 : 0;
        // Only the low four mask bits count, one per slot. In kinds, bits 2*slot and 2*slot+1 give
        // the module type (3 battery, 2 route, otherwise plain), and bit slot+8 marks autopilot,
        // which overrides the type.
        Object value = c.getBlockTileEntityField("ModuleMask"); int mask = value instanceof Number ? ((Number) value).intValue() & 15 : 0;
        Object typed = c.getBlockTileEntityField("ModuleKinds"); int kinds = typed instanceof Number ? ((Number) typed).intValue() : 0;
        int key = 0, place = 1; int[] levels = new int[4];
        for (int slot = 0; slot < 4; slot++) {
            Object energy = c.getBlockTileEntityField("BatteryCharge" + slot);
            // Charge is scaled to a level from 0 to 4 and clamped: 5000 gives 2, 9999 gives 3 and
            // 10000 gives 4.
            levels[slot] = energy instanceof Number ? Math.max(0, Math.min(4, ((Number) energy).intValue() * 4 / 10000)) : 0;
        }
        // The key is a base-9 number with one digit per slot: 0 empty, 1 plain, 2 route, 3 to 7
        // battery levels 0 to 4, 8 autopilot. Since 9^4 is 6561, multiplying the rotation by 6561
        // keeps rotations apart. For example, rotation 2 with slot 0 a level-2 battery (5) and
        // slot 2 autopilot (8*81) gives 13122+5+648 = 13775.
        for (int slot = 0; slot < 4; slot++, place *= 9) {
            if ((mask & 1 << slot) != 0) {
                int state = (kinds & 1 << slot + 8) != 0 ? 8 : ((kinds >>> slot * 2) & 3) == 3 ? 3 + levels[slot]
                    : ((kinds >>> slot * 2) & 3) == 2 ? 2 : 1;
                key += state * place;
            }
        }
        key = rotation * 6561 + key;
        RenderPatch[] cached = cache.get(key); if (cached != null) {return cached;}
        // The shell comes first. Then each slot adds its indicator (index slot*2, plus 1 when
        // present) and its module geometry.
        List<RenderPatch> patches = new ArrayList<>(); emit(c, patches, SHELL, rotation);
        for (int slot = 0; slot < 4; slot++) {
            boolean present = (mask & 1 << slot) != 0;
            emit(c, patches, INDICATORS.get(slot * 2 + (present ? 1 : 0)), rotation);
            // This choice must match the state digit above. Otherwise one key would cache
            // different pictures.
            emit(c, patches, (present ? ((kinds & 1 << slot + 8) != 0 ? AUTOPILOT_SLOTS
                : ((kinds >>> slot * 2) & 3) == 3 ? BATTERY_SLOTS.get(levels[slot])
                : ((kinds >>> slot * 2) & 3) == 2 ? ROUTE_SLOTS
                : SLOTS) : EMPTY_SLOTS).get(slot), rotation);
        }
        RenderPatch[] result = patches.toArray(new RenderPatch[0]);
        // Evicting before the insert keeps the cache at 64 entries or fewer.
        if (cache.size() >= 64) {cache.remove(cache.keySet().iterator().next());}
        cache.put(key, result); return result;
    }

    /**
     * Rotations 0 to 3 apply that many quarter turns about the vertical centre line, mapping (x,z)
     * to (1-z,x); one turn takes corner (0,0) to (1,0). Rotation 4 maps (y,z) to (z,1-y), and 5
     * maps it to (1-z,y). u and v stay with each vertex, so the texture turns with the geometry.
     */
    private static void emit(MapDataContext c, List<RenderPatch> out, List<Face> faces, int rotation) {
        for (Face face : faces) {
            List<MapSurface.Vertex> turned = new ArrayList<>(4);
            for (MapSurface.Vertex vertex : face.vertices) {
                double x = vertex.p.field_72450_a, y = vertex.p.field_72448_b, z = vertex.p.field_72449_c;
                if (rotation == 4) {y = vertex.p.field_72449_c; z = 1 - vertex.p.field_72448_b;}
                else if (rotation == 5) {y = 1 - vertex.p.field_72449_c; z = vertex.p.field_72448_b;}
                else {for (int i = 0; i < rotation; i++) {double old = x; x = 1 - z; z = old;}}
                turned.add(new MapSurface.Vertex(new Vec3d(x, y, z), vertex.u, vertex.v));
            }
            MapSurface.emit(c, out, turned, face.texture);
        }
    }

    private static List<List<Face>> slots(String prefix) {
        List<List<Face>> result = new ArrayList<>(4);
        for (int slot = 0; slot < 4; slot++) {result.add(read(prefix + slot));}
        return Collections.unmodifiableList(result);
    }

    private static List<List<Face>> indicators() {
        List<List<Face>> result = new ArrayList<>(8);
        // The list alternates off and on per slot, so index slot*2 is off and slot*2+1 is on.
        for (int slot = 0; slot < 4; slot++) {result.add(read("indicator_" + slot + "_off"));
            result.add(read("indicator_" + slot + "_on"));}
        return Collections.unmodifiableList(result);
    }

    private static double[] numbers(JsonArray source) {
        double[] result = new double[source.size()];
        for (int i = 0; i < result.length; i++) {result[i] = source.get(i).getAsDouble();}
        return result;
    }

    private static final class ModelData { final JsonArray elements; final Map<String, String> textures;
        ModelData(JsonArray elements, Map<String, String> textures) {
            this.elements = elements; this.textures = textures;
        }
    }

    /**
     * Without a namespace prefix the name falls back to minecraft;
     * "evmevel:block/module_rack/shell" loads /assets/evmevel/models/block/module_rack/shell.json.
     * Parents load first and recursively, and past 16 levels loading stops with an error. The
     * child's texture entries override the parent's, and the child's own elements replace the
     * parent's entirely instead of merging.
     */
    private static ModelData model(String resource, int depth) throws IOException {
        if (depth >= 16) {throw new IOException("Rack model parent chain is too deep: " + resource);}
        int separator = resource.indexOf(':');
        String namespace = separator < 0 ? "minecraft" : resource.substring(0, separator);
        String name = separator < 0 ? resource : resource.substring(separator + 1);
        String path = "/assets/" + namespace + "/models/" + name + ".json";
        try (InputStream input = ModuleRackRenderer.class.getResourceAsStream(path)) {
            if (input == null) {throw new IOException("Missing rack model: " + path);}
            JsonObject source = new JsonParser().parse(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            ModelData parent = source.has("parent") ? model(source.get("parent").getAsString(), depth + 1) : null;
            Map<String, String> textures = new LinkedHashMap<>();
            if (parent != null) {textures.putAll(parent.textures);}
            if (source.has("textures")) {for (Map.Entry<String, JsonElement> entry : source.getAsJsonObject("textures").entrySet()) {
                textures.put(entry.getKey(), entry.getValue().getAsString()); }}
            JsonArray elements = source.has("elements") ? source.getAsJsonArray("elements")
                : parent == null ? null : parent.elements;
            if (elements == null) {throw new IOException("Rack model has no geometry: " + resource);}
            return new ModelData(elements, textures);
        }
    }

    /**
     * Gives a face's default UV rectangle from the element box in 0..16 model units when the face
     * sets no uv. A south face of a box from x 2 to 14 and y 0 to 8 gets [2, 8, 14, 16].
     */
    private static double[] defaultUvs(String side, double[] lo, double[] hi) throws IOException {
        switch (side) {
            case "down": return new double[] {lo[0], 16 - hi[2], hi[0], 16 - lo[2]};
            case "up": return new double[] {lo[0], lo[2], hi[0], hi[2]};
            case "north": return new double[] {16 - hi[0], 16 - hi[1], 16 - lo[0], 16 - lo[1]};
            case "south": return new double[] {lo[0], 16 - hi[1], hi[0], 16 - lo[1]};
            case "west": return new double[] {lo[2], 16 - hi[1], hi[2], 16 - lo[1]};
            case "east": return new double[] {16 - hi[2], 16 - hi[1], 16 - lo[2], 16 - lo[1]};
            default: throw new IOException("Unknown rack face: " + side);
        }
    }

    private static List<Face> read(String name) {
        try {
            ModelData model = model("evmevel:block/module_rack/" + name, 0);
            List<Face> result = new ArrayList<>();
            for (JsonElement item : model.elements) {
                JsonObject element = item.getAsJsonObject();
                // Rotated elements are rejected, because the corner tables below only describe
                // axis-aligned boxes.
                if (element.has("rotation")) {throw new IOException("Rack model needs rotated-element support");}
                double[] lo = numbers(element.getAsJsonArray("from")), hi = numbers(element.getAsJsonArray("to"));
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject("faces").entrySet()) {
                    JsonObject faceJson = entry.getValue().getAsJsonObject();
                    String texture = faceJson.get("texture").getAsString();
                    // "#name" references are followed through the merged textures for at most 16
                    // hops. A reference still starting with # after that is not in TEXTURES, so it
                    // fails as unknown.
                    for (int aliases = 0; texture.startsWith("#") && aliases++ < 16; ) {
                        String next = model.textures.get(texture.substring(1));
                        if (next == null) {throw new IOException("Missing rack texture alias: " + texture);}
                        texture = next;
                    }
                    // Only the last path segment is matched, so the namespace and folder of the
                    // texture play no part.
                    String textureName = texture.substring(texture.lastIndexOf('/') + 1);
                    int textureIndex = TEXTURES.indexOf(textureName);
                    if (textureIndex < 0) {throw new IOException("Unknown rack texture: " + texture);}
                    double[][] points;
                    switch (entry.getKey()) {
                        case "down": points = new double[][] {{lo[0], lo[1], hi[2]}, {lo[0], lo[1], lo[2]},
                            {hi[0], lo[1], lo[2]}, {hi[0], lo[1], hi[2]}}; break;
                        case "up": points = new double[][] {{lo[0], hi[1], lo[2]}, {lo[0], hi[1], hi[2]},
                            {hi[0], hi[1], hi[2]}, {hi[0], hi[1], lo[2]}}; break;
                        case "north": points = new double[][] {{hi[0], hi[1], lo[2]}, {hi[0], lo[1], lo[2]},
                            {lo[0], lo[1], lo[2]}, {lo[0], hi[1], lo[2]}}; break;
                        case "south": points = new double[][] {{lo[0], hi[1], hi[2]}, {lo[0], lo[1], hi[2]},
                            {hi[0], lo[1], hi[2]}, {hi[0], hi[1], hi[2]}}; break;
                        case "west": points = new double[][] {{lo[0], hi[1], lo[2]}, {lo[0], lo[1], lo[2]},
                            {lo[0], lo[1], hi[2]}, {lo[0], hi[1], hi[2]}}; break;
                        case "east": points = new double[][] {{hi[0], hi[1], hi[2]}, {hi[0], lo[1], hi[2]},
                            {hi[0], lo[1], lo[2]}, {hi[0], hi[1], lo[2]}}; break;
                        default: throw new IOException("Unknown rack face: " + entry.getKey());
                    }
                    double[] uv = faceJson.has("uv") ? numbers(faceJson.getAsJsonArray("uv"))
                        : defaultUvs(entry.getKey(), lo, hi);
                    // The UV corners run (u1,v1), (u1,v2), (u2,v2), (u2,v1), and corner i of the
                    // face takes UV corner (i + rotation/90) mod 4. A face rotation of 90
                    // therefore gives the first point (u1,v2).
                    double[][] corners = new double[][] {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
                    int offset = faceJson.has("rotation") ? faceJson.get("rotation").getAsInt() / 90 : 0;
                    List<MapSurface.Vertex> vertices = new ArrayList<>(4);
                    for (int i = 0; i < 4; i++) {
                        double[] p = points[i], t = corners[Math.floorMod(i + offset, 4)]; double v = t[1] / 16.0;
                        // Model units are divided by 16 into 0..1, and both power_in textures have
                        // v flipped.
                        if ("power_in_off".equals(textureName) || "power_in_on".equals(textureName)) {v = 1.0 - v;}
                        vertices.add(new MapSurface.Vertex(new Vec3d(p[0] / 16.0, p[1] / 16.0, p[2] / 16.0), t[0] / 16.0, v));
                    }
                    result.add(new Face(textureIndex, vertices));
                }
            }
            return Collections.unmodifiableList(result);
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("Cannot prepare Module Rack map geometry", failure);
        }
    }
}
