// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.player;

import java.util.Arrays;
import java.util.List;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.NonNullList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;

/**
 * Unlike the game's inventory, this one never sets the pickup animation counter, either on a
 * damaged item placed in an empty slot or on a stack grown in place.
 */
public class InventoryPlayer implements IInventory {
    public final NonNullList<ItemStack> field_70462_a = NonNullList.func_191197_a(36, ItemStack.field_190927_a);
    public final NonNullList<ItemStack> field_70460_b = NonNullList.func_191197_a(4, ItemStack.field_190927_a);
    public final NonNullList<ItemStack> field_184439_c = NonNullList.func_191197_a(1, ItemStack.field_190927_a);
    private final List<NonNullList<ItemStack>> allInventories = Arrays.asList(field_70462_a, field_70460_b, field_184439_c);
    public int field_70461_c;
    public EntityPlayer field_70458_d;
    private ItemStack itemStack = ItemStack.field_190927_a;
    public boolean field_70459_e;

    public InventoryPlayer(EntityPlayer player) { this.field_70458_d = player; }

    public ItemStack func_70448_g() { return func_184435_e(field_70461_c) ? field_70462_a.get(field_70461_c) : ItemStack.field_190927_a; }
    public static int func_70451_h() { return 9; }
    public static boolean func_184435_e(int slot) { return slot >= 0 && slot < 9; }
    public void func_70437_b(ItemStack stack) { itemStack = stack; }
    public ItemStack func_70445_o() { return itemStack; }
    public int func_70447_i() {
        for (int i = 0; i < field_70462_a.size(); i++) if (field_70462_a.get(i).func_190926_b()) return i;
        return -1;
    }
    private boolean stackable(ItemStack a, ItemStack b) {
        return !a.func_190926_b() && ItemStack.func_179545_c(a, b) && ItemStack.func_77970_a(a, b) && a.func_77985_e()
                && a.func_190916_E() < a.func_77976_d() && a.func_190916_E() < func_70297_j_();
    }
    public int func_70432_d(ItemStack stack) {
        if (stackable(func_70301_a(field_70461_c), stack)) return field_70461_c;
        if (stackable(func_70301_a(40), stack)) return 40;
        for (int i = 0; i < field_70462_a.size(); i++) if (stackable(field_70462_a.get(i), stack)) return i;
        return -1;
    }
    public boolean func_70441_a(ItemStack stack) { return func_191971_c(-1, stack); }
    public boolean func_191971_c(int slot, ItemStack stack) {
        if (stack.func_190926_b()) return false;
        if (stack.func_77951_h()) {
            if (slot == -1) slot = func_70447_i();
            if (slot < 0) { if (field_70458_d.field_71075_bZ.field_75098_d) { stack.func_190920_e(0); return true; } return false; }
            field_70462_a.set(slot, stack.func_77946_l()); stack.func_190920_e(0); return true;
        }
        int initial = stack.func_190916_E(), before;
        do { before = stack.func_190916_E(); stack.func_190920_e(storePartial(slot, stack)); }
        while (!stack.func_190926_b() && stack.func_190916_E() < before);
        // The game compares the count with its value before the last pass, but this compares it
        // with the starting count. So when a later pass moves nothing after earlier passes did,
        // this returns true and skips the creative clearing, where the game returns false or
        // clears the stack.
        if (stack.func_190916_E() == initial && field_70458_d.field_71075_bZ.field_75098_d) { stack.func_190920_e(0); return true; }
        return stack.func_190916_E() < initial;
    }
    private int storePartial(int slot, ItemStack stack) {
        int i = slot >= 0 ? slot : func_70432_d(stack);
        if (i == -1) i = func_70447_i();
        if (i == -1) return stack.func_190916_E();
        ItemStack there = func_70301_a(i);
        if (there.func_190926_b()) { there = stack.func_77946_l(); there.func_190920_e(0); func_70299_a(i, there); }
        int room = Math.min(stack.func_77976_d(), func_70297_j_()) - there.func_190916_E();
        int n = Math.min(stack.func_190916_E(), room);
        if (n <= 0) return stack.func_190916_E();
        there.func_190917_f(n);
        return stack.func_190916_E() - n;
    }
    public int func_70302_i_() { return field_70462_a.size() + field_70460_b.size() + field_184439_c.size(); }
    public boolean func_191420_l() {
        for (List<ItemStack> l : allInventories) for (ItemStack s : l) if (!s.func_190926_b()) return false;
        return true;
    }
    private NonNullList<ItemStack> listFor(int[] index) {
        for (NonNullList<ItemStack> l : allInventories) { if (index[0] < l.size()) return l; index[0] -= l.size(); }
        return null;
    }
    public ItemStack func_70301_a(int index) {
        int[] i = {index}; NonNullList<ItemStack> l = index < 0 ? null : listFor(i);
        return l == null ? ItemStack.field_190927_a : l.get(i[0]);
    }
    public ItemStack func_70298_a(int index, int count) {
        int[] i = {index}; NonNullList<ItemStack> l = listFor(i);
        return l != null && !l.get(i[0]).func_190926_b() ? net.minecraft.inventory.ItemStackHelper.func_188382_a(l, i[0], count) : ItemStack.field_190927_a;
    }
    public ItemStack func_70304_b(int index) {
        int[] i = {index}; NonNullList<ItemStack> l = listFor(i);
        if (l == null) return ItemStack.field_190927_a;
        ItemStack s = l.get(i[0]); l.set(i[0], ItemStack.field_190927_a); return s;
    }
    public void func_70299_a(int index, ItemStack stack) {
        int[] i = {index}; NonNullList<ItemStack> l = listFor(i);
        if (l != null) l.set(i[0], stack);
    }
    public void func_184437_d(ItemStack stack) {
        // This stops after the first match in all the lists, while the game's inventory clears at
        // most one match in each list.
        for (List<ItemStack> l : allInventories) for (int i = 0; i < l.size(); i++) if (l.get(i) == stack) { l.set(i, ItemStack.field_190927_a); return; }
    }
    public int func_70297_j_() { return 64; }
    public void func_70296_d() { field_70459_e = true; }
    public boolean func_70300_a(EntityPlayer player) { return !field_70458_d.field_70128_L && player.func_70068_e(field_70458_d) <= 64.0; }
    public void func_174889_b(EntityPlayer player) { }
    public void func_174886_c(EntityPlayer player) { }
    public boolean func_94041_b(int index, ItemStack stack) { return true; }
    public int func_174887_a_(int id) { return 0; }
    public void func_174885_b(int id, int value) { }
    public int func_174890_g() { return 0; }
    public void func_174888_l() { for (List<ItemStack> l : allInventories) l.clear(); }
    public boolean func_70431_c(ItemStack stack) {
        for (List<ItemStack> l : allInventories) for (ItemStack s : l) if (!s.func_190926_b() && ItemStack.func_179545_c(s, stack) && ItemStack.func_77970_a(s, stack)) return true;
        return false;
    }
    public void func_70436_m() {
        for (List<ItemStack> l : allInventories)
            for (int i = 0; i < l.size(); i++) if (!l.get(i).func_190926_b()) { field_70458_d.func_146097_a(l.get(i), true, false); l.set(i, ItemStack.field_190927_a); }
    }
    public void func_70455_b(InventoryPlayer other) {
        for (int i = 0; i < func_70302_i_(); i++) func_70299_a(i, other.func_70301_a(i));
        field_70461_c = other.field_70461_c;
    }
    public NBTTagList func_70442_a(NBTTagList list) {
        for (int i = 0; i < field_70462_a.size(); i++) add(list, i, field_70462_a.get(i));
        for (int i = 0; i < field_70460_b.size(); i++) add(list, i + 100, field_70460_b.get(i));
        for (int i = 0; i < field_184439_c.size(); i++) add(list, i + 150, field_184439_c.get(i));
        return list;
    }
    private static void add(NBTTagList list, int slot, ItemStack stack) {
        if (stack.func_190926_b()) return;
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74774_a("Slot", (byte) slot);
        stack.func_77955_b(tag);
        list.func_74742_a(tag);
    }
    public void func_70443_b(NBTTagList list) {
        func_174888_l();
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            int slot = tag.func_74771_c("Slot") & 255;
            ItemStack stack = new ItemStack(tag);
            if (stack.func_190926_b()) continue;
            if (slot < field_70462_a.size()) field_70462_a.set(slot, stack);
            else if (slot >= 100 && slot < 100 + field_70460_b.size()) field_70460_b.set(slot - 100, stack);
            else if (slot >= 150 && slot < 150 + field_184439_c.size()) field_184439_c.set(slot - 150, stack);
        }
    }
    public String func_70005_c_() { return "container.inventory"; }
    public boolean func_145818_k_() { return false; }
    /**
     * This returns a plain text holding the key itself, where the game's inventory returns a
     * translated text for that key.
     */
    public ITextComponent func_145748_c_() { return new TextComponentString(func_70005_c_()); }
}
