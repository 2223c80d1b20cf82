/*
 * Reads a bundled JSON array of authored canopy meshes once, when the class initializes, into a
 * shared instance keyed by id. Each record's faces become CanopyFace lists, and its footprint and
 * highest vertex become block Dimensions. After the authored records are read, it adds the long
 * canopy and the large front glass, built from models already loaded, and swaps the four space
 * visors for railed versions. Loading fails unless exactly 41 models result. geometry chooses how
 * a placement's faces are produced from its kind and settings, and base hands that result to
 * CanopyShapes.finish.
 */
package com.evmevel.neoforge.canopy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmevel.canopy.CanopyFace;
import com.evmevel.canopy.CanopyPoint;
import com.evmevel.canopy.CanopyShapes;
import com.evmevel.persistence.CanopySettingsData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntFunction;

/** Authored canopy meshes and footprints loaded from the bundled JSON data. */
public final class NativeCanopyModels implements CanopyShapes.Models {
    /**
     * The instance is built eagerly, so missing or malformed data, or a wrong model count,
     * surfaces as an error while this class initializes.
     */
    private static final NativeCanopyModels BUILTIN = load();

    /**
     * Sizes in whole blocks. For authored records each value is the ceiling of the footprint or
     * the top vertex height, with a floor of 1.
     */
    public record Dimensions(int width, int length, int height) {}

    private final Map<String, List<CanopyFace>> models;
    private final Map<String, Dimensions> dimensions;
    private final List<CanopyFace> centeredVisor;

    private NativeCanopyModels(Map<String, List<CanopyFace>> models, Map<String, Dimensions> dimensions) {
        // The insertion-ordered copy keeps the JSON record order, followed by the synthesized
        // models.
        this.models = Collections.unmodifiableMap(new LinkedHashMap<>(models));
        this.dimensions = Map.copyOf(dimensions);
        // Built once from the railed 2x1 visor, which has already replaced the authored one in the
        // map, and shifted half a block along the first axis. model throws here if that id is
        // absent.
        centeredVisor = CanopyShapes.shift(model("space_visor_2x1"), .5, 0);
    }

    public static NativeCanopyModels builtin() {
        return BUILTIN;
    }

    @Override
    public List<CanopyFace> model(String name) {
        var result = models.get(name);
        if (result == null) throw new IllegalArgumentException("Unknown authored canopy " + name);
        return result;
    }

    public Dimensions dimensions(String kind) {
        // regular_canopy_glass has no entry of its own and borrows the size of the regular_1x1_00
        // model.
        var value = dimensions.get(kind.equals("regular_canopy_glass") ? "regular_1x1_00" : kind);
        if (value == null) throw new IllegalArgumentException("Unknown canopy dimensions " + kind);
        return value;
    }

    public int modelCount() {
        return models.size();
    }

    public List<CanopyFace> geometry(String kind, int width, int mask, int roof, boolean centered,
            CanopySettingsData settings) {
        // Kinds with adjustable settings bypass the stored meshes and are rebuilt on each call by
        // CanopyShapes.front.
        if (CanopySettingsData.supports(kind)) return CanopyShapes.front(this, width, settings, centered);
        if (kind.equals("canopy") || kind.equals("long_canopy")) {
            var depth = dimensions(kind).length();
            // The opening angle is capped at 3 for a depth of 3 and at 2 for any other depth. For
            // example, settings.angle 5 gives 3 on long_canopy (depth 3) but only 2 on a shallower
            // canopy.
            return CanopyShapes.opening(this, width, depth, Math.min(depth == 3 ? 3 : 2, settings.angle));
        }
        if (kind.equals("regular_canopy_glass")) return CanopyShapes.fixed(this, mask, roof);
        if (kind.startsWith("angled_")) {
            // Clears bit 2 (value 4) and keeps bits 0, 1 and 3. Mask 6 becomes 2 and loads
            // "<kind>_02", mask 11 loads "<kind>_0b", and mask 4 becomes 0, which falls back to
            // the plain kind model.
            mask &= 0b1011;
            return model(mask == 0 ? kind : String.format(Locale.ROOT, "%s_%02x", kind, mask));
        }
        // Only the 2x1 visor has a precomputed centered variant. Other kinds ignore centered at
        // this step.
        return centered && kind.equals("space_visor_2x1") ? centeredVisor : model(kind);
    }

    /** Finishes the geometry of a placement with the given settings, aspect and materials. */
    public List<CanopyFace> base(String kind, int width, int mask, int roof, boolean centered,
            CanopySettingsData settings, double aspect, IntFunction<String> material) {
        return CanopyShapes.finish(geometry(kind, width, mask, roof, centered, settings), settings, aspect, material);
    }

