/*
 * Loads the Programmer's authored artwork once, when the class initializes, by parsing a bundled
 * JSON resource with Gson, and then serves it through static read-only lookups for models,
 * textures, per-status part names and the item. Initialization fails if the resource is missing or
 * unreadable, or if it does not hold exactly 4 states and 21 models. Once the class has loaded,
 * every accessor can rely on that data being present.
 */
package com.evmevel.neoforge.programmer;

import com.google.gson.Gson;
import com.evmevel.programmer.ProgrammerStatus;
import com.evmevel.propulsion.PropulsionObjMesh;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NativeProgrammerAssets {
    public record Model(String source, String sha256, List<PropulsionObjMesh.Face> geometry) {
        /**
         * The compact constructor replaces geometry with an unmodifiable copy, so a null list or a
         * null face throws here.
         */
        public Model { geometry = List.copyOf(geometry); }
    }

    public record Texture(int width, int height, String sha256) {
    }

    private static final Data DATA;

    static {
        InputStream stream = NativeProgrammerAssets.class.getResourceAsStream(
                "/assets/evmevel/data/programmer_artwork.json");
        if (stream == null)
            throw new IllegalStateException("Missing authored Programmer resources");
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            DATA = new Gson().fromJson(reader, Data.class);
        } catch (IOException failure) {
            throw new ExceptionInInitializerError(failure);
        }
        if (DATA.states.size() != 4 || DATA.models.size() != 21)
            throw new IllegalStateException("Programmer authored coverage");
    }

    private NativeProgrammerAssets() {
    }

    public static Set<String> models() {
        return Collections.unmodifiableSet(DATA.models.keySet());
    }

    public static Model model(String id) {
        return DATA.models.get(id);
    }

    public static Map<String, Texture> textures() {
        return Collections.unmodifiableMap(DATA.textures);
    }

    public static String part(ProgrammerStatus status, String part) {
        // This is a two-level lookup: a status missing from the states map throws
        // NullPointerException, while a missing part name returns null.
        return DATA.states.get(status.resourceName).get(part);
    }

    public static String item() {
        return DATA.item;
    }

    private record Data(
            Map<String, Map<String, String>> states,
            String item,
            Map<String, Model> models,
            Map<String, Texture> textures
    ) {
    }
}
