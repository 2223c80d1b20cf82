// Stand-in for the JEI mod's API (no registry serves it): only what the mod calls.
package mezz.jei.api.gui;

import mezz.jei.api.ingredients.IIngredients;

public interface IGuiItemStackGroup {
    void init(int slotIndex, boolean input, int x, int y);

    void set(IIngredients ingredients);
}
