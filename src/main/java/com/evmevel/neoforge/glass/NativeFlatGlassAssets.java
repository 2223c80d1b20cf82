/*
 * Loads the authored flat glass artwork table from a bundled JSON resource once, when the class
 * initialises, and serves model, texture, item and frame lookups from it. The load rejects the
 * table unless its model, item and rule counts match the expected coverage. compile() then
 * evaluates every rule against every pose and frame mask, so frame() becomes a single array
 * lookup. Any failure during this static setup stops the class from loading.
 */
package com.evmevel.neoforge.glass;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evmevel.render.FlatGlassPolicy;
import com.evmevel.tiles.GlassTextures;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NativeFlatGlassAssets {
    public record Model(String source, String sha256) {}
    public record Variant(String model, int y) {}
    /**
     * One multipart rule: the when condition, plus the model and y rotation emitted when it
     * matches.
     */
    private record Rule(JsonObject when, String model, int y) {}
    private record Data(
            Map<String, Model> models,
            Map<String, String> textures,
            List<Rule> rules,
            List<String> items) {}

    private static final Data DATA;
    /**
     * Variant lists indexed by key(), filled once by compile().
     */
    private static final List<Variant>[] PARTS;

    static {
        Data loaded;
        try (InputStream stream = NativeFlatGlassAssets.class
                .getResourceAsStream("/assets/evmevel/data/flat_glass_artwork.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing authored flat glass resources");
            }
            try (InputStreamReader reader =
                    new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                loaded = new Gson().fromJson(reader, Data.class);
            }
        } catch (IOException failed) {
            throw new ExceptionInInitializerError(failed);
        }
        // Coverage check: 48 models plus 16 per texture id, 16 items per texture id, and exactly
        // 144 rules. Any other count aborts class loading.
        if (loaded.models.size() != 48 + 16 * GlassTextures.IDS.length
                || loaded.items.size() != 16 * GlassTextures.IDS.length
                || loaded.rules.size() != 144) {
            throw new IllegalStateException("Released flat glass artwork coverage");
        }
        DATA = loaded;
        PARTS = compile();
    }

    private NativeFlatGlassAssets() {}

    @SuppressWarnings("unchecked")
    private static List<Variant>[] compile() {
        // 3 sizes × 3 depths × 2 rotation flags × 256 masks = 4608 entries. Each entry is an
        // immutable list of the matching variants in rule order, and it may be empty.
        List<Variant>[] result = new List[3 * 3 * 2 * 256];
        for (int size = 0; size < 3; size++) {
            for (int depth = 0; depth < 3; depth++) {
                for (int rotated = 0; rotated < 2; rotated++) {
                    for (int mask = 0; mask < 256; mask++) {
                        ArrayList<Variant> selected = new ArrayList<>();
                        for (Rule rule : DATA.rules) {
                            if (matches(rule.when, size, depth, rotated != 0, mask)) {
                                selected.add(new Variant(rule.model, rule.y));
                            }
                        }
                        result[key(size, depth, rotated != 0, mask)] = List.copyOf(selected);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Every key of when must hold. AND requires all of its children and OR at least one, with all
     * of them evaluated. Other keys compare the value's string form with a pose field or mask bit,
     * so size 1 matches "1" and left matches when mask bit 1 is set. An empty object matches
     * everything, and an unknown key throws.
     */
    private static boolean matches(
            JsonObject when,
            int size,
            int depth,
            boolean rotated,
            int mask) {
        for (Map.Entry<String, JsonElement> entry : when.entrySet()) {
            JsonElement value = entry.getValue();
            if (entry.getKey().equals("AND")) {
                for (JsonElement child : value.getAsJsonArray()) {
                    if (!matches(child.getAsJsonObject(), size, depth, rotated, mask)) {
                        return false;
                    }
                }
                continue;
            }
            if (entry.getKey().equals("OR")) {
                boolean any = false;
                for (JsonElement child : value.getAsJsonArray()) {
                    any |= matches(child.getAsJsonObject(), size, depth, rotated, mask);
                }
                if (!any) {
                    return false;
                }
                continue;
            }
            String actual = switch (entry.getKey()) {
                case "size" -> Integer.toString(size);
                case "depth" -> Integer.toString(depth);
                case "rotated" -> Boolean.toString(rotated);
                case "left" -> Boolean.toString((mask & 1) != 0);
                case "right" -> Boolean.toString((mask & 2) != 0);
                case "bottom" -> Boolean.toString((mask & 4) != 0);
                case "top" -> Boolean.toString((mask & 8) != 0);
                case "inner_bl" -> Boolean.toString((mask & 16) != 0);
                case "inner_br" -> Boolean.toString((mask & 32) != 0);
                case "inner_tl" -> Boolean.toString((mask & 64) != 0);
                case "inner_tr" -> Boolean.toString((mask & 128) != 0);
                default -> throw new IllegalArgumentException(
                        "Unknown released glass multipart field " + entry.getKey());
            };
            if (!actual.equals(value.getAsString())) {
                return false;
            }
        }
        return true;
    }

    private static int key(int size, int depth, boolean rotated, int mask) {
        // Example: size 1, depth 2, rotated, mask 5 gives ((1×3+2)×2+1)<<8 | 5 = 2816 | 5 = 2821.
        // Size and depth must be 0..2 and are not checked here.
        return ((((size * 3 + depth) * 2) + (rotated ? 1 : 0)) << 8) | mask;
    }

    public static List<Variant> frame(FlatGlassPolicy.Pose pose, int mask) {
        // Only the mask is range-checked; the pose fields go straight into key().
        if ((mask & ~255) != 0) {
            throw new IllegalArgumentException("Glass frame mask");
        }
        return PARTS[key(pose.size, pose.depth, pose.rotated, mask)];
    }

    public static Set<String> models() {
        return Collections.unmodifiableSet(DATA.models.keySet());
    }

    /**
     * Returns null for an id not in the table.
     */
    public static Model model(String id) {
        return DATA.models.get(id);
    }

    public static List<String> items() {
        return Collections.unmodifiableList(DATA.items);
    }

    public static String texture(String source) {
        return DATA.textures.get(source);
    }

    public static String item(int size, int shade, int tint, boolean framed) {
        // The index packs the clamped size (0 or 1), shade, tint (4 slots) and framed flag, and 2
        // × ids × 4 × 2 equals the 16 × ids items checked at load. Example: size 1, shade 0, tint
        // 0, unframed gives 8 × IDS.length.
        int index = ((((Math.max(0, Math.min(1, size)) * GlassTextures.IDS.length
                + GlassTextures.clamp(shade)) * 4
                + GlassTextures.clampTint(tint)) * 2)
                + (framed ? 1 : 0));
        return DATA.items.get(index);
    }
}
