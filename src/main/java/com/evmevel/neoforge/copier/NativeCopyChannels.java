/*
 * Shifts the redstone channel numbers stored in a copied cell's block-entity NBT by one delta,
 * with every number passing through `ChannelRange.shift`. `increment` returns the source unchanged
 * for a zero delta, a tile-less cell or a non-`evmevel` block. Otherwise it edits the tag from
 * `source.tile()` through the recursive `tile` walk. It then shifts the banks tied to seat,
 * screen, observer or builder blocks and wraps the result in a new cell.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.copier.core.CopyChannelFields;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.builders.NativeBuilderCoreBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverCoreBlock;
import com.evmevel.neoforge.screen.NativeScreenBlock;
import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.seating.NativeCockpitTouch;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.redstone.ChannelRange;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Native raw-NBT channel shifter for copied cells, using the shared
 * channel field rules for every channel-bearing model.
 */
final class NativeCopyChannels {
	/**
	 * Each entry is shifted in turn and the array is written back under the same key.
	 */
	private static void shiftBank(CompoundTag raw, String key, int delta) {
		int[] channels = raw.getIntArray(key);
		for (int index = 0; index < channels.length; index++) {
			channels[index] = ChannelRange.shift(channels[index], delta);
		}
		raw.putIntArray(key, channels);
	}

	/**
	 * The shared field rules in `CopyChannelFields` see the raw tag through the
	 * `ModernHousingTags` wrapper.
	 */
	private static void fields(CompoundTag raw, int delta) {
		CopyChannelFields.shift(new ModernHousingTags(raw), delta);
	}

	private static void tile(CompoundTag raw, int delta, int depth) {
		// Depth counts nested tiles. The root is 0, so a chain nested more than 64 levels deep is
		// refused instead of recursing without bound.
		if (depth > 64) {
			throw new IllegalArgumentException("Nested channel data bound");
		}
		fields(raw, delta);
		// These named compounds are walked as whole tiles, including their own nested lists.
		for (String key : List.of("VehicleModeChannels0", "VehicleModeChannels1",
				"VehicleModeChannels2", "DoorKeyReader", "DoorRearKeyReader")) {
			if (raw.contains(key, Tag.TAG_COMPOUND)) {
				tile(raw.getCompound(key), delta, depth + 1);
			}
		}
		// Redstone rows only get the shared field rules, with no further recursion.
		for (String side : List.of("RedstonePrimary", "RedstoneSecondary")) {
			if (raw.contains(side, Tag.TAG_COMPOUND)) {
				for (Tag tag : raw.getCompound(side).getList("Rows", Tag.TAG_COMPOUND)) {
					fields((CompoundTag) tag, delta);
				}
			}
		}
		// `getList` returns an empty list when the key is missing or holds another type, so these
		// loops simply skip.
		for (Tag tag : raw.getList("CockpitControls", Tag.TAG_COMPOUND)) {
			CompoundTag control = (CompoundTag) tag;
			fields(control, delta);
			if (control.contains("LevelChannels", Tag.TAG_INT_ARRAY)) {
				shiftBank(control, "LevelChannels", delta);
			}
		}
		for (Tag tag : raw.getList("CockpitDisplays", Tag.TAG_COMPOUND)) {
			CompoundTag display = (CompoundTag) tag;
			if (display.contains("Gate", Tag.TAG_INT)) {
				display.putInt("Gate",
						ChannelRange.shift(display.getInt("Gate"), delta));
			}
		}
		for (String key : List.of("Sources", "Cells", "Origins", "RampSourceTiles")) {
			for (Tag tag : raw.getList(key, Tag.TAG_COMPOUND)) {
				CompoundTag entry = (CompoundTag) tag;
				// Only nested tiles whose id is in the evmevel namespace are shifted.
				if (entry.contains("Tile", Tag.TAG_COMPOUND)
						&& entry.getCompound("Tile").getString("id").startsWith("evmevel:")) {
					tile(entry.getCompound("Tile"), delta, depth + 1);
				}
			}
		}
	}

	/**
	 * Shifts the channels stored in a copied cell's tile by one exact
	 * delta. Cells without a tile or from other namespaces are returned
	 * unchanged.
	 */
	static NativeRawCell increment(NativeRawCell source, int delta) {
		// The delta is validated before anything else, and a zero delta returns the very same
		// source object.
		ChannelRange.requireIncrement(delta);
		if (delta == 0 || !source.hasTile()
				|| !BuiltInRegistries.BLOCK.getKey(source.state.getBlock()).getNamespace().equals(
				"evmevel")) return source;
		CompoundTag raw = source.tile();
		tile(raw, delta, 0);
		// Pilot seats shift their touch channels, passing along whether the seat is also a
		// cockpit.
		if (NativeCarriedSeat.pilot(source.state)) {
			NativeCockpitTouch.shiftCopiedChannels(raw, NativeCarriedSeat.cockpit(source.state), delta);
		}
		if (NativeCarriedSeat.cockpit(source.state) && raw.contains("CockpitDefaultChannels", Tag.TAG_INT_ARRAY)) {
			shiftBank(raw, "CockpitDefaultChannels", delta);
		}
		if (NativeCarriedSeat.cockpit(source.state) || source.state.getBlock() instanceof NativeScreenBlock) {
			// `getCompound` yields an empty tag at any missing level, so the `contains` check
			// skips cells without this bank.
			CompoundTag bank = raw.getCompound("ForgeData").getCompound("VandorTransmission").getCompound("main");
			if (bank.contains("Channels", Tag.TAG_INT_ARRAY)) shiftBank(bank, "Channels", delta);
		}
		if (source.state.getBlock() instanceof NativeObserverCoreBlock) {
			shiftBank(raw, "TransmittedChannels", delta);
		}
		if (source.state.getBlock() instanceof NativeBuilderCoreBlock) {
			shiftBank(raw, "Channels", delta);
		}
		// The new cell keeps the source position and state and carries the edited tag.
		return new NativeRawCell(source.pos, source.state, raw, 2_097_152);
	}

	private NativeCopyChannels() {}
}
