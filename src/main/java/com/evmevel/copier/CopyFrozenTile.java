/*
 * Tile entity that holds a fixed NBT snapshot and presents itself as an empty, unusable inventory.
 * Every write, including the update tag, returns a fresh copy of the snapshot, so saving persists
 * exactly the captured data. Item-handler capability queries on any side receive a zero-slot
 * handler, and every inventory read returns an empty stack while every write is ignored.
 */
package com.evmevel.copier;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

final class CopyFrozenTile extends TileEntity implements IInventory {
    /**
     * Never modified after construction. Every accessor hands out a copy, so callers cannot alter
     * it.
     */
    private final NBTTagCompound saved;
    private static final IItemHandler EMPTY = new ItemStackHandler(0);

    /**
     * Copies the incoming tag, then loads the base tile fields, such as position, from it.
     */
    CopyFrozenTile(NBTTagCompound saved) {
        this.saved = saved.func_74737_b();
        super.func_145839_a(saved);
    }

    NBTTagCompound saved() { return saved.func_74737_b(); }

    /**
     * The supplied tag is ignored, and the snapshot copy is returned instead.
     */
    @Override public NBTTagCompound func_189515_b(NBTTagCompound ignored) { return saved.func_74737_b(); }

    @Override public NBTTagCompound func_189517_E_() { return saved.func_74737_b(); }

    /**
     * Claims the item capability on every side, but it is backed by the zero-slot EMPTY handler.
     */
    @Override public boolean hasCapability(Capability<?> cap, EnumFacing side) { return cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY; }

    @Override public <T> T getCapability(Capability<T> cap, EnumFacing side) {
        return cap == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY ? CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(EMPTY) : null;
    }

    /**
     * Zero slots. Together with the methods below, it reports itself empty, returns empty stacks,
     * ignores writes, accepts no items and refuses player use.
     */
    @Override public int func_70302_i_() { return 0; }

    @Override public boolean func_191420_l() { return true; }

    @Override public ItemStack func_70301_a(int slot) { return ItemStack.field_190927_a; }

    @Override public ItemStack func_70298_a(int slot, int amount) { return ItemStack.field_190927_a; }

    @Override public ItemStack func_70304_b(int slot) { return ItemStack.field_190927_a; }

    @Override public void func_70299_a(int slot, ItemStack stack) {}

    @Override public int func_70297_j_() { return 0; }

    @Override public boolean func_70300_a(EntityPlayer player) { return false; }

    @Override public void func_174889_b(EntityPlayer player) {}

    @Override public void func_174886_c(EntityPlayer player) {}

    @Override public boolean func_94041_b(int slot, ItemStack stack) { return false; }

    @Override public int func_174887_a_(int id) { return 0; }

    @Override public void func_174885_b(int id, int value) {}

    @Override public int func_174890_g() { return 0; }

    @Override public void func_174888_l() {}

    @Override public String func_70005_c_() { return "Copy checkpoint"; }

    @Override public boolean func_145818_k_() { return false; }

    @Override public ITextComponent func_145748_c_() { return new TextComponentString(func_70005_c_()); }
}
