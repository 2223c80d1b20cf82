/*
 * Loads the storage artwork descriptor from the classpath once, checks every texture and set in
 * it, and derives one catalog entry per set. The nested holder class defers the load until one of
 * the three accessors first touches `DATA`, and class initialisation makes it run once. Each
 * derived entry copies the catalog option for its choice but takes the texture id and u/v of that
 * set's front texture. `presentation` returns that derived entry, or the plain catalog option for
 * choices with no set.
 */
package com.evmevel.neoforge.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.render.StorageFaceArtwork;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class NativeStorageAssets {
    private NativeStorageAssets() {}

    /**
     * `u` and `v` are the fractions of the square canvas that the image covers. For example, width
     * 48, height 32 and canvas 64 give u 0.75 and v 0.5.
     */
    public record Texture(String id, int width, int height, int canvas, float u, float v) {}

    /**
     * Holds the front, side and top textures for one catalog choice. `face` leaves the mapping
     * from a face index to one of the three to `StorageFaceArtwork.select`.
     */
    public record Artwork(int choice, Texture front, Texture side, Texture top) {
        public Texture face(int face) {
            return StorageFaceArtwork.select(face, front, side, top);
        }
    }

    private record Data(
            List<Texture> textures,
            Map<Integer, Artwork> sets,
            Map<Integer, ModernFinishCatalog.Entry> presentation
    ) {}

    /**
     * If `load` throws, the JVM reports it as an initialisation error on first use, and any later
     * use of the holder fails too.
     */
    private static final class Holder {
        static final Data DATA = load();
    }

    public static List<Texture> textures() {
        return Holder.DATA.textures;
    }

    public static Map<Integer, Artwork> sets() {
        return Holder.DATA.sets;
    }
    public static ModernFinishCatalog.Entry presentation(int index) {
        ModernFinishCatalog.Entry value = Holder.DATA.presentation.get(index);
        return value == null ? ModernFinishCatalog.option(index) : value;
    }


    private static Data load() {
        try (InputStream input = NativeStorageAssets.class.getResourceAsStream("/assets/evmevel/data/storage_artwork.json")) {
            if (input == null) {
                throw new IllegalStateException("Missing Storage artwork");
            }
            // Reading one byte past the 64 KiB limit tells an oversized file apart from one
            // exactly at the limit, without reading the rest of the stream.
            byte[] bytes = input.readNBytes(65537);
            if (bytes.length > 65536) {
                throw new IllegalStateException("Storage artwork descriptor bound");
            }
            JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.get("schema").getAsInt() != 1) {
                throw new IllegalStateException("Storage artwork schema");
            }
            // The sorted map makes `textures()` list textures in id order.
            TreeMap<String, Texture> textures = new TreeMap<>();
            for (JsonElement value : root.getAsJsonArray("textures")) {
                JsonObject row = value.getAsJsonObject();
                String id = row.get("id").getAsString();
                int width = row.get("width").getAsInt();
                int height = row.get("height").getAsInt();
                int canvas = row.get("canvas").getAsInt();
                float u = row.get("u").getAsFloat();
                float v = row.get("v").getAsFloat();
                // Because of short-circuiting, the `put` runs only after every other check passes.
                // A non-null return means the id was already present, so duplicates are rejected.
                // The bit test accepts only powers of two. Canvas is already at least 1 here
                // because it is at least the larger side.
                if (!id.matches("evmevel:blocks/storage/[a-z0-9_]+")
                        || width < 1 || height < 1 || canvas < Math.max(width, height) || canvas > 256
                        || (canvas & (canvas - 1)) != 0 || !Float.isFinite(u) || !Float.isFinite(v)
                        || Math.abs(u - (float)width / canvas) > 0.000001
                        || Math.abs(v - (float)height / canvas) > 0.000001
                        || textures.put(id, new Texture(id, width, height, canvas, u, v)) != null) {
                    throw new IllegalStateException("Invalid Storage texture");
                }
            }
            HashMap<Integer, Artwork> sets = new HashMap<>();
            HashMap<Integer, ModernFinishCatalog.Entry> views = new HashMap<>();
            for (JsonElement value : root.getAsJsonArray("sets")) {
                JsonObject row = value.getAsJsonObject();
                int choice = row.get("choice").getAsInt();
                // An unknown texture id gives null here, which the check below rejects.
                Texture front = textures.get(row.get("front").getAsString());
                Texture side = textures.get(row.get("side").getAsString());
                Texture top = textures.get(row.get("top").getAsString());
                // The choice must index into `ModernFinishCatalog.ENTRIES`. As with textures,
                // `put` returning a value means a repeated choice.
                if (choice < 0 || choice >= ModernFinishCatalog.ENTRIES.size()
                        || front == null || side == null || top == null
                        || sets.put(choice, new Artwork(choice, front, side, top)) != null) {
                    throw new IllegalStateException("Invalid Storage set");
                }
                ModernFinishCatalog.Entry old = ModernFinishCatalog.option(choice);
                views.put(choice, new ModernFinishCatalog.Entry(old.id(), old.label(), old.category(),
                        old.visible(), old.general(), old.canonical(), front.id(), front.u(), front.v(),
                        old.displaySelectable(), old.frame(), old.playback(), old.door()));
            }
            // A file that passes every row check still fails unless it holds exactly these counts.
            if (textures.size() != 42 || sets.size() != 14) {
                throw new IllegalStateException("Incomplete Storage artwork");
            }
            // The copies are unmodifiable, so callers of the accessors cannot change the shared
            // data.
            return new Data(List.copyOf(textures.values()), Map.copyOf(sets), Map.copyOf(views));
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read Storage artwork", failure);
        }
    }
}
