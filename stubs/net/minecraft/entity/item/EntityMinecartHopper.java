// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.entity.item;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.ItemStackHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.World;

public class EntityMinecartHopper extends EntityMinecart implements IInventory {
    private final NonNullList<ItemStack> items = NonNullList.func_191197_a(5, ItemStack.field_190927_a);

    public EntityMinecartHopper(World world) { super(world); }
    public EntityMinecartHopper(World world, double x, double y, double z) { super(world, x, y, z); }

    /** Pulls one item from the inventory right above the cart, as a hopper does. */
    public boolean func_96112_aD() {
        BlockPos above = new BlockPos((int) Math.floor(field_70165_t), (int) Math.floor(field_70163_u + 0.5) + 1, (int) Math.floor(field_70161_v));
        TileEntity tile = field_70170_p.func_175625_s(above);
        // Only a tile-entity inventory is pulled from here, while Minecraft's hopper cart also
        // collects item entities lying above it.
        if (!(tile instanceof IInventory)) return false;
        IInventory source = (IInventory) tile;
        for (int i = 0; i < source.func_70302_i_(); i++) {
            ItemStack s = source.func_70301_a(i);
            if (s.func_190926_b()) continue;
            ItemStack one = s.func_77946_l(); one.func_190920_e(1);
            for (int j = 0; j < items.size(); j++) {
                ItemStack there = items.get(j);
                boolean fits = there.func_190926_b() || ItemStack.func_179545_c(there, one) && ItemStack.func_77970_a(there, one) && there.func_190916_E() < there.func_77976_d();
                if (!fits) continue;
                source.func_70298_a(i, 1);
                if (there.func_190926_b()) items.set(j, one); else there.func_190917_f(1);
                source.func_70296_d();
                return true;
            }
            // Gives up at the first non-empty source slot that fits nowhere, while Minecraft's
            // hopper tries the next slot.
            return false;
        }
        return false;
    }
    public int func_70302_i_() { return items.size(); }
    public boolean func_191420_l() { for (ItemStack s : items) if (!s.func_190926_b()) return false; return true; }
    public ItemStack func_70301_a(int i) { return items.get(i); }
    public ItemStack func_70298_a(int i, int n) { return ItemStackHelper.func_188382_a(items, i, n); }
    public ItemStack func_70304_b(int i) { return ItemStackHelper.func_188383_a(items, i); }
    public void func_70299_a(int i, ItemStack stack) { items.set(i, stack); }
    public int func_70297_j_() { return 64; }
    public void func_70296_d() { }
    public boolean func_70300_a(EntityPlayer player) { return !field_70128_L && player.func_70068_e(this) <= 64.0; }
    public void func_174889_b(EntityPlayer player) { }
    public void func_174886_c(EntityPlayer player) { }
    public boolean func_94041_b(int i, ItemStack stack) { return true; }
    public int func_174887_a_(int id) { return 0; }
    public void func_174885_b(int id, int value) { }
    public int func_174890_g() { return 0; }
    public void func_174888_l() { items.clear(); }
    public boolean func_145818_k_() { return false; }
    public ITextComponent func_145748_c_() { return new TextComponentString(func_70005_c_()); }
    /**
     * Saves only the items here, while Minecraft also stores TransferCooldown and Enabled.
     */
    @Override protected void func_70014_b(NBTTagCompound tag) { ItemStackHelper.func_191282_a(tag, items); }
    @Override protected void func_70037_a(NBTTagCompound tag) { items.clear(); ItemStackHelper.func_191283_b(tag, items); }
}
