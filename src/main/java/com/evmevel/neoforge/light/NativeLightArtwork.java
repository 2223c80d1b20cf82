/*
 * Maps Light styles and face finishes to indexes in ModernFinishCatalog.ENTRIES, all resolved once
 * in the static initializer. Each ProgrammableLightTextures id gets a default face from the
 * catalog entry named "light_" plus that id. A bundled JSON resource lists lit/unlit finish pairs
 * used to pick the unlit look. A missing entry, moved index, duplicate pair or absent resource
 * fails class loading, so later lookups cannot miss, and face combines the explicit OFF finish,
 * the default face and the unlit alias into the finish drawn.
 */
package com.evmevel.neoforge.light;

import com.google.gson.Gson;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.persistence.LightData;
import com.evmevel.tiles.ProgrammableLightTextures;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Typed compact finish lookup for the fixed native Light catalog. */
public final class NativeLightArtwork {
    /**
     * Catalog index of a lit finish to the catalog index of its unlit partner; immutable once
     * built.
     */
    private static final Map<Integer, Integer> OFF;

    /**
     * One JSON entry: catalog ids of the lit and unlit finishes, plus the indexes those ids are
     * expected to resolve to; Gson fills the components by name.
     */
    private record Alias(String on, String off, int choice, int offChoice) {}

    private NativeLightArtwork() {}

    /**
     * One slot per ProgrammableLightTextures.IDS entry, in the same order.
     */
    private static final int[] DEFAULTS = new int[ProgrammableLightTextures.IDS.length];
    static {
        // Name-to-index table over the whole catalog; if two entries shared an id, the later index
        // would win.
        HashMap<String, Integer> ids = new HashMap<>();
        for (int i = 0; i < ModernFinishCatalog.ENTRIES.size(); i++) {
            ids.put(ModernFinishCatalog.ENTRIES.get(i).id(), i);
        }
        for (int i = 0; i < DEFAULTS.length; i++) {
            DEFAULTS[i] = required(ids, "light_" + ProgrammableLightTextures.IDS[i]);
        }
        InputStream stream = NativeLightArtwork.class.getResourceAsStream(
                "/assets/evmevel/data/light_artwork.json");
        if (stream == null) {
            throw new IllegalStateException("Missing Light artwork aliases");
        }
        try (InputStreamReader reader = new InputStreamReader(
                stream, StandardCharsets.UTF_8)) {
            HashMap<Integer, Integer> mapped = new HashMap<>();
            for (Alias alias : new Gson().fromJson(reader, Alias[].class)) {
                int on = required(ids, alias.on);
                int off = required(ids, alias.off);
                // The stored indexes guard against catalog reordering: an alias recorded with
                // choice 12 whose id now resolves to 13 aborts loading.
                if (on != alias.choice || off != alias.offChoice) {
                    throw new IllegalStateException("Light catalog alias moved: " + alias.on);
                }
                // put returns the previous mapping, so a second alias for the same lit index is
                // refused.
                if (mapped.put(on, off) != null) {
                    throw new IllegalStateException("Duplicate Light alias");
                }
            }
            OFF = Map.copyOf(mapped);
        } catch (IOException failed) {
            throw new ExceptionInInitializerError(failed);
        }
    }

    private static int required(
            Map<String, Integer> ids,
            String name) {
        Integer value = ids.get(name);
        if (value == null) {
            throw new IllegalStateException("Missing Light artwork " + name);
        }
        return value;
    }

    public static int defaultFace(
            int style) {
        return DEFAULTS[ProgrammableLightTextures.clamp(style)];
    }

    /** Unlit alias of a face finish, or the face itself when none is listed. */
    public static int unlit(
            int face) {
        return OFF.getOrDefault(face, face);
    }

    /** Explicit OFF finish when set, otherwise the face or its unlit alias. */
    public static int face(
            LightData data,
            boolean lit) {
        // Negative values mean unset. Unlit with an explicit OFF finish uses it as is; otherwise
        // the lit face, explicit or the style default, goes through unlit. For example faceTexture
        // -1, texture 2, lit false gives defaultFace(2), then its OFF alias if one is listed.
        if (!lit && data.offFaceTexture >= 0) return data.offFaceTexture;
        int face = data.faceTexture >= 0 ? data.faceTexture : defaultFace(data.texture);
        return lit ? face : unlit(face);
    }

}
