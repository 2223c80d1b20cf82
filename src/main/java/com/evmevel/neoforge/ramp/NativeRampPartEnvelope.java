/*
 * Checks ramp part NBT, and the matching state of a live part, against fixed whitelists. require
 * rejects any top-level key outside KEYS, any loader data block that is not an empty compound, any
 * component other than three display entries, and a keepPacked that is not the byte 0 or 1. live
 * applies the matching rule to a part in memory.
 */
package com.evmevel.neoforge.ramp;

import java.util.Set;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

final class NativeRampPartEnvelope {
	/**
	 * These are the only top-level keys a ramp part tag may have. Any other key refuses the whole
	 * tag.
	 */
	private static final Set<String> KEYS = Set.of(
			"NativeRampPartSchema",
			"Operation",
			"RootX",
			"RootY",
			"RootZ",
			"NativeRampPartData",
			"NativeRampPublicationRevision",
			"NativeRampObservationTick",
			"Inert",
			"id",
			"x",
			"y",
			"z",
			"keepPacked",
			"components",
			"NeoForgeData",
			"neoforge:attachments",
			"ForgeCaps",
			"ForgeData");

	/**
	 * Only display name and lore components may be carried.
	 */
	private static final Set<String> DISPLAY = Set.of(
			"minecraft:custom_name",
			"minecraft:item_name",
			"minecraft:lore");

	static void require(final CompoundTag tag) {
		for (final String key : tag.getAllKeys()) {
			if (!KEYS.contains(key)) {
				throw new IllegalArgumentException("Unknown generated Ramp envelope");
			}
		}
		// These loader data blocks may appear only as empty compounds.
		for (final String key : new String[] {"NeoForgeData", "neoforge:attachments", "ForgeCaps", "ForgeData"}) {
			if (tag.contains(key)
					&& (!tag.contains(key, Tag.TAG_COMPOUND) || !tag.getCompound(key).isEmpty())) {
				throw new IllegalArgumentException("Owned or opaque generated Ramp metadata");
			}
		}
		if (tag.contains("components")) {
			if (!tag.contains("components", Tag.TAG_COMPOUND)) {
				throw new IllegalArgumentException("Unknown Ramp component envelope");
			}
			for (final String key : tag.getCompound("components").getAllKeys()) {
				if (!DISPLAY.contains(key)) {
					throw new IllegalArgumentException("Owned or opaque generated Ramp components");
				}
			}
		}
		if (tag.contains("keepPacked")
				&& (!tag.contains("keepPacked", Tag.TAG_BYTE)
					|| tag.getByte("keepPacked") != 0 && tag.getByte("keepPacked") != 1)) {
			throw new IllegalArgumentException("Unknown Ramp engine envelope");
		}
	}

	/**
	 * A client-side part always counts as live. On a server, every component must be one of the
	 * three display types: with a custom name and lore, size 2 equals the display count 2, but any
	 * extra component makes the size 3 and fails. The part must also have no attachments and empty
	 * persistent data.
	 */
	static boolean live(final NativeRampPartEntity part) {
		if (part.getLevel() != null && part.getLevel().isClientSide) {
			return true;
		}
		final DataComponentMap values = part.components();
		final int display = (values.has(DataComponents.CUSTOM_NAME) ? 1 : 0)
			+ (values.has(DataComponents.ITEM_NAME) ? 1 : 0)
			+ (values.has(DataComponents.LORE) ? 1 : 0);
		return values.size() == display
				&& !part.hasAttachments()
				&& part.getPersistentData().isEmpty();
	}

	private NativeRampPartEnvelope() {
	}
}
