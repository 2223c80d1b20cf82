// Stand-in for the JEI mod's API (no registry serves it): only what the mod calls.
package mezz.jei.api.ingredients;

import mezz.jei.api.recipe.IIngredientType;

import net.minecraft.item.ItemStack;

public final class VanillaTypes {
    public static final IIngredientType<ItemStack> ITEM = new IIngredientType<>() { };

    private VanillaTypes() {
    }
}
