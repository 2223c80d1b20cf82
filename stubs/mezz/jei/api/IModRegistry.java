// Stand-in for the JEI mod's API (no registry serves it): only what the mod calls.
package mezz.jei.api;

import java.util.Collection;

import mezz.jei.api.recipe.IIngredientType;
import mezz.jei.api.recipe.transfer.IRecipeTransferRegistry;

public interface IModRegistry {
    void addRecipes(Collection<?> recipes, String recipeCategoryUid);

    void addRecipeCatalyst(Object catalyst, String... recipeCategoryUids);

    void addRecipeClickArea(Class<?> guiContainerClass, int x, int y, int width, int height,
            String... recipeCategoryUids);

    IRecipeTransferRegistry getRecipeTransferRegistry();

    <T> void addIngredientInfo(T ingredient, IIngredientType<T> type, String... descriptionKeys);
}
