/*
 * Provides 27 item slots with a limit of 64 on top of the animated screen selector tile. They are
 * exposed both as an IInventory and, through an InvWrapper over this inventory, as the Forge
 * item-handler capability on every side. Contents are saved in the full NBT but removed from the
 * update tag. A load without a housing texture key gets the storage default before the base class
 * reads the tag.
 */
package com.evmevel.tiles;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.ItemStackHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.NonNullList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

/**
 * A 27-slot storage block built on the animated screen selector, using its own default
 * housing texture.
 */
public class TileEntityProgrammableStorage extends TileEntityAnimatedScreenSelector implements IInventory {

	/**
	 * Fixed at 27 slots; an empty slot holds the empty stack, never null.
	 */
	private final NonNullList<ItemStack> items = NonNullList.func_191197_a(
			27, ItemStack.field_190927_a);
	/**
	 * Wraps this inventory, so capability users reach the same slots through its methods.
	 */
	private final InvWrapper itemHandler = new InvWrapper(this);

	public TileEntityProgrammableStorage() {
		setHousingTexture(ScreenHousingTextures.DEFAULT_STORAGE);
	}

	@Override
	protected void finishLoading() {}

	@Override
	public boolean shouldRenderInPass(int pass) {
		// Storage is not drawn in any tile-entity render pass.
		return false;
	}

	@Override
	public boolean func_70300_a(EntityPlayer player) {
		return super.isUsableByPlayer(player);
	}

	@Override
	public int func_70302_i_() {
		return items.size();
	}

	@Override
	public boolean func_191420_l() {
		for (ItemStack stack : items) if (!stack.func_190926_b()) return false;
		return true;
	}

	@Override
	public ItemStack func_70301_a(int index) {
		return items.get(index);
	}

	@Override
	public ItemStack func_70298_a(int index, int count) {
		// Splits up to count items off the slot, and only a non-empty result marks the tile dirty.
		ItemStack split = ItemStackHelper.func_188382_a(items, index, count);
		if (!split.func_190926_b()) func_70296_d();
		return split;
	}

	@Override
	public ItemStack func_70304_b(int index) {
		ItemStack stack = ItemStackHelper.func_188383_a(items, index);
		if (!stack.func_190926_b()) func_70296_d();
		return stack;
	}

	@Override
	public void func_70299_a(int index, ItemStack stack) {
		items.set(index, stack);
		// The stack is stored first, then trimmed in place to the smaller of 64 and its own
		// maximum, so a stack of 80 with a maximum of 16 becomes 16; the tile is marked dirty even
		// for an empty stack.
		if (!stack.func_190926_b()
				&& stack.func_190916_E() > Math.min(func_70297_j_(), stack.func_77976_d()))
			stack.func_190920_e(Math.min(func_70297_j_(), stack.func_77976_d()));
		func_70296_d();
	}

	@Override
	public int func_70297_j_() {
		return 64;
	}

	@Override
	public boolean func_94041_b(int index, ItemStack stack) {
		// Any item is accepted in any slot.
		return true;
	}

	@Override
	public void func_174889_b(EntityPlayer player) {}

	@Override
	public void func_174886_c(EntityPlayer player) {}

	@Override
	public int func_174887_a_(int id) {
		return 0;
	}

	@Override
	public void func_174885_b(int id, int value) {}

	@Override
	public int func_174890_g() {
		return 0;
	}

	@Override
	public void func_174888_l() {
		// NonNullList.clear() refills every slot with the empty stack rather than shrinking the
		// list, so the size stays 27.
		items.clear();
		func_70296_d();
	}

	@Override
	public String func_70005_c_() {
		return "tile.evmevel.programmable_storage.name";
	}

	@Override
	public boolean func_145818_k_() {
		return false;
	}

	@Override
	public ITextComponent func_145748_c_() {
		return new TextComponentTranslation(func_70005_c_());
	}

	@Override
	public NBTTagCompound func_189515_b(NBTTagCompound tag) {
		super.func_189515_b(tag);
		ItemStackHelper.func_191282_a(tag, items);
		return tag;
	}

	@Override
	public void func_145839_a(NBTTagCompound tag) {
		// Saves without a housing texture get the storage default.
		if (!tag.func_150297_b("housingTexture", 3))
			tag.func_74768_a("housingTexture", ScreenHousingTextures.DEFAULT_STORAGE);
		super.func_145839_a(tag);
		// Items are replaced only when an Items list is present; otherwise the current contents
		// stay.
		if (tag.func_150297_b("Items", 9)) {
			items.clear();
			ItemStackHelper.func_191283_b(tag, items);
		}
	}

	@Override
	public NBTTagCompound func_189517_E_() {
		// Item contents are left out of the update tag.
		NBTTagCompound tag = super.func_189517_E_();
		// Removing the key keeps slot contents out of client updates, while the full save still
		// includes them.
		tag.func_82580_o("Items");
		return tag;
	}

	@Override
	public boolean hasCapability(Capability<?> capability, EnumFacing facing) {
		// The item handler is offered for every facing, including null.
		return capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY
				|| super.hasCapability(capability, facing);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getCapability(Capability<T> capability, EnumFacing facing) {
		return capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY
				? (T) CapabilityItemHandler.ITEM_HANDLER_CAPABILITY.cast(itemHandler)
				: super.getCapability(capability, facing);
	}
}
