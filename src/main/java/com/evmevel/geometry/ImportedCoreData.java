/*
 * Loads a JSON resource once into two unmodifiable maps, core id to model key and model key to box
 * strings. model and boxes both call load first, which is synchronized and returns at once when
 * models is already set. A missing resource leaves both maps empty, so every core reads as
 * procedural and any boxes lookup throws.
 */
package com.evmevel.geometry;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The imported voxel core models, read from the data resource: "models" maps a core id to its
 * model key, "boxes" maps a model key to its boxes, each "x0,y0,z0,x1,y1,z1" in 64ths followed by
 * a u0,v0,u1,v1 rectangle per face. Without the resource no core is imported.
 */
final class ImportedCoreData {
    static final String RESOURCE = "/assets/evmevel/data/imported_cores.json";
    /**
     * boxes is assigned before models, and load treats a non-null models as finished.
     */
    private static Map<String, String> models;
    private static Map<String, String[]> boxes;

    private ImportedCoreData() {
    }

    /** The model key of an imported core, or null for a procedural one. */
    static String model(String id) {
        load();
        // null for any id not in the map, which is every id when the resource is absent.
        return models.get(id);
    }

    static String[] boxes(String model) {
        load();
        String[] found = boxes.get(model);
        if (found == null) throw new IllegalArgumentException("Unknown imported core model " + model);
        // Returns a copy, so callers cannot alter the cached array.
        return found.clone();
    }

    private static synchronized void load() {
        if (models != null) return;
        Map<String, String> ids = new HashMap<>();
        Map<String, String[]> shapes = new HashMap<>();
        try (InputStream input = ImportedCoreData.class.getResourceAsStream(RESOURCE)) {
            if (input != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("models").entrySet()) {
                    ids.put(e.getKey(), e.getValue().getAsString());
                }
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("boxes").entrySet()) {
                    var list = e.getValue().getAsJsonArray();
                    String[] values = new String[list.size()];
                    // Every box entry is read as a string, kept in its JSON order.
                    for (int i = 0; i < values.length; i++) values[i] = list.get(i).getAsString();
                    shapes.put(e.getKey(), values);
                }
            }
        } catch (IOException failure) {
            // A read failure leaves models null, so the next call tries to load again.
            throw new IllegalStateException("Unreadable imported core data", failure);
        }
        boxes = Collections.unmodifiableMap(shapes);
        models = Collections.unmodifiableMap(ids);
    }
}
