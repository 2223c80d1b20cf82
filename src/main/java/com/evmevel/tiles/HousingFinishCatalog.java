/*
 * Reads the housing catalog from the class path once and caches its ids. The catalog is a JSON
 * array of objects, each with an id field. legacyCount splits the list at the first light face,
 * and ProgrammableLightTextures relies on that order to find the light styles.
 */
package com.evmevel.tiles;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The finish ids of the shared housing catalog, in choice order. The legacy finishes come first;
 * the light faces ("light_" ids) follow right after them.
 */
public final class HousingFinishCatalog {
    public static final String RESOURCE = "/assets/evmevel/data/housing_finishes.json";
    /**
     * Null until the first successful call to ids(); the synchronized ids() guards every read and
     * write of it.
     */
    private static List<String> ids;

    private HousingFinishCatalog() {
    }

    /** Ids in catalog order; empty when the catalog is not on the class path. */
    public static synchronized List<String> ids() {
        if (ids == null) {
            List<String> read = new ArrayList<>();
            try (InputStream input = HousingFinishCatalog.class.getResourceAsStream(RESOURCE)) {
                // A missing resource is cached as an empty list, so the resource is never looked
                // up again.
                if (input != null) {
                    JsonArray entries = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8))
                            .getAsJsonArray();
                    for (JsonElement entry : entries) {
                        // Each entry must be an object with a string id. Anything else throws out
                        // of Gson before ids is set, so the next call reads the catalog again.
                        read.add(entry.getAsJsonObject().get("id").getAsString());
                    }
                }
            } catch (IOException failure) {
                throw new IllegalStateException("Unreadable housing catalog", failure);
            }
            ids = Collections.unmodifiableList(read);
        }
        return ids;
    }

    /** Number of legacy finishes: the position of the first light face, or the whole catalog without one. */
    public static int legacyCount() {
        List<String> all = ids();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).startsWith("light_")) {
                // For example, [a, b, light_x, light_x_off] gives 2.
                return i;
            }
        }
        return all.size();
    }
}
