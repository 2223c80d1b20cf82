// Stand-in for the JEI mod's API (no registry serves it): only what the mod calls.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;

public interface IGuiHandlerRegistration {
    void addRecipeClickArea(Class<?> containerScreenClass, int x, int y, int width, int height,
            RecipeType<?>... recipeTypes);
}
