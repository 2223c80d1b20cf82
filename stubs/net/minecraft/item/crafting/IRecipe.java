// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.item.crafting;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.world.World;

public interface IRecipe extends net.minecraftforge.registries.IForgeRegistryEntry<IRecipe> {
    boolean func_77569_a(InventoryCrafting inventory, World world);
    ItemStack func_77572_b(InventoryCrafting inventory);
    boolean func_194133_a(int width, int height);
    ItemStack func_77571_b();
    /**
     * Forge's default empties a container item damaged past its maximum, while this stub keeps it
     * as returned.
     */
    default NonNullList<ItemStack> func_179532_b(InventoryCrafting inventory) {
        NonNullList<ItemStack> left = NonNullList.func_191197_a(inventory.func_70302_i_(), ItemStack.field_190927_a);
        for (int i = 0; i < left.size(); i++) {
            ItemStack s = inventory.func_70301_a(i);
            if (!s.func_190926_b() && s.func_77973_b().hasContainerItem(s)) left.set(i, s.func_77973_b().getContainerItem(s));
        }
        return left;
    }
    default NonNullList<Ingredient> func_192400_c() { return NonNullList.func_191196_a(); }
    default boolean func_192399_d() { return false; }
    default String func_193358_e() { return ""; }
}
