/*
 * Maps an item taken from the inventory to an armor material choice, returning -1 when nothing
 * usable matches. Door items are read from their stored door settings. A non-negative face texture
 * in those settings takes precedence; otherwise the door's design and detail are looked up in a
 * table built from visible catalog entries that carry door artwork. Any other item goes through
 * the material registry's sample lookup. valid decides which choices are accepted, and the copy
 * and item code use it as well.
 */
package com.evmevel.neoforge.armor;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.NativeMaterialRegistry;
import com.evmevel.neoforge.door.NativeDoorItem;
import com.evmevel.neoforge.door.NativeDoorSettings;
import com.evmevel.neoforge.door.NativeLargeDoorItem;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.tiles.MaterialChoicePolicy;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;

/** Converts shared inventory textures to armor's small fixed catalog when a match exists. */
final class NativeArmorInventorySources {
	private static final Map<ModernFinishCatalog.DoorArtwork, Integer> DOORS = doors();

	static int choice(ItemStack source) {
		if (source.isEmpty()) return -1;
		if (source.getItem() instanceof NativeDoorItem || source.getItem() instanceof NativeLargeDoorItem) {
			return doorChoice(source);
		}
		int choice = NativeMaterialRegistry.sampleItem(source);
		return valid(choice) ? choice : -1;
	}

	private static int doorChoice(ItemStack source) {
		CompoundTag data = source.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				.getUnsafe();
		// A SpaceDoorSettings key of the wrong type rejects the item, while an absent key yields
		// an empty compound, which is treated below as a fresh door.
		if (data.contains("SpaceDoorSettings") && !data.contains(
				"SpaceDoorSettings", Tag.TAG_COMPOUND)) return -1;
		CompoundTag tag = data.getCompound("SpaceDoorSettings");
		if (tag.contains("DoorFaceTexture")) {
			// A face texture of the wrong type rejects the item, and a negative one falls through
			// to the artwork lookup.
			if (!tag.contains("DoorFaceTexture", Tag.TAG_INT)) return -1;
			int face = tag.getInt("DoorFaceTexture");
			if (face >= 0) return valid(face) ? face : -1;
		}
		boolean large = source.getItem() instanceof NativeLargeDoorItem;
		// Empty settings stand for a door with default settings, so its artwork comes from a fresh
		// door of the matching size.
		SpaceDoorData design = tag.isEmpty()
				? NativeDoorSettings.fresh(large, false).door()
				: SpaceDoorData.read(new ModernHousingTags(tag));
		return doorArtwork(design);
	}

	static int doorArtwork(SpaceDoorData design) {
		return DOORS.getOrDefault(new ModernFinishCatalog.DoorArtwork(
				design.design, design.detail), -1);
	}

	static boolean valid(int choice) {
		// Catalog indices are valid only while visible. Any other value must be a custom choice
		// that maps to a registered block state that is neither air nor liquid.
		if (choice >= 0 && choice < ModernFinishCatalog.ENTRIES.size()) {
			return ModernFinishCatalog.option(choice).visible();
		}
		if (!MaterialChoicePolicy.isCustom(choice)) return false;
		BlockState block = NativeMaterialRegistry.snapshot().states().get(choice);
		return block != null && !block.isAir() && !block.liquid();
	}

	private static Map<ModernFinishCatalog.DoorArtwork, Integer> doors() {
		HashMap<ModernFinishCatalog.DoorArtwork, Integer> choices = new HashMap<>();
		for (int choice = 0; choice < ModernFinishCatalog.ENTRIES.size(); choice++) {
			ModernFinishCatalog.Entry entry = ModernFinishCatalog.option(choice);
			// putIfAbsent keeps the lowest index for each artwork; for example, if entries 3 and 7
			// share door artwork, that artwork maps to 3.
			if (entry.visible() && entry.door() != null) choices.putIfAbsent(entry.door(), choice);
		}
		return Map.copyOf(choices);
	}

	private NativeArmorInventorySources() {
	}
}
