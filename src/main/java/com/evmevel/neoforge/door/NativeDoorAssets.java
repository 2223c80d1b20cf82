/*
 * Reads the bundled door artwork description once at class load and builds shared lookup tables
 * from it: textures by id, a model list, a preview entry per catalog index and, for each stock
 * design, the catalog index of its detail-0 door entry. Texture descriptors are checked as they
 * are indexed, so a bad or duplicated sprite fails initialisation. The accessors return these
 * tables directly. preview falls back to the catalog's own option when no preview texture was
 * authored.
 */
package com.evmevel.neoforge.door;

import com.google.gson.Gson;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.render.SpaceDoorModels;
import com.evmevel.segmented.SegmentedArtworkPolicy;
import com.evmevel.tiles.HousingCategoryPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NativeDoorAssets {
    public record Texture(String id, String original, int width, int height, int size,
                          float usedU, float usedV, boolean alphaMips) {}

    private record Data(List<String> models, List<Texture> textures, Map<String, String> previews,
                        Map<String, Integer> faces) {}

    private static final Data DATA;
    private static final Map<String, Texture> TEXTURES;
    private static final List<String> MODELS;
    private static final ModernFinishCatalog.Entry [] PREVIEWS;
    /**
     * One slot per entry of SpaceDoorModels.DESIGNS; a slot stays -1 when no stock door entry
     * names that design.
     */
    private static final int [] STOCK_CHOICES = new int[SpaceDoorModels.DESIGNS.length];

    static {
        InputStream input = NativeDoorAssets.class.getResourceAsStream("/assets/evmevel/data/door_artwork.json");
        if (input == null) throw new IllegalStateException("Missing authored door resources");
        try (var reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            DATA = new Gson().fromJson(reader, Data.class);
        } catch (IOException failure) { throw new ExceptionInInitializerError(failure); }
        var textures = new HashMap<String, Texture>();
        for (Texture texture : DATA.textures()) {
            // Rejects any dimension below 1 or a width or height larger than size; a non-null
            // result from put means a second descriptor reused an id already indexed.
            if (texture.size() < 1 || texture.width() < 1 || texture.height() < 1
                    || texture.width() > texture.size() || texture.height() > texture.size()
                    || textures.put(texture.id(), texture) != null) {
                throw new IllegalStateException("Invalid door sprite descriptor");
            }
        }
        TEXTURES = Map.copyOf(textures);
        MODELS = List.copyOf(DATA.models());
        PREVIEWS = new ModernFinishCatalog.Entry[ModernFinishCatalog.ENTRIES.size()];
        for (int index = 0; index < PREVIEWS.length; index++) {
            var entry = ModernFinishCatalog.ENTRIES.get(index);
            String texture = DATA.previews().get(entry.id());
            // Catalog entries without an authored preview keep a null slot, which preview later
            // treats as a fallback to the catalog option.
            if (texture == null) continue;
            Texture geometry = TEXTURES.get(texture);
            // Copies the catalog entry field by field, swapping in only the preview texture id and
            // that sprite's used U and V.
            PREVIEWS[index] = new ModernFinishCatalog.Entry(entry.id(), entry.label(), entry.category(),
                    entry.visible(), entry.general(), entry.canonical(), texture,
                    geometry.usedU(), geometry.usedV(), entry.displaySelectable(), entry.frame(),
                    entry.playback(), entry.door());
        }
        Arrays.fill(STOCK_CHOICES, -1);
        for (int index = 0; index < PREVIEWS.length; index++) {
            var entry = PREVIEWS[index];
            // Only door entries with detail 0 count as stock; if two share a design, the later
            // catalog index wins.
            if (entry == null || entry.door() == null || entry.door().detail() != 0) continue;
            STOCK_CHOICES[entry.door().design()] = index;
        }
    }

    private NativeDoorAssets() {}
    public static List<String> models() { return MODELS; }
    public static Collection<Texture> textures() { return TEXTURES.values(); }
    public static Texture texture(String id) { return TEXTURES.get(id); }
    public static int faces(String id) { return DATA.faces().getOrDefault(id, -1); }
    /**
     * design must be a valid index into DESIGNS, otherwise the array access throws.
     */
    public static int stockChoice(int design) { return STOCK_CHOICES[design]; }
    /**
     * Segmented-only entries are never selectable. General entries always are. Door-category
     * entries, and double-door entries when large, are selectable when they carry no door data or
     * their detail matches. A double-door entry with large false is refused unless it is general.
     */
    public static boolean selectable(ModernFinishCatalog.Entry entry, boolean large, int detail) {
        if (SegmentedArtworkPolicy.segmentedOnly(entry.id())) return false;
        String category = entry.category();
        boolean door = HousingCategoryPolicy.door(category)
                || large && HousingCategoryPolicy.doubleDoor(category);
        return entry.general() || door && (entry.door() == null || entry.door().detail() == detail);
    }
    /**
     * Out-of-range choices go straight to ModernFinishCatalog.option without touching the preview
     * table.
     */
    public static ModernFinishCatalog.Entry preview(int choice) {
        if (choice < 0 || choice >= PREVIEWS.length) return ModernFinishCatalog.option(choice);
        ModernFinishCatalog.Entry entry = PREVIEWS[choice];
        return entry == null ? ModernFinishCatalog.option(choice) : entry;
    }
}
