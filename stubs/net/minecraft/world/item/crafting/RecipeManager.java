// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.level.Level;

/** The recipes known to a level, added by whoever loads them. */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();
    /**
     * Recipes with the same id are both kept here and byKey returns the first; the game holds one
     * recipe per id.
     */
    public void add(RecipeHolder<?> recipe) { recipes.add(recipe); }
    public Collection<RecipeHolder<?>> getRecipes() { return recipes; }
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> h : recipes) if (h.value().getType() == type && ((T) h.value()).matches(input, level)) return Optional.of((RecipeHolder<T>) h);
        return Optional.empty();
    }
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> h : recipes) if (h.value().getType() == type) out.add((RecipeHolder<T>) h);
        return out;
    }
    public Optional<RecipeHolder<?>> byKey(net.minecraft.resources.ResourceLocation id) { return recipes.stream().filter(h -> h.id().equals(id)).findFirst(); }
}
