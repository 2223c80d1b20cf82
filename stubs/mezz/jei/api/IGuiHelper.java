// Stand-in for the JEI mod's API (no registry serves it): only what the mod calls.
package mezz.jei.api;

import mezz.jei.api.gui.IDrawable;

public interface IGuiHelper {
    IDrawable createBlankDrawable(int width, int height);

    <V> IDrawable createDrawableIngredient(V ingredient);

    IDrawable getSlotDrawable();
}
