// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.inventory;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public class InventoryCrafting implements IInventory {
    private final NonNullList<ItemStack> stacks;
    private final int width, height;
    private final Container eventHandler;

    public InventoryCrafting(Container eventHandler, int width, int height) {
        this.stacks = NonNullList.func_191197_a(width * height, ItemStack.field_190927_a);
        this.eventHandler = eventHandler; this.width = width; this.height = height;
    }
    public int func_70302_i_() { return stacks.size(); }
    public boolean func_191420_l() { for (ItemStack s : stacks) if (!s.func_190926_b()) return false; return true; }
    public ItemStack func_70301_a(int i) { return i >= func_70302_i_() || i < 0 ? ItemStack.field_190927_a : stacks.get(i); }
    public ItemStack func_70463_b(int row, int column) { return row >= 0 && row < width && column >= 0 && column <= height ? func_70301_a(row + column * width) : ItemStack.field_190927_a; }
    public ItemStack func_70304_b(int i) { return ItemStackHelper.func_188383_a(stacks, i); }
    public ItemStack func_70298_a(int i, int count) {
        ItemStack s = ItemStackHelper.func_188382_a(stacks, i, count);
        if (!s.func_190926_b() && eventHandler != null) eventHandler.func_75130_a(this);
        return s;
    }
    /**
     * A null handler is skipped here and in func_70298_a; vanilla notifies it unconditionally.
     */
    public void func_70299_a(int i, ItemStack stack) { stacks.set(i, stack); if (eventHandler != null) eventHandler.func_75130_a(this); }
    public int func_70297_j_() { return 64; }
    public void func_70296_d() { }
    public boolean func_70300_a(EntityPlayer player) { return true; }
    public void func_174889_b(EntityPlayer player) { }
    public void func_174886_c(EntityPlayer player) { }
    public boolean func_94041_b(int i, ItemStack stack) { return true; }
    public int func_174887_a_(int id) { return 0; }
    public void func_174885_b(int id, int value) { }
    public int func_174890_g() { return 0; }
    public void func_174888_l() { stacks.clear(); }
    public int func_174923_h() { return height; }
    public int func_174922_i() { return width; }
    public String func_70005_c_() { return "container.crafting"; }
    public boolean func_145818_k_() { return false; }
    /**
     * Vanilla gives a translated text component; here the untranslated key is returned as plain
     * text.
     */
    public ITextComponent func_145748_c_() { return new TextComponentString(func_70005_c_()); }
}
