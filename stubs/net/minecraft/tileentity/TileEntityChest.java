// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.tileentity;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ItemStackHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.NonNullList;

/**
 * Not tickable, unlike Minecraft's chest, so the lid never animates.
 */
public class TileEntityChest extends TileEntityLockable {
    private static final String DEFAULT_NAME = "container.chest";
    protected NonNullList<ItemStack> field_145985_p = NonNullList.func_191197_a(27, ItemStack.field_190927_a);
    private String customName;

    public int func_70302_i_() { return field_145985_p.size(); }
    public boolean func_191420_l() { for (ItemStack s : field_145985_p) if (!s.func_190926_b()) return false; return true; }
    /**
     * Never rolls the loot table; in Minecraft reading or changing a slot first fills a chest from
     * its pending loot table, so here such a chest stays empty.
     */
    public ItemStack func_70301_a(int slot) { return slot >= 0 && slot < field_145985_p.size() ? field_145985_p.get(slot) : ItemStack.field_190927_a; }
    public ItemStack getStackInSlot(int slot) { return func_70301_a(slot); }
    public ItemStack func_70298_a(int slot, int count) {
        ItemStack s = ItemStackHelper.func_188382_a(field_145985_p, slot, count);
        if (!s.func_190926_b()) func_70296_d();
        return s;
    }
    public ItemStack func_70304_b(int slot) { return ItemStackHelper.func_188383_a(field_145985_p, slot); }
    public void func_70299_a(int slot, ItemStack stack) {
        field_145985_p.set(slot, stack);
        if (stack.func_190916_E() > func_70297_j_()) stack.func_190920_e(func_70297_j_());
        func_70296_d();
    }
    public int func_70297_j_() { return 64; }
    public boolean func_70300_a(EntityPlayer player) {
        return field_145850_b.func_175625_s(field_174879_c) == this && player.func_70092_e(field_174879_c.func_177958_n() + 0.5D, field_174879_c.func_177956_o() + 0.5D, field_174879_c.func_177952_p() + 0.5D) <= 64.0D;
    }
    /**
     * Opening and closing do nothing here; Minecraft counts the players using the chest and
     * signals the lid to move.
     */
    public void func_174889_b(EntityPlayer player) {}
    public void func_174886_c(EntityPlayer player) {}
    public boolean func_94041_b(int slot, ItemStack stack) { return true; }
    public int func_174887_a_(int id) { return 0; }
    public void func_174885_b(int id, int value) {}
    public int func_174890_g() { return 0; }
    public void func_174888_l() { field_145985_p.clear(); }
    @Override public void func_145839_a(NBTTagCompound tag) {
        super.func_145839_a(tag);
        field_145985_p = NonNullList.func_191197_a(func_70302_i_(), ItemStack.field_190927_a);
        if (tag.func_150297_b("LootTable", 8)) { lootTable = new net.minecraft.util.ResourceLocation(tag.func_74779_i("LootTable")); lootTableSeed = tag.func_74763_f("LootTableSeed"); }
        else ItemStackHelper.func_191283_b(tag, field_145985_p);
        if (tag.func_150297_b("CustomName", 8)) customName = tag.func_74779_i("CustomName");
    }
    @Override public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        super.func_189515_b(tag);
        if (lootTable != null) { tag.func_74778_a("LootTable", lootTable.toString()); if (lootTableSeed != 0L) tag.func_74772_a("LootTableSeed", lootTableSeed); }
        else ItemStackHelper.func_191282_a(tag, field_145985_p);
        if (func_145818_k_()) tag.func_74778_a("CustomName", customName);
        return tag;
    }
    public String func_70005_c_() { return func_145818_k_() ? customName : DEFAULT_NAME; }
    public String getName() { return func_70005_c_(); }
    public void func_190575_a(String name) { customName = name; }
    public void func_145951_a(String name) { customName = name; }
    public boolean func_145818_k_() { return customName != null && !customName.isEmpty(); }
    public String func_174875_k() { return "minecraft:chest"; }
    public Container func_174876_a(InventoryPlayer playerInventory, EntityPlayer player) { return new net.minecraft.inventory.ContainerChest(playerInventory, this, player); }
    public int field_145987_o;
    public void func_145836_u() { super.func_145836_u(); }
    public net.minecraft.block.BlockChest.Type func_145980_j() { return func_145838_q() instanceof net.minecraft.block.BlockChest c ? c.field_149956_a : net.minecraft.block.BlockChest.Type.BASIC; }
    public void func_184281_d(EntityPlayer player) {}
    private net.minecraft.util.ResourceLocation lootTable;
    private long lootTableSeed;
    public net.minecraft.util.ResourceLocation func_184276_b() { return lootTable; }
    public void func_189404_a(net.minecraft.util.ResourceLocation table, long seed) { lootTable = table; lootTableSeed = seed; }
}
