// Stand-in for the JEI mod's plugin loading on 1.12 (no registry serves it): runs a plugin's registrations and keeps what it registers.
package mezz.jei;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IGuiHelper;
import mezz.jei.api.IJeiHelpers;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.IModRegistry;
import mezz.jei.api.gui.IDrawable;
import mezz.jei.api.recipe.IIngredientType;
import mezz.jei.api.recipe.IRecipeCategory;
import mezz.jei.api.recipe.IRecipeCategoryRegistration;
import mezz.jei.api.recipe.transfer.IRecipeTransferRegistry;

import net.minecraft.inventory.Container;

public final class StandInJei12 implements IModRegistry, IRecipeCategoryRegistration, IJeiHelpers, IGuiHelper,
        IRecipeTransferRegistry {
    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<String, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<String, List<Object>> catalysts = new LinkedHashMap<>();
    public final List<Object> described = new ArrayList<>();
    public final List<Class<?>> clickAreas = new ArrayList<>();
    public final List<Class<?>> transfers = new ArrayList<>();

    /** JEI's order on 1.12: categories, then the registry of recipes, catalysts and handlers. */
    public void load(IModPlugin plugin) {
        plugin.registerCategories((IRecipeCategoryRegistration) this);
        plugin.register(this);
    }

    public String summary() {
        StringBuilder out = new StringBuilder(categories.size() + " categories");
        for (IRecipeCategory<?> category : categories) {
            String uid = category.getUid();
            out.append("; ").append(uid).append(": ").append(recipes.getOrDefault(uid, List.of()).size())
                    .append(" recipes, ").append(catalysts.getOrDefault(uid, List.of()).size()).append(" catalysts");
        }
        return out.append("; ").append(clickAreas.size()).append(" click areas, ").append(transfers.size())
                .append(" transfer handlers, ").append(described.size()).append(" described stacks").toString();
    }

    @Override public IJeiHelpers getJeiHelpers() { return this; }
    @Override public IGuiHelper getGuiHelper() { return this; }
    @Override public IDrawable createBlankDrawable(int width, int height) { return (minecraft, x, y) -> { }; }
    /**
     * This and the slot drawable below draw nothing, while JEI's own paint the ingredient and the
     * slot texture.
     */
    @Override public <V> IDrawable createDrawableIngredient(V ingredient) { return (minecraft, x, y) -> { }; }
    @Override public IDrawable getSlotDrawable() { return (minecraft, x, y) -> { }; }
    @Override public void addRecipeCategories(IRecipeCategory<?>... added) { categories.addAll(Arrays.asList(added)); }

    @Override
    public void addRecipes(Collection<?> added, String uid) {
        recipes.computeIfAbsent(uid, k -> new ArrayList<>()).addAll(added);
    }

    @Override
    public void addRecipeCatalyst(Object catalyst, String... uids) {
        for (String uid : uids) catalysts.computeIfAbsent(uid, k -> new ArrayList<>()).add(catalyst);
    }

    @Override
    public void addRecipeClickArea(Class<?> gui, int x, int y, int width, int height, String... uids) {
        // Keeps only the GUI class; the area and category uids, which JEI uses to open recipes on
        // a click, are dropped.
        clickAreas.add(gui);
    }

    @Override public IRecipeTransferRegistry getRecipeTransferRegistry() { return this; }

    @Override
    public <T> void addIngredientInfo(T ingredient, IIngredientType<T> type, String... descriptionKeys) {
        described.add(ingredient);
    }

    @Override
    public void addRecipeTransferHandler(Class<? extends Container> container, String uid, int recipeSlotStart,
            int recipeSlotCount, int inventorySlotStart, int inventorySlotCount) {
        // Keeps only the container class; the category uid and slot ranges, which JEI uses to move
        // items, are ignored.
        transfers.add(container);
    }
}
