// Stand-in for the JEI mod's plugin loading (no registry serves it): runs a plugin's registrations and keeps what it registers.
package mezz.jei;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class StandInJei implements IRecipeCategoryRegistration, IRecipeRegistration, IRecipeCatalystRegistration,
        IGuiHandlerRegistration, IRecipeTransferRegistration, IJeiHelpers, IGuiHelper, IJeiRuntime {
    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    public final List<ItemStack> described = new ArrayList<>();
    public final List<Class<?>> clickAreas = new ArrayList<>();
    public final List<Class<?>> transfers = new ArrayList<>();

    /** JEI's order: categories, recipes, catalysts, GUI handlers, transfer handlers, then the runtime. */
    public void load(IModPlugin plugin) {
        plugin.registerCategories((IRecipeCategoryRegistration) this);
        plugin.registerRecipes(this);
        plugin.registerRecipeCatalysts(this);
        plugin.registerGuiHandlers(this);
        plugin.registerRecipeTransferHandlers(this);
        plugin.onRuntimeAvailable((IJeiRuntime) this);
    }

    public String summary() {
        StringBuilder out = new StringBuilder(categories.size() + " categories");
        for (IRecipeCategory<?> category : categories) {
            RecipeType<?> type = category.getRecipeType();
            out.append("; ").append(type.uid()).append(": ").append(recipes.getOrDefault(type, List.of()).size())
                    .append(" recipes, ").append(catalysts.getOrDefault(type, List.of()).size()).append(" catalysts");
        }
        return out.append("; ").append(clickAreas.size()).append(" click areas, ").append(transfers.size())
                .append(" transfer handlers, ").append(described.size()).append(" described stacks").toString();
    }

    @Override public IJeiHelpers getJeiHelpers() { return this; }
    @Override public IGuiHelper getGuiHelper() { return this; }
    /**
     * Both drawables here are empty and keep neither the stack nor the size, unlike JEI's, which
     * draw the stack or report the given width and height.
     */
    @Override public IDrawable createDrawableItemStack(ItemStack stack) { return new IDrawable() { }; }
    @Override public IDrawable createBlankDrawable(int width, int height) { return new IDrawable() { }; }
    @Override public void addRecipeCategories(IRecipeCategory<?>... added) { categories.addAll(Arrays.asList(added)); }

    @Override
    public <T> void addRecipes(RecipeType<T> type, List<T> added) {
        recipes.computeIfAbsent(type, k -> new ArrayList<>()).addAll(added);
    }

    /**
     * The description is dropped and only the stack is kept, where JEI shows the text on an
     * information page.
     */
    @Override public void addItemStackInfo(ItemStack stack, Component... description) { described.add(stack); }

    @Override
    public void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... types) {
        for (RecipeType<?> type : types) catalysts.computeIfAbsent(type, k -> new ArrayList<>()).add(catalyst);
    }

    @Override
    public void addRecipeCatalyst(ItemLike catalyst, RecipeType<?>... types) {
        addRecipeCatalyst(new ItemStack(catalyst), types);
    }

    @Override
    public void addRecipeClickArea(Class<?> screen, int x, int y, int width, int height, RecipeType<?>... types) {
        // Only the screen class is kept; the area bounds and recipe types that JEI uses to place
        // the clickable area are ignored.
        clickAreas.add(screen);
    }

    @Override
    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(Class<? extends C> menu, MenuType<C> menuType,
            RecipeType<R> type, int recipeSlotStart, int recipeSlotCount, int inventorySlotStart, int inventorySlotCount) {
        // Only the menu class is kept; the menu type, recipe type and slot ranges that JEI uses to
        // move items are ignored.
        transfers.add(menu);
    }
}
