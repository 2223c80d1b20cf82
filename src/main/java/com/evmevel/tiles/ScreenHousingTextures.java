/*
 * Reads the housing finish catalog once, when the class is initialised, into an unmodifiable list
 * of JSON objects, and answers every lookup by a block's numeric choice from that list. A choice
 * is simply a position in the list, so IDS, BUILTIN_COUNT and the default choices all come from
 * that single read, and initialisation must read ENTRIES before anything that searches it. Retired
 * entries point to their replacement through a "canonical" field. Drawing lookups send any value
 * outside the catalog to the first entry. Storage face sets come from a second resource, loaded on
 * first use and kept for the life of the class.
 */
package com.evmevel.tiles;

import com.evmevel.render.IrisDoorMesh;
import com.evmevel.render.StorageFaceArtwork;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.EnumFacing;

/**
 * The housing finishes (materials, screens, doors, frames, lights) that blocks choose by number.
 * Built-in choices are positions in the shared catalog (HousingFinishCatalog.RESOURCE); values from
 * MaterialChoicePolicy.CUSTOM_BASE up name custom and filesystem materials. Unknown built-in
 * values fall back to the first entry.
 */
public final class ScreenHousingTextures {
    /**
     * Declared first because every static field below reads it. A missing resource gives an empty
     * catalog, while a read error stops class initialisation.
     */
    private static final List<JsonObject> ENTRIES = read(HousingFinishCatalog.RESOURCE);
    /** Catalog ids in choice order. */
    public static final String[] IDS = ids();
    public static final int BUILTIN_COUNT = IDS.length;
    /** The finishes of the original release, before the light faces. */
    public static final int LEGACY_COUNT = HousingFinishCatalog.legacyCount();
    /**
     * Found by id, then source, then alias while the class loads; an id absent from the catalog
     * resolves to 0, the first entry.
     */
    public static final int DEFAULT_PROGRAMMABLE_BLOCK = screenIndex("programmable_matter");
    public static final int DEFAULT_TRAPDOOR = screenIndex("imported_trapdoors_cyan_lit_armored_sci_fi_hatch_4");
    public static final int DEFAULT_STORAGE = screenIndex("storage_cabinet");
    private static final String STORAGE_RESOURCE = "/assets/evmevel/data/storage_artwork.json";
    /**
     * Null until storageSets has read the resource once; after that it is only read.
     */
    private static Map<Integer, String[]> storage;

    private ScreenHousingTextures() {}

    private static List<JsonObject> read(String resource) {
        List<JsonObject> entries = new ArrayList<>();
        try (InputStream input = ScreenHousingTextures.class.getResourceAsStream(resource)) {
            if (input != null) {
                // The root must be a JSON array of objects, and each element's position becomes
                // its choice number.
                JsonArray array = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonArray();
                for (JsonElement entry : array) entries.add(entry.getAsJsonObject());
            }
        } catch (IOException failure) {
            throw new IllegalStateException("Unreadable housing catalog", failure);
        }
        // Unmodifiable, so the list cannot shift after IDS and the default indices were taken from
        // it.
        return Collections.unmodifiableList(entries);
    }

    private static String[] ids() {
        String[] ids = new String[ENTRIES.size()];
        // Every entry needs an "id"; positions are kept, so IDS[i] names choice i.
        for (int i = 0; i < ids.length; i++) ids[i] = ENTRIES.get(i).get("id").getAsString();
        return ids;
    }

    private static String string(JsonObject entry, String key, String fallback) {
        // A null entry, an absent key and an explicit JSON null all give the fallback, so results
        // of entry() can be passed in directly.
        return entry != null && entry.has(key) && !entry.get(key).isJsonNull() ? entry.get(key).getAsString() : fallback;
    }

    private static boolean flag(JsonObject entry, String key, boolean fallback) {
        // A null entry or absent key gives the fallback, which lets visible, generalTexture and
        // doorArtworkMirror take entry() results for non-catalog choices.
        return entry != null && entry.has(key) ? entry.get(key).getAsBoolean() : fallback;
    }

    /** The catalog entry of a built-in choice, or null for custom, filesystem and unknown values. */
    public static JsonObject entry(int choice) {
        // Only 0..BUILTIN_COUNT-1 index the list; negatives and custom values at or above the
        // count give null.
        return choice >= 0 && choice < BUILTIN_COUNT ? ENTRIES.get(choice) : null;
    }

