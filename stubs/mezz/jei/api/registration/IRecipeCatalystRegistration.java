// Stand-in for the JEI mod's API (no registry serves it): only what the mod calls.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public interface IRecipeCatalystRegistration {
    void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... recipeTypes);

    void addRecipeCatalyst(ItemLike catalyst, RecipeType<?>... recipeTypes);
}
