// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.item.crafting;

import java.util.function.Predicate;
import net.minecraft.item.ItemStack;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient field_193370_a = new Ingredient();
    private final ItemStack[] stacks;
    protected Ingredient(ItemStack... stacks) { this.stacks = stacks; }
    /**
     * Only a zero-length array yields the shared empty ingredient here; Minecraft also returns it
     * when every given stack is empty.
     */
    public static Ingredient func_193369_a(ItemStack... stacks) { return stacks.length == 0 ? field_193370_a : new Ingredient(stacks); }
    public ItemStack[] func_193365_a() { return stacks.clone(); }
    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        for (ItemStack s : stacks)
            if (s.func_77973_b() == stack.func_77973_b() && (s.func_77960_j() == 32767 || s.func_77960_j() == stack.func_77960_j())) return true;
        return stacks.length == 0 && stack.func_190926_b();
    }
}
