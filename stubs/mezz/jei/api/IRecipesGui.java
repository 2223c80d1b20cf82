// Stand-in for the JEI mod's API (no registry serves it): only what the mod calls.
package mezz.jei.api;

import java.util.List;

public interface IRecipesGui {
    void showCategories(List<String> recipeCategoryUids);
}
