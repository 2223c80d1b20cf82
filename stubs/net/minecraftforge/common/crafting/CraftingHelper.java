// Stand-in for Forge 1.12.2 (no registry serves it): the loading of a mod's recipe files.
package net.minecraftforge.common.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.IRecipe;
import net.minecraft.item.crafting.Ingredient;
import net.minecraft.item.crafting.ShapedRecipes;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/**
 * Reads assets/MODID/recipes: _factories.json names the mod's condition factories ("conditions": name to class),
 * each other file is one recipe, named by its path, registered unless one of its conditions is false.
 */
public final class CraftingHelper {
    private CraftingHelper() {}

    /** The recipes registered and the files their conditions switched off, as {registered, skipped}. */
    public static int[] loadRecipes(String modId) throws IOException, ReflectiveOperationException {
        URL factories = CraftingHelper.class.getClassLoader().getResource("assets/" + modId + "/recipes/_factories.json");
        // Without _factories.json nothing is loaded and {0, 0} comes back, whereas Forge loads a
        // mod's recipe files whether or not that file exists.
        if (factories == null) return new int[] {0, 0};
        URI folder = URI.create(factories.toString().substring(0, factories.toString().lastIndexOf('/')));
        FileSystem jar = folder.getScheme().equals("jar") ? FileSystems.newFileSystem(folder, Map.of()) : null;
        try {
            Path root = jar != null ? jar.provider().getPath(folder) : Paths.get(folder);
            JsonContext context = new JsonContext(modId);
            Map<ResourceLocation, IConditionFactory> conditions = new HashMap<>();
            JsonObject declared = read(root.resolve("_factories.json"));
            // Only the conditions section is read here; Forge also takes recipe and ingredient
            // factories from this file.
            if (declared.has("conditions"))
                for (Map.Entry<String, JsonElement> e : declared.getAsJsonObject("conditions").entrySet())
                    conditions.put(new ResourceLocation(modId, e.getKey()),
                            (IConditionFactory) Class.forName(e.getValue().getAsString()).getDeclaredConstructor().newInstance());
            List<Path> files = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(root)) { walk.filter(p -> p.toString().endsWith(".json")).sorted().forEach(files::add); }
            int registered = 0, skipped = 0;
            for (Path file : files) {
                String name = root.relativize(file).toString().replace('\\', '/');
                if (name.startsWith("_")) continue;
                JsonObject json = read(file);
                if (!conditionsMet(json.getAsJsonArray("conditions"), context, conditions)) { skipped++; continue; }
                IRecipe recipe = recipe(json, context);
                recipe.setRegistryName(new ResourceLocation(modId, name.substring(0, name.length() - ".json".length())));
                ForgeRegistries.RECIPES.register(recipe);
                registered++;
            }
            return new int[] {registered, skipped};
        } finally {
            if (jar != null) jar.close();
        }
    }

    private static JsonObject read(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { return new JsonParser().parse(in).getAsJsonObject(); }
    }

    private static boolean conditionsMet(JsonArray list, JsonContext context, Map<ResourceLocation, IConditionFactory> factories) {
        if (list == null) return true;
        for (JsonElement element : list) {
            JsonObject condition = element.getAsJsonObject();
            IConditionFactory factory = factories.get(new ResourceLocation(context.appendModId(condition.get("type").getAsString())));
            // Only the mod's own condition types are known here, so Forge's built-in types such as
            // forge:mod_loaded throw.
            if (factory == null) throw new IllegalArgumentException("Unknown condition type " + condition.get("type"));
            if (!factory.parse(context, condition).getAsBoolean()) return false;
        }
        return true;
    }

    /** minecraft:crafting_shaped: a pattern of rows whose characters the key maps to items, and the result. */
    private static IRecipe recipe(JsonObject json, JsonContext context) {
        String type = context.appendModId(json.get("type").getAsString());
        // Shaped crafting is the only recipe type parsed here; Forge also parses shapeless and its
        // ore recipes.
        if (!type.equals("minecraft:crafting_shaped")) throw new IllegalArgumentException("Unknown recipe type " + type);
        JsonArray pattern = json.getAsJsonArray("pattern");
        JsonObject key = json.getAsJsonObject("key");
        // Width comes from the first row alone: a shorter later row throws
        // StringIndexOutOfBoundsException and a longer one is cut, where Forge rejects rows of
        // unequal width.
        int height = pattern.size(), width = pattern.get(0).getAsString().length();
        NonNullList<Ingredient> ingredients = NonNullList.func_191197_a(width * height, Ingredient.field_193370_a);
        for (int y = 0; y < height; y++) {
            String row = pattern.get(y).getAsString();
            for (int x = 0; x < width; x++) {
                char c = row.charAt(x);
                if (c != ' ') ingredients.set(x + y * width, Ingredient.func_193369_a(stack(key.getAsJsonObject(String.valueOf(c)), context)));
            }
        }
        return new ShapedRecipes(width, height, ingredients, stack(json.getAsJsonObject("result"), context));
    }

    private static ItemStack stack(JsonObject json, JsonContext context) {
        ResourceLocation id = new ResourceLocation(context.appendModId(json.get("item").getAsString()));
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) throw new IllegalArgumentException("Unknown item " + id);
        return new ItemStack(item, json.has("count") ? json.get("count").getAsInt() : 1, json.has("data") ? json.get("data").getAsInt() : 0);
    }
}
