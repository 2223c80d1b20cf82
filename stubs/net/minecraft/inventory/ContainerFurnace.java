// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.item.ItemStack;

public class ContainerFurnace extends Container {
    private final IInventory tileFurnace;
    private final int[] fields;

    public ContainerFurnace(InventoryPlayer playerInventory, IInventory furnace) {
        this.tileFurnace = furnace;
        this.fields = new int[furnace.func_174890_g()];
        func_75146_a(new Slot(furnace, 0, 56, 17));
        // The fuel slot takes any item, and the output slot grants no experience, unlike the
        // game's fuel-only and output slots.
        func_75146_a(new Slot(furnace, 1, 56, 53));
        func_75146_a(new Slot(furnace, 2, 116, 35) { @Override public boolean func_75214_a(ItemStack stack) { return false; } });
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) func_75146_a(new Slot(playerInventory, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) func_75146_a(new Slot(playerInventory, c, 8 + c * 18, 142));
    }
    @Override public void func_75132_a(IContainerListener listener) { super.func_75132_a(listener); listener.func_175173_a(this, tileFurnace); }
    @Override public void func_75142_b() {
        super.func_75142_b();
        for (int i = 0; i < fields.length; i++) {
            int v = tileFurnace.func_174887_a_(i);
            if (v != fields[i]) { for (IContainerListener l : field_75149_d) l.func_71112_a(this, i, v); fields[i] = v; }
        }
    }
    @Override public void func_75137_b(int id, int value) { tileFurnace.func_174885_b(id, value); }
    @Override public boolean func_75145_c(EntityPlayer player) { return tileFurnace.func_70300_a(player); }
    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        Slot slot = field_75151_b.get(index);
        if (slot == null || !slot.func_75216_d()) return ItemStack.field_190927_a;
        ItemStack stack = slot.func_75211_c(), copy = stack.func_77946_l();
        if (index == 2) { if (!func_75135_a(stack, 3, 39, true)) return ItemStack.field_190927_a; slot.func_75220_a(stack, copy); }
        else if (index > 2) { if (!func_75135_a(stack, 0, 2, false)) return ItemStack.field_190927_a; }
        else if (!func_75135_a(stack, 3, 39, false)) return ItemStack.field_190927_a;
        if (stack.func_190926_b()) slot.func_75215_d(ItemStack.field_190927_a); else slot.func_75218_e();
        if (stack.func_190916_E() == copy.func_190916_E()) return ItemStack.field_190927_a;
        slot.func_190901_a(player, stack);
        return copy;
    }
}
