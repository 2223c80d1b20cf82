// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;
import net.minecraft.util.NonNullList;

public class SlotCrafting extends Slot {
    private final InventoryCrafting field_75239_a;
    private final EntityPlayer field_75238_b;

    public SlotCrafting(EntityPlayer player, InventoryCrafting grid, IInventory result, int index, int x, int y) {
        super(result, index, x, y); this.field_75238_b = player; this.field_75239_a = grid;
    }
    @Override public boolean func_75214_a(ItemStack stack) { return false; }
    @Override
    public ItemStack func_190901_a(EntityPlayer player, ItemStack stack) {
        // Unlike vanilla, this neither calls onCrafting for the result nor sets Forge's crafting
        // player around the remaining-items lookup.
        NonNullList<ItemStack> left = CraftingManager.func_180303_b(field_75239_a, player.field_70170_p);
        for (int i = 0; i < left.size(); i++) {
            ItemStack current = field_75239_a.func_70301_a(i), rest = left.get(i);
            if (!current.func_190926_b()) { field_75239_a.func_70298_a(i, 1); current = field_75239_a.func_70301_a(i); }
            if (rest.func_190926_b()) continue;
            if (current.func_190926_b()) field_75239_a.func_70299_a(i, rest);
            else if (ItemStack.func_179545_c(current, rest) && ItemStack.func_77970_a(current, rest)) { rest.func_190917_f(current.func_190916_E()); field_75239_a.func_70299_a(i, rest); }
            else if (!field_75238_b.field_71071_by.func_70441_a(rest)) field_75238_b.func_71019_a(rest, false);
        }
        return stack;
    }
}
