// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.item.crafting;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

public class CraftingManager {
    public static final net.minecraft.util.registry.RegistryNamespaced<ResourceLocation, IRecipe> field_193380_a =
            new net.minecraft.util.registry.RegistryNamespaced<ResourceLocation, IRecipe>() {
                @Override public IRecipe func_82594_a(ResourceLocation key) { return ForgeRegistries.RECIPES.getValue(key); }
                @Override public boolean func_148741_d(ResourceLocation key) { return ForgeRegistries.RECIPES.containsKey(key); }
            };

    public static IRecipe func_192413_b(InventoryCrafting grid, World world) {
        for (IRecipe recipe : ForgeRegistries.RECIPES) if (recipe.func_77569_a(grid, world)) return recipe;
        return null;
    }
    public static ItemStack func_82787_a(InventoryCrafting grid, World world) {
        IRecipe recipe = func_192413_b(grid, world);
        return recipe == null ? ItemStack.field_190927_a : recipe.func_77572_b(grid);
    }
    public static NonNullList<ItemStack> func_180303_b(InventoryCrafting grid, World world) {
        IRecipe recipe = func_192413_b(grid, world);
        if (recipe != null) return recipe.func_179532_b(grid);
        NonNullList<ItemStack> same = NonNullList.func_191197_a(grid.func_70302_i_(), ItemStack.field_190927_a);
        for (int i = 0; i < same.size(); i++) same.set(i, grid.func_70301_a(i));
        return same;
    }
}
