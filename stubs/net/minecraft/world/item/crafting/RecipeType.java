// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");
    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<T>() { @Override public String toString() { return name; } };
    }
}
