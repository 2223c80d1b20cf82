// Stand-in for the JEI mod's API (no registry serves it): only what the mod calls.
package mezz.jei.api;

import mezz.jei.api.recipe.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.resources.ResourceLocation;

/** One plugin interface for both versions' JEI: the 1.12 calls and the 1.21 calls. */
public interface IModPlugin {
    /** 1.21 only; the 1.12 API names plugins by class. */
    default ResourceLocation getPluginUid() {
        // Null here, whereas JEI 1.21 gives no default and requires every plugin to return its own
        // uid.
        return null;
    }

    default void registerCategories(IRecipeCategoryRegistration registration) {
    }

    default void register(IModRegistry registry) {
    }

    default void onRuntimeAvailable(IJeiRuntime runtime) {
    }

    default void registerCategories(mezz.jei.api.registration.IRecipeCategoryRegistration registration) {
    }

    default void registerRecipes(IRecipeRegistration registration) {
    }

    default void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
    }

    default void registerGuiHandlers(IGuiHandlerRegistration registration) {
    }

    default void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
    }

    default void onRuntimeAvailable(mezz.jei.api.runtime.IJeiRuntime runtime) {
    }

    default void onRuntimeUnavailable() {
    }
}
