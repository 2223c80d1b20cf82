/*
 * Loads per-finish artwork flags once, at class initialisation, from a bundled JSON object keyed
 * by finish id, and decides whether a door leaf's artwork is drawn mirrored. A missing resource or
 * a read failure fails class loading, and ids absent from the map fall back to all-false flags.
 */
package com.evmevel.neoforge.door;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.evmevel.neoforge.ModernFinishCatalog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class NativeDoorArtworkPolicy {
    public record Artwork(boolean mirrored, boolean reversed, boolean light) {}
    private static final Artwork DEFAULT = new Artwork(false, false, false);
    /**
     * Immutable after the static block; Gson maps each member value onto the three boolean fields
     * of Artwork.
     */
    private static final Map<String, Artwork> ARTWORK;

    static {
        InputStream input = NativeDoorArtworkPolicy.class
                .getResourceAsStream("/assets/evmevel/data/door_material_policy.json");
        if (input == null) throw new IllegalStateException("Missing Door artwork policy");
        try (var reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            var values = new HashMap<String, Artwork>();
            Gson gson = new Gson();
            for (var entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                values.put(entry.getKey(), gson.fromJson(entry.getValue(), Artwork.class));
            }
            ARTWORK = Map.copyOf(values);
        } catch (IOException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    private NativeDoorArtworkPolicy() {}

    public static Artwork artwork(int choice) {
        return ARTWORK.getOrDefault(ModernFinishCatalog.option(choice).id(), DEFAULT);
    }

    /**
     * reversed flips the whole answer. A left leaf (right false) mirrors only when reversed. A
     * right leaf also mirrors for a custom face, a texture under evmevel:filesystem/ or a mirrored
     * policy, so right with custom true gives true, and gives false once reversed is set.
     */
    public static boolean mirror(int choice, boolean right, boolean custom) {
        var policy = artwork(choice);
        return policy.reversed() ^ (right && (custom
                || ModernFinishCatalog.option(choice).texture().startsWith("evmevel:filesystem/")
                || policy.mirrored()));
    }
}