    private static NativeCanopyModels load() {
        try (var in = NativeCanopyModels.class.getResourceAsStream(
                "/assets/evmevel/data/canopy_meshes.json")) {
            // getResourceAsStream returns null when the file is not on the classpath, so that case
            // is turned into an explicit failure.
            if (in == null) throw new IllegalStateException("Missing native authored canopy data");
            var records = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            var models = new LinkedHashMap<String, List<CanopyFace>>();
            var dimensions = new HashMap<String, Dimensions>();
            for (var raw : records) {
                var record = raw.getAsJsonObject();
                var faces = new ArrayList<CanopyFace>();
                // Tracks the highest vertex y over all faces of one record. Starting at 0 means a
                // mesh lying entirely below 0 still ends up with a height of 1.
                double top = 0;
                for (var faceRaw : record.getAsJsonArray("faces")) {
                    var face = faceRaw.getAsJsonObject();
                    var v = face.getAsJsonArray("v");
                    var texture = face.getAsJsonArray("uv");
                    var points = new CanopyPoint[v.size()];
                    // Texture coordinates are read by the same index as the vertices, so each
                    // face's uv array must have at least as many entries as v.
                    var uv = new double[v.size()][2];
                    for (int i = 0; i < points.length; i++) {
                        var p = v.get(i).getAsJsonArray();
                        var u = texture.get(i).getAsJsonArray();
                        points[i] = new CanopyPoint(p.get(0).getAsDouble(), p.get(1).getAsDouble(),
                                p.get(2).getAsDouble());
                        uv[i][0] = u.get(0).getAsDouble();
                        uv[i][1] = u.get(1).getAsDouble();
                        top = Math.max(top, points[i].y);
                    }
                    var material = face.get("material").getAsString();
                    // base_material falls back to the face's own material when the key is absent.
                    // The rear-pane filter below relies on this field.
                    faces.add(new CanopyFace(points, uv, material,
                            face.has("base_material") ? face.get("base_material").getAsString() : material,
                            face.get("group").getAsString(), face.get("double").getAsBoolean(), false, false));
                }
                var id = record.get("id").getAsString();
                // The standard canopy drops its rear glass pane.
                if (id.equals("canopy")) faces.removeIf(face -> face.baseMaterial.equals("glass")
                        && CanopyShapes.rearPane(
                        face.points(),
                        index -> face.vertex(index).z,
                        2));
                var footprint = record.getAsJsonArray("footprint");
                // Faces are stored as immutable lists, so callers of model cannot alter the shared
                // meshes.
                models.put(id, List.copyOf(faces));
                // Example: a footprint of [2.5, 0.4] with a top of 1.2 gives width 3, length 1
                // (raised from 0 by the floor) and height 2.
                dimensions.put(id, new Dimensions(Math.max(1, (int) Math.ceil(footprint.get(0).getAsDouble())),
                        Math.max(1, (int) Math.ceil(footprint.get(1).getAsDouble())),
                        Math.max(1, (int) Math.ceil(top))));
            }
            // Adapter over the still-mutable raw map, so the synthesized models can be built
            // before the instance exists. A missing name fails with its id in the message.
            CanopyShapes.Models source = name -> Objects.requireNonNull(
                    models.get(name), "Missing raw canopy model " + name);
            // The long canopy is synthesized as a fixed 1x3x1 opening canopy at angle 1, rather
            // than read from the file.
            dimensions.put("long_canopy", new Dimensions(1, 3, 1));
            models.put("long_canopy", CanopyShapes.opening(source, 1, 3, 1));
            dimensions.put("large_front_canopy_glass", new Dimensions(5, 1, 5));
            // The stored large front glass is a 5-wide, non-centered front built with fresh
            // default settings. Placements with their own settings are rebuilt in geometry.
            models.put("large_front_canopy_glass", CanopyShapes.front(source, 5,
                    CanopySettingsData.fresh(), false));
            for (var id : new String[]{
                    "space_visor_2x1", "space_visor_3x1", "space_visor_5x1", "space_visor_5x1_double_height"
            }) {
                // Each visor's railed version uses the width and height derived from its authored
                // record, so these four ids must be present in the JSON.
                var size = dimensions.get(id);
                models.put(id, CanopyShapes.visorRails(models.get(id), size.width(), size.height()));
            }
            // The count includes the two synthesized models, so adding or removing a record in the
            // data file requires changing this number.
            if (models.size() != 41)
                throw new IllegalStateException("Native canopy model coverage " + models.size());
            return new NativeCanopyModels(models, dimensions);
        } catch (IOException error) {
            // Read and close failures from the stream are rethrown unchecked, so they also end
            // class initialization.
            throw new UncheckedIOException(error);
        }
    }
}
