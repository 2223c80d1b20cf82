// Stand-in for the JEI mod's API (no registry serves it): only what the mod calls.
package mezz.jei.api;

import java.util.List;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IRecipeCategory;
import mezz.jei.api.recipe.IRecipeWrapper;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;

import net.minecraft.inventory.Container;

public interface IRecipeRegistry {
    <T extends IRecipeWrapper> IRecipeCategory<T> getRecipeCategory(String recipeCategoryUid);

    <T extends IRecipeWrapper> List<T> getRecipeWrappers(IRecipeCategory<T> category);

    List<Object> getRecipeCatalysts(IRecipeCategory<?> category);

    IRecipeTransferHandler<?> getRecipeTransferHandler(Container container, IRecipeCategory<?> category);

    <V> IFocus<V> createFocus(IFocus.Mode mode, V ingredient);

    <T extends IRecipeWrapper> IRecipeLayoutDrawable createRecipeLayoutDrawable(IRecipeCategory<T> category,
            T recipe, IFocus<?> focus);
}