    /** The entry a choice draws with: unknown and non-catalog values use the first entry. */
    private static JsonObject drawn(int choice) {
        // Canonicalising first makes a retired entry draw with its replacement's fields.
        JsonObject entry = entry(canonicalChoice(choice));
        // With an empty catalog there is nothing to fall back to, so null comes back and string()
        // then supplies each caller's fallback.
        return entry != null || ENTRIES.isEmpty() ? entry : ENTRIES.get(0);
    }

    /** Index of the entry with this id, else of the one whose source or alias it is; 0 when none. */
    public static int screenIndex(String id) {
        if (id == null) return 0;
        // An exact id match wins over source and alias, and every source is tried before any
        // alias.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return i;
        for (String key : new String[] {"source", "alias"}) {
            for (int i = 0; i < IDS.length; i++) if (id.equals(string(ENTRIES.get(i), key, null))) return i;
        }
        // A miss returns the same 0 as a match on the first entry; canonicalName compares IDS[0]
        // to tell the two apart.
        return 0;
    }

    public static boolean validChoice(int choice) {
        // Whether a value is a built-in or custom choice is decided by MaterialChoicePolicy, which
        // is given the built-in count.
        return MaterialChoicePolicy.valid(choice, BUILTIN_COUNT);
    }

    /** Invalid choices become 0. */
    public static int clamp(int choice) {
        return validChoice(choice) ? choice : 0;
    }

    /** The choice stored for catalog position i. */
    public static int choiceAt(int index) {
        // Choices and catalog positions are the same numbers, so the position is returned
        // unchanged.
        return index;
    }

    /** The catalog position of a built-in choice; 0 for any other value. */
    public static int localIndex(int choice) {
        return choice >= 0 && choice < BUILTIN_COUNT ? choice : 0;
    }

    /** A retired entry names the entry that replaced it; others are their own canonical choice. */
    public static int canonicalChoice(int choice) {
        JsonObject entry = entry(choice);
        if (entry == null || !entry.has("canonical")) return choice;
        int canonical = entry.get("canonical").getAsInt();
        // Only one step is followed, and a target outside the catalog is ignored. Example with 300
        // entries: entry 12 holding canonical 4 gives 4, while canonical 900 leaves 12.
        return canonical >= 0 && canonical < BUILTIN_COUNT ? canonical : choice;
    }

    /** The current name of a screen artwork, whose entry is "NAME_static"; unknown names stay as they are. */
    public static String canonicalScreen(String id) {
        return canonicalName(id, "", "_static");
    }

    /** The current name of an input panel artwork, whose entry is "console_inputs/NAME_static". */
    public static String canonicalInput(String id) {
        return canonicalName(id, "console_inputs/", "_static");
    }

    private static String canonicalName(String id, String prefix, String suffix) {
        String full = prefix + id + suffix;
        int index = screenIndex(full);
        // Example: "engineering_screen" becomes "engineering_screen_static". If screenIndex gives
        // 0 and IDS[0] is some other id, the name is unknown and is returned unchanged.
        if (index == 0 && !(IDS.length > 0 && IDS[0].equals(full))) return id;
        String current = IDS[canonicalChoice(index)];
        // Example: if entry 7 holds canonical 3 and IDS[3] is "bridge_static", the result is
        // "bridge". A replacement without the same prefix and suffix leaves the name unchanged.
        return current.startsWith(prefix) && current.endsWith(suffix)
                ? current.substring(prefix.length(), current.length() - suffix.length()) : id;
    }

    public static String label(int choice) {
        return string(entry(choice), "label", null);
    }

    /** Custom block materials form their own "Custom" group. */
    public static String category(int choice) {
        // Custom choices are tested before drawn(), which would otherwise give them the first
        // entry's category.
        return MaterialChoicePolicy.isCustom(choice) ? "Custom" : string(drawn(choice), "category", "");
    }

    /** The picker group, which may be finer than the category ("Doors/Company"). */
    public static String menuCategory(int choice) {
        // Falls back to category(), so entries without a menuCategory are grouped by their
        // category.
        return MaterialChoicePolicy.isCustom(choice) ? "Custom" : string(drawn(choice), "menuCategory", category(choice));
    }

    /** Catalog entries show in pickers unless marked otherwise. */
    public static boolean visible(int choice) {
        JsonObject entry = entry(choice);
        // Only catalog entries can be visible; custom and unknown values never are.
        return entry != null && flag(entry, "visible", true);
    }

    /** Whether the finish may cover any housing, not only blocks of its own category. */
    public static boolean generalTexture(int choice) {
        return flag(entry(choice), "general", false);
    }

