/*
 * Loads authored legacy landing-gear collider boxes once, at class initialization, from a bundled
 * JSON resource, and serves them by kind and size. The JSON maps each kind's id to four sizes,
 * each holding three groups of boxes written as six-number arrays. Any size, count or bound
 * violation throws IllegalStateException, which aborts class initialization. The data is stored in
 * immutable nested lists, so callers can share it.
 */
package com.evmevel.neoforge.legacylanding;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.AABB;

final class NativeLegacyAssets {
    /**
     * The map is filled for every kind because load iterates NativeLegacyLandingKind.values(), so
     * a lookup by kind never misses.
     */
    private static final Map<NativeLegacyLandingKind, List<List<List<AABB>>>> ALL = load();

    static List<List<AABB>> groups(NativeLegacyLandingKind kind, int size) {
        // Sizes 0 to 4 are accepted but only four are stored; Math.min makes size 4 reuse the
        // size-3 geometry.
        if (size < 0 || size > 4) throw new IllegalArgumentException("Legacy model size");
        return ALL.get(kind).get(Math.min(3, size));
    }

    private static Map<NativeLegacyLandingKind, List<List<List<AABB>>>> load() {
        try (InputStream stream = NativeLegacyAssets.class.getResourceAsStream(
                "/assets/evmevel/data/native_legacy_landing_geometry.json")) {
            if (stream == null) throw new IllegalStateException("Missing authored legacy geometry");
            // 2 << 20 is 2,097,152 bytes. Reading one extra byte tells a file exactly at the limit
            // apart from a larger one.
            byte[] raw = stream.readNBytes((2 << 20) + 1);
            if (raw.length > (2 << 20)) throw new IllegalStateException("Legacy geometry limit");
            JsonObject root = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            EnumMap<NativeLegacyLandingKind, List<List<List<AABB>>>> result = new EnumMap<>(NativeLegacyLandingKind.class);
            for (NativeLegacyLandingKind kind : NativeLegacyLandingKind.values()) {
                // Each kind's id is its key in the root object.
                JsonArray sizes = root.getAsJsonArray(kind.id);
                if (sizes.size() != 4) throw new IllegalStateException("Legacy size inventory");
                ArrayList<List<List<AABB>>> rows = new ArrayList<>();
                for (JsonElement size : sizes) {
                    JsonArray groups = size.getAsJsonArray();
                    // Each size must hold exactly three groups; groups() returns all three
                    // together.
                    if (groups.size() != 3) throw new IllegalStateException("Legacy group inventory");
                    ArrayList<List<AABB>> parts = new ArrayList<>();
                    for (JsonElement group : groups) {
                        JsonArray entries = group.getAsJsonArray();
                        // A group may hold between 0 and 256 boxes.
                        if (entries.size() > 256) throw new IllegalStateException("Legacy collider limit");
                        ArrayList<AABB> boxes = new ArrayList<>();
                        for (JsonElement entry : entries) {
                            JsonArray values = entry.getAsJsonArray();
                            if (values.size() != 6) throw new IllegalStateException("Legacy collider dimensions");
                            double[] v = new double[6];
                            for (int i = 0; i < 6; i++) {
                                v[i] = values.get(i).getAsDouble();
                                // Every coordinate must be finite with a magnitude of at most 8
                                // blocks.
                                if (!Double.isFinite(v[i]) || Math.abs(v[i]) > 8.0)
                                    throw new IllegalStateException("Legacy collider bounds");
                            }
                            // The minimum corner may not exceed the maximum; equal values, giving
                            // zero-thickness boxes, pass.
                            if (v[0] > v[3] || v[1] > v[4] || v[2] > v[5])
                                throw new IllegalStateException("Reversed legacy collider");
                            boxes.add(new AABB(v[0], v[1], v[2], v[3], v[4], v[5]));
                        }
                        parts.add(List.copyOf(boxes));
                    }
                    rows.add(List.copyOf(parts));
                }
                result.put(kind, List.copyOf(rows));
            }
            return Map.copyOf(result);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read authored legacy geometry", failure);
        }
    }

    private NativeLegacyAssets() {}
}
