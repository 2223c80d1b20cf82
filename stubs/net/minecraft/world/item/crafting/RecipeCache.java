// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.Optional;
import net.minecraft.world.level.Level;

public class RecipeCache {
    private final int capacity;
    public RecipeCache(int capacity) { this.capacity = capacity; }
    /**
     * The capacity is ignored here and every call asks the manager, unlike the game, which caches
     * recent results.
     */
    public Optional<RecipeHolder<CraftingRecipe>> get(Level level, CraftingInput input) {
        return input.isEmpty() ? Optional.empty() : level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
    }
}
