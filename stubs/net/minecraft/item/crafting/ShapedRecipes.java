// Stand-in for Minecraft 1.12.2 (no registry serves it): the shaped crafting recipe that recipe files make.
package net.minecraft.item.crafting;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.world.World;
import net.minecraftforge.common.crafting.IShapedRecipe;
import net.minecraftforge.registries.IForgeRegistryEntry;

/** A width x height pattern of ingredients, matched anywhere in the grid and mirrored left to right. */
public class ShapedRecipes extends IForgeRegistryEntry.Impl<IRecipe> implements IShapedRecipe {
    private final int width, height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    /**
     * No group is taken, so the inherited group lookup gives an empty string; Minecraft's
     * constructor takes a group string first and returns it for the recipe.
     */
    public ShapedRecipes(int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.width = width; this.height = height; this.ingredients = ingredients; this.result = result;
    }

    @Override public int getRecipeWidth() { return width; }
    @Override public int getRecipeHeight() { return height; }
    @Override public NonNullList<Ingredient> func_192400_c() { return ingredients; }
    @Override public ItemStack func_77571_b() { return result; }
    @Override public ItemStack func_77572_b(InventoryCrafting grid) { return result.func_77946_l(); }
    @Override public boolean func_194133_a(int gridWidth, int gridHeight) { return gridWidth >= width && gridHeight >= height; }

    @Override
    public boolean func_77569_a(InventoryCrafting grid, World world) {
        for (int x = 0; x <= grid.func_174922_i() - width; x++)
            for (int y = 0; y <= grid.func_174923_h() - height; y++)
                if (matches(grid, x, y, false) || matches(grid, x, y, true)) return true;
        return false;
    }

    private boolean matches(InventoryCrafting grid, int left, int top, boolean mirrored) {
        for (int x = 0; x < grid.func_174922_i(); x++)
            for (int y = 0; y < grid.func_174923_h(); y++) {
                int px = x - left, py = y - top;
                Ingredient wanted = Ingredient.field_193370_a;
                if (px >= 0 && py >= 0 && px < width && py < height)
                    wanted = ingredients.get((mirrored ? width - 1 - px : px) + py * width);
                if (!wanted.test(grid.func_70301_a(x + y * grid.func_174922_i()))) return false;
            }
        return true;
    }
}
