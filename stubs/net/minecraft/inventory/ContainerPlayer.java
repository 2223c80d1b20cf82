// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.item.crafting.CraftingManager;

public class ContainerPlayer extends Container {
    public InventoryCrafting field_75181_e = new InventoryCrafting(this, 2, 2);
    public InventoryCraftResult field_75179_f = new InventoryCraftResult();
    public boolean field_75180_g;
    private final EntityPlayer field_82862_h;

    public ContainerPlayer(InventoryPlayer inventory, boolean localWorld, EntityPlayer player) {
        this.field_75180_g = localWorld; this.field_82862_h = player;
        func_75146_a(new SlotCrafting(player, field_75181_e, field_75179_f, 0, 154, 28));
        for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) func_75146_a(new Slot(field_75181_e, j + i * 2, 98 + j * 18, 18 + i * 18));
        for (int k = 0; k < 4; k++) {
            final EntityEquipmentSlot slot = EntityEquipmentSlot.values()[5 - k];
            // Armor slots lack the game's check that keeps an item with Curse of Binding from
            // being taken outside creative mode.
            func_75146_a(new Slot(inventory, 36 + (3 - k), 8, 8 + k * 18) {
                @Override public int func_75219_a() { return 1; }
                @Override public boolean func_75214_a(ItemStack stack) { return stack.func_77973_b().isValidArmor(stack, slot, player); }
            });
        }
        for (int l = 0; l < 3; l++) for (int j = 0; j < 9; j++) func_75146_a(new Slot(inventory, j + (l + 1) * 9, 8 + j * 18, 84 + l * 18));
        for (int i = 0; i < 9; i++) func_75146_a(new Slot(inventory, i, 8 + i * 18, 142));
        func_75146_a(new Slot(inventory, 40, 77, 62));
    }
    @Override public void func_75130_a(IInventory inventory) {
        if (field_82862_h == null || field_82862_h.field_70170_p == null) return;
        // The result is filled on either side with no recipe-unlock check, whereas the game fills
        // it only on the server.
        field_75179_f.func_70299_a(0, CraftingManager.func_82787_a(field_75181_e, field_82862_h.field_70170_p));
        super.func_75130_a(inventory);
    }
    @Override public void func_75134_a(EntityPlayer player) {
        super.func_75134_a(player);
        field_75179_f.func_174888_l();
        // Leftover grid items are always dropped, whereas the game puts them back into a living
        // player's inventory.
        if (!player.field_70170_p.field_72995_K)
            for (int i = 0; i < field_75181_e.func_70302_i_(); i++) { ItemStack s = field_75181_e.func_70304_b(i); if (!s.func_190926_b()) player.func_71019_a(s, false); }
    }
    @Override public boolean func_75145_c(EntityPlayer player) { return true; }
    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        Slot slot = field_75151_b.get(index);
        if (slot == null || !slot.func_75216_d()) return ItemStack.field_190927_a;
        ItemStack stack = slot.func_75211_c(), copy = stack.func_77946_l();
        if (index == 0) {
            if (!func_75135_a(stack, 9, 45, true)) return ItemStack.field_190927_a;
            slot.func_75220_a(stack, copy);
        } else if (index < 9) {
            if (!func_75135_a(stack, 9, 45, false)) return ItemStack.field_190927_a;
        } else if (index < 36) {
            if (!func_75135_a(stack, 36, 45, false)) return ItemStack.field_190927_a;
        } else if (index < 45) {
            if (!func_75135_a(stack, 9, 36, false)) return ItemStack.field_190927_a;
        } else if (!func_75135_a(stack, 9, 45, false)) return ItemStack.field_190927_a;
        if (stack.func_190926_b()) slot.func_75215_d(ItemStack.field_190927_a); else slot.func_75218_e();
        if (stack.func_190916_E() == copy.func_190916_E()) return ItemStack.field_190927_a;
        ItemStack taken = slot.func_190901_a(player, stack);
        if (index == 0) player.func_71019_a(taken, false);
        return copy;
    }
}
