/*
 * Resolves, once, the six stored face finishes for each of the four air-conditioner presets by
 * looking up named finishes in ModernFinishCatalog. stack builds a programmable block or slab item
 * whose block-entity data HousingSettings writes from those faces. preset reverses this by reading
 * the data back and comparing the face array, and both name and the model selector rely on that
 * result. creative adds the four built stacks to the mod's creative tab.
 */
package com.evmevel.neoforge.appliances;

import com.evmevel.appliance.ApplianceCatalog;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.persistence.HousingSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

/** Builds the ready-made air-conditioner preset stacks and recognizes them by their face palette. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeAirConditionerPresets {
	private static final int COUNT = 4;

	/**
	 * A nested holder class means FACES is resolved on first use of Materials rather than when the
	 * outer class loads, so the finish catalog is read only once something asks for a face. A
	 * missing finish then surfaces as a class initialization error.
	 */
	private static final class Materials {
		static final int[][] FACES = resolve();

		private static int[][] resolve() {
			int[][] result = new int[COUNT][6];
			for (int preset = 0; preset < COUNT; preset++) {
				for (int face = 0; face < 6; face++) {
					// Each finish id joins the preset id and the face name, in the form
					// "appliance_" + IDS[p] + "_" + FACES[f].
					String id = "appliance_" + ApplianceCatalog.IDS[preset] + "_" + ApplianceCatalog.FACES[face];
					int found = -1;
					for (int choice = 0; choice < ModernFinishCatalog.ENTRIES.size(); choice++) {
						if (ModernFinishCatalog.ENTRIES.get(choice).id().equals(id)) {
							// The value kept is storedChoice of the matching index, not the list
							// position itself.
							found = ModernFinishCatalog.storedChoice(choice);
							break;
						}
					}
					if (found < 0) {
						throw new IllegalStateException("Missing AC housing finish " + id);
					}
					result[preset][face] = found;
				}
			}
			return result;
		}
	}

	public static int face(int preset, int face) {
		// Indices must be a catalog preset and a face from 0 to 5; anything else is rejected
		// before the array is indexed.
		if (!ApplianceCatalog.preset(preset) || face < 0 || face >= 6) {
			throw new IllegalArgumentException("AC face");
		}
		return Materials.FACES[preset][face];
	}

	public static ItemStack stack(int preset) {
		if (!ApplianceCatalog.preset(preset)) {
			throw new IllegalArgumentException("AC preset");
		}
		ItemStack result = new ItemStack(ApplianceCatalog.slab(preset)
				? EvmeVelBootstrap.PROGRAMMABLE_SLAB_ITEM.get() : EvmeVelBootstrap.PROGRAMMABLE_ITEM.get());
		CompoundTag settings = new CompoundTag();
		// The block entity type's registry key is stored under "id" next to the housing settings
		// written below.
		settings.putString("id",
				BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(EvmeVelBootstrap.PROGRAMMABLE_ENTITY.get()).toString());
		// A clone of the row is passed, so the cached FACES array is never handed to the settings
		// writer itself.
		HousingSettings.write(new ModernHousingTags(settings), face(preset, 2), -1, 0, false, true,
				Materials.FACES[preset].clone());
		result.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(settings));
		return result;
	}

	public static List<ItemStack> stacks() {
		ArrayList<ItemStack> result = new ArrayList<>(COUNT);
		for (int preset = 0; preset < COUNT; preset++) {
			result.add(stack(preset));
		}
		// The returned list is unmodifiable.
		return List.copyOf(result);
	}

	/**
	 * Returns the preset index whose stored faces match this stack, or -1. The checks must agree
	 * with what stack writes, otherwise built presets would not be recognized.
	 */
	public static int preset(ItemStack stack) {
		boolean slab = stack.is(EvmeVelBootstrap.PROGRAMMABLE_SLAB_ITEM.get());
		if (!slab && !stack.is(EvmeVelBootstrap.PROGRAMMABLE_ITEM.get())) {
			return -1;
		}
		CustomData component = stack.get(DataComponents.BLOCK_ENTITY_DATA);
		if (component == null) {
			// If there is no block-entity data, plain custom data is read instead.
			component = stack.get(DataComponents.CUSTOM_DATA);
		}
		if (component == null) {
			return -1;
		}
		CompoundTag tag = component.getUnsafe();
		// Data nested under a "BlockEntityTag" compound is unwrapped first, so both layouts are
		// read the same way.
		if (tag.contains("BlockEntityTag", Tag.TAG_COMPOUND)) {
			tag = tag.getCompound("BlockEntityTag");
		}
		// getInt yields 0 for an absent key, so the contains check is what stops a missing layout
		// from passing as layout 0.
		if (!tag.getBoolean("FaceTexturesEnabled") || tag.getInt("MainTextureLayout") != 0
				|| !tag.contains("MainTextureLayout", Tag.TAG_INT) || tag.getBoolean("SlabTileSides")) {
			return -1;
		}
		int[] faces = tag.getIntArray("FaceTextures");
		// getIntArray gives an empty array for an absent key, which this length test rejects.
		if (faces.length != 6) {
			return -1;
		}
		for (int preset = 0; preset < COUNT; preset++) {
			// The item kind must match too, so a full block carrying a slab preset's faces is not
			// reported as that preset.
			if (ApplianceCatalog.slab(preset) == slab && Arrays.equals(faces, Materials.FACES[preset])) {
				return preset;
			}
		}
		return -1;
	}

	public static Component name(ItemStack stack) {
		int preset = preset(stack);
		// Returns null for anything that is not a preset, so callers must handle a null name.
		return preset < 0 ? null
				: Component.translatable("item.evmevel.preset." + ApplianceCatalog.IDS[preset]);
	}

	@SubscribeEvent
	public static void creative(BuildCreativeModeTabContentsEvent event) {
		if (event.getTabKey().location()
				.equals(ResourceLocation.fromNamespaceAndPath("evmevel", "evmevel"))) {
			for (ItemStack stack : stacks()) {
				event.accept(stack);
			}
		}
	}

	private NativeAirConditionerPresets() {
	}
}
