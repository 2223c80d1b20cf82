// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

public class ContainerChest extends Container {
    private final IInventory lowerChestInventory;
    private final int numRows;

    public ContainerChest(IInventory playerInventory, IInventory chestInventory, EntityPlayer player) {
        this.lowerChestInventory = chestInventory;
        this.numRows = chestInventory.func_70302_i_() / 9;
        chestInventory.func_174889_b(player);
        int offset = (numRows - 4) * 18;
        for (int r = 0; r < numRows; r++) for (int c = 0; c < 9; c++) func_75146_a(new Slot(chestInventory, c + r * 9, 8 + c * 18, 18 + r * 18));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) func_75146_a(new Slot(playerInventory, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + offset));
        for (int c = 0; c < 9; c++) func_75146_a(new Slot(playerInventory, c, 8 + c * 18, 161 + offset));
    }
    @Override public boolean func_75145_c(EntityPlayer player) { return lowerChestInventory.func_70300_a(player); }
    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        Slot slot = field_75151_b.get(index);
        if (slot == null || !slot.func_75216_d()) return ItemStack.field_190927_a;
        ItemStack stack = slot.func_75211_c(), copy = stack.func_77946_l();
        int chest = numRows * 9;
        if (index < chest) { if (!func_75135_a(stack, chest, field_75151_b.size(), true)) return ItemStack.field_190927_a; }
        else if (!func_75135_a(stack, 0, chest, false)) return ItemStack.field_190927_a;
        if (stack.func_190926_b()) slot.func_75215_d(ItemStack.field_190927_a); else slot.func_75218_e();
        return copy;
    }
    @Override public void func_75134_a(EntityPlayer player) { super.func_75134_a(player); lowerChestInventory.func_174886_c(player); }
    public IInventory func_85151_d() { return lowerChestInventory; }
}
