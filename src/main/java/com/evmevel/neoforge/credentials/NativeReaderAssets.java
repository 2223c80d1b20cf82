/*
 * Loads the reader artwork manifest from a bundled JSON resource once, at class initialization. It
 * then serves immutable views of the model, item model and texture lists and answers lookups in
 * the faces map. It also builds block and item model ids from the chip flag, facing and rotation.
 */
package com.evmevel.neoforge.credentials;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/** Reader model and texture inventory loaded from the bundled artwork data, plus model id naming. */
public final class NativeReaderAssets {
    public record Texture(String id, String original, int size, String rgbaSha256) {}
    private record Data(List<String> models, List<String> items, List<Texture> textures, Map<String, Integer> faces) {}

    private static final Data DATA;

    static {
        InputStream stream = NativeReaderAssets.class.getResourceAsStream("/assets/evmevel/data/reader_artwork.json");
        // A missing resource fails class initialization, so every later use of the class throws.
        if (stream == null) throw new IllegalStateException("Missing reader resources");
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            Data data = new Gson().fromJson(reader, Data.class);
            // The items list may be absent and then becomes empty; models, textures and faces must
            // be present, since List.copyOf and Map.copyOf throw on null.
            DATA = new Data(List.copyOf(data.models), data.items == null ? List.of() : List.copyOf(data.items),
                    List.copyOf(data.textures), Map.copyOf(data.faces));
        } catch (IOException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }
    private NativeReaderAssets() {}

    public static List<String> models() { return DATA.models; }
    public static List<String> itemModels() { return DATA.items; }
    public static String itemModel(boolean chip) { return "evmevel:item/" + (chip ? "data_chip" : "access_card") + "_slot"; }
    public static List<Texture> textures() { return DATA.textures; }
    /**
     * A model absent from the faces map gives -1.
     */
    public static int faces(String model) { return DATA.faces.getOrDefault(model, -1); }
    /**
     * Only up and down carry a rotation, masked to 0–3; side facings always end in 0. For example,
     * model(true, "up", 5) gives "evmevel:block/token_slots/data_chip_slot_up_1".
     */
    public static String model(boolean chip, String facing, int rotation) {
        // Rotation is masked with & 3, so negative values wrap; for example, -1 becomes 3.
        return "evmevel:block/token_slots/" + (chip ? "data_chip" : "access_card") + "_slot_"
                + facing + "_" + (facing.equals("up") || facing.equals("down") ? rotation & 3 : 0);
    }
}
