// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

public class InventoryBasic implements IInventory {
    private String name;
    private final int size;
    private final NonNullList<ItemStack> stacks;
    private boolean custom;
    private final List<IInventoryChangedListener> listeners = new ArrayList<>();

    public InventoryBasic(String name, boolean custom, int size) {
        this.name = name; this.custom = custom; this.size = size;
        this.stacks = NonNullList.func_191197_a(size, ItemStack.field_190927_a);
    }
    public InventoryBasic(ITextComponent name, int size) { this(name.func_150260_c(), true, size); }
    public void func_110134_a(IInventoryChangedListener l) { listeners.add(l); }
    public void func_110132_b(IInventoryChangedListener l) { listeners.remove(l); }
    public int func_70302_i_() { return size; }
    public boolean func_191420_l() { for (ItemStack s : stacks) if (!s.func_190926_b()) return false; return true; }
    public ItemStack func_70301_a(int i) { return i >= 0 && i < size ? stacks.get(i) : ItemStack.field_190927_a; }
    public ItemStack func_70298_a(int i, int count) {
        ItemStack s = ItemStackHelper.func_188382_a(stacks, i, count);
        if (!s.func_190926_b()) func_70296_d();
        return s;
    }
    public ItemStack func_70304_b(int i) { ItemStack s = stacks.get(i); stacks.set(i, ItemStack.field_190927_a); return s; }
    public void func_70299_a(int i, ItemStack stack) {
        stacks.set(i, stack);
        if (!stack.func_190926_b() && stack.func_190916_E() > func_70297_j_()) stack.func_190920_e(func_70297_j_());
        func_70296_d();
    }
    public int func_70297_j_() { return 64; }
    public void func_70296_d() { for (IInventoryChangedListener l : new ArrayList<>(listeners)) l.func_76316_a(this); }
    public boolean func_70300_a(EntityPlayer player) { return true; }
    public void func_174889_b(EntityPlayer player) { }
    public void func_174886_c(EntityPlayer player) { }
    public boolean func_94041_b(int i, ItemStack stack) { return true; }
    public int func_174887_a_(int id) { return 0; }
    public void func_174885_b(int id, int value) { }
    public int func_174890_g() { return 0; }
    public void func_174888_l() { stacks.clear(); }
    public String func_70005_c_() { return name; }
    public boolean func_145818_k_() { return custom; }
    public void func_110133_a(String name) { this.name = name; custom = true; }
    /**
     * The name is always plain text, whereas the game translates it unless a custom name is set.
     */
    public ITextComponent func_145748_c_() { return new TextComponentString(name); }
}
