// Stand-in for the JEI mod's API (no registry serves it): only what the mod calls.
package mezz.jei.api.recipe.transfer;

import mezz.jei.api.gui.IRecipeLayout;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;

public interface IRecipeTransferHandler<C extends Container> {
    IRecipeTransferError transferRecipe(C container, IRecipeLayout recipeLayout, EntityPlayer player,
            boolean maxTransfer, boolean doTransfer);
}