    public static boolean isDoor(int choice) {
        // Decided from the category string, so an unknown built-in value is judged by the first
        // entry's category.
        return HousingCategoryPolicy.door(category(choice));
    }

    /** Light faces ("light_" finishes) serve only lights. */
    public static boolean lightOnly(int choice) {
        JsonObject entry = entry(choice);
        // Reads the exact entry rather than the canonical one, so a retired light entry still
        // counts as light-only.
        return entry != null && string(entry, "id", "").startsWith("light_");
    }

    /** The atlas sprite name of a finish. */
    public static String texture(int choice) {
        JsonObject entry = drawn(choice);
        // An entry without an explicit "texture" uses its full-artwork sprite.
        return string(entry, "texture", fullTexture(choice));
    }

    /** The sprite of the finish's full artwork, from its source image. */
    public static String fullTexture(int choice) {
        JsonObject entry = drawn(choice);
        // "source" is preferred over "id"; "missingno" appears only when drawn() returns null for
        // an empty catalog.
        return "evmevel:blocks/" + string(entry, "source", string(entry, "id", "missingno"));
    }

    public static String texture(int choice, boolean full) {
        return full ? fullTexture(choice) : texture(choice);
    }

    /** The door artwork entry with this design and detail; 0 when there is none. */
    public static int doorIndex(int design, int detail) {
        for (int i = 0; i < IDS.length; i++) {
            JsonObject entry = ENTRIES.get(i);
            // The first entry in catalog order that matches both numbers wins; entries lacking
            // either field are skipped.
            if (entry.has("design") && entry.get("design").getAsInt() == design
                    && entry.has("detail") && entry.get("detail").getAsInt() == detail) return i;
        }
        // Because 0 is also a real entry, a miss looks the same as a match on the first entry.
        return 0;
    }

    /** The right leaf of a door shows door artwork mirrored, so that a pair meets symmetrically. */
    public static boolean doorArtworkMirror(int choice, boolean right) {
        // Mirroring is on by default for door artwork and can be turned off per entry with
        // "mirror": false; left leaves are never mirrored.
        return right && isDoor(choice) && flag(entry(canonicalChoice(choice)), "mirror", true);
    }

    public static boolean reactorArtwork(int choice) {
        JsonObject entry = entry(canonicalChoice(choice));
        return entry != null && string(entry, "id", "").equals("utility_door_reactor");
    }

    /** Whether the choice is one of the iris door artworks (any but the plain door blades). */
    public static boolean irisArtwork(int choice) {
        JsonObject entry = entry(canonicalChoice(choice));
        // IDS is indexed with the canonical choice, which entry() has already shown to lie inside
        // the catalog.
        return entry != null && IrisDoorMesh.Artwork.fromChoice(IDS[canonicalChoice(choice)]) != IrisDoorMesh.Artwork.DOOR;
    }

    /** The face sprite of a storage set (front, side or top), or the finish's own sprite without a set. */
    public static String storageTexture(int choice, EnumFacing face) {
        // Sets are keyed by canonical choice and hold front, side and top in that order; without a
        // set, every face uses the finish's ordinary sprite.
        String[] set = storageSets().get(canonicalChoice(choice));
        return set == null ? texture(choice)
                : "evmevel:blocks/" + StorageFaceArtwork.select(face.func_176745_a(), set[0], set[1], set[2]);
    }

    /**
     * Synchronized so that concurrent first calls read the resource only once and all get the same
     * map.
     */
    private static synchronized Map<Integer, String[]> storageSets() {
        if (storage == null) {
            Map<Integer, String[]> sets = new HashMap<>();
            try (InputStream input = ScreenHousingTextures.class.getResourceAsStream(STORAGE_RESOURCE)) {
                if (input != null) {
                    JsonObject root = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (JsonElement value : root.getAsJsonArray("sets")) {
                        JsonObject row = value.getAsJsonObject();
                        // Each row needs choice, front, side and top; a later row with the same
                        // choice replaces an earlier one.
                        sets.put(row.get("choice").getAsInt(), new String[] {
                            row.get("front").getAsString(), row.get("side").getAsString(), row.get("top").getAsString()});
                    }
                }
            } catch (IOException failure) {
                throw new IllegalStateException("Unreadable storage artwork", failure);
            }
            // Assigned only after a full read, so a failed read leaves storage null and the next
            // call tries again.
            storage = sets;
        }
        return storage;
    }
}
