/*
 * Copies an armor piece's appearance by capturing it into a compound tag holding exactly one
 * source entry, then applying that tag to another armor stack. There are three kinds of source,
 * checked in priority order: a world-sampled sprite name, an inventory-sample choice, or a design
 * or material choice. Capture returns null for any source that no longer validates. Apply accepts
 * only a single source entry, revalidates it against the target piece's slot and writes it through
 * the item's own setters. synchronizeHeld then pushes a changed off-hand stack back to the client.
 */
package com.evmevel.neoforge.armor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** Copies one compact appearance selection from one native piece to another matching piece. */
public final class NativeArmorCopy {
	private static final String KEY = "armorAppearance";
	private static final String SAMPLE = "sample";
	private static final String INVENTORY = "inventoryChoice";
	private static final String CHOICE = "choice";

	public static boolean supports(ItemStack stack) {
		return !stack.isEmpty() && stack.getItem() instanceof NativeArmorItem;
	}

	public static CompoundTag capture(ItemStack stack) {
		if (!supports(stack)) return null;
		NativeArmorItem item = (NativeArmorItem) stack.getItem();
		CompoundTag sources = new CompoundTag();
		String sample = NativeArmorItem.worldSample(stack);
		int choice = NativeArmorItem.choice(stack);
		if (sample != null) {
			// A stored sprite that no longer resolves makes the whole capture fail rather than
			// falling back to the numeric choice.
			if (NativeArmorWorldSampling.sprite(sample) == null) return null;
			sources.putString(SAMPLE, sample);
		} else if (NativeArmorItem.hasInventorySample(stack)) {
			if (!NativeArmorInventorySources.valid(choice)) return null;
			sources.putInt(INVENTORY, choice);
		} else {
			// A plain choice can be copied if it names a design for this piece's slot or is a
			// listed material.
			if (NativeArmorCatalog.design(choice, item.getEquipmentSlot()) == null
					&& !NativeArmorItem.listedMaterial(choice)) return null;
			sources.putInt(CHOICE, choice);
		}
		CompoundTag data = new CompoundTag();
		data.put(KEY, sources);
		return data;
	}

	public static boolean apply(ItemStack stack, CompoundTag data) {
		if (!supports(stack) || data == null || !data.contains(KEY, Tag.TAG_COMPOUND)) return false;
		CompoundTag sources = data.getCompound(KEY);
		// Exactly one source key is accepted, so a tag carrying both a sample and a choice is
		// rejected rather than resolved by guessing.
		if (sources.size() != 1) return false;
		if (sources.contains(SAMPLE, Tag.TAG_STRING)) {
			String sample = sources.getString(SAMPLE);
			if (NativeArmorWorldSampling.sprite(sample) == null) return false;
			NativeArmorItem.applyWorldSample(stack, sample);
			return true;
		}
		if (sources.contains(INVENTORY, Tag.TAG_INT)) return applyInventory(
				stack, sources.getInt(INVENTORY));
		if (!sources.contains(CHOICE, Tag.TAG_INT)) return false;
		int choice = sources.getInt(CHOICE);
		NativeArmorItem item = (NativeArmorItem) stack.getItem();
		NativeArmorCatalog.Design design = NativeArmorCatalog.matchingSlot(
				choice, item.getEquipmentSlot());
		// The resolved design's own choice is stored, not the raw captured number.
		if (design != null) return NativeArmorItem.configure(stack, design.choice());
		if (NativeArmorItem.listedMaterial(choice)) return NativeArmorItem.configure(stack, choice);
		// A choice that is neither a design nor a listed material is tried last as an inventory
		// source.
		return applyInventory(stack, choice);
	}

	private static boolean applyInventory(ItemStack stack, int choice) {
		if (!NativeArmorInventorySources.valid(choice)) return false;
		NativeArmorItem.applyInventorySample(stack, choice);
		return true;
	}

	/** Sending the held stack guarantees that the client reloads refreshed component data. */
	public static void synchronizeHeld(ServerPlayer player, ItemStack stack) {
		// This is an identity comparison, so only the exact off-hand stack instance triggers a
		// resend; main-hand stacks are never sent from here.
		if (stack == player.getOffhandItem()) {
			NativeArmorItem.synchronizeHeld(player, InteractionHand.OFF_HAND, stack);
		}
	}

	private NativeArmorCopy() {
	}
}
