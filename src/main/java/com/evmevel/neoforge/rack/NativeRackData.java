/*
 * Converts rack module items and rack block NBT to validated values and back. Per-module autopilot
 * state lives in a RackAutopilot compound inside the item's custom data, while the rack's
 * appearance and transmission live in plain compounds. Saved module items are rebuilt by readItem
 * and written by writeItem. Readers throw IllegalArgumentException on any field of the wrong tag
 * type or out of bounds, and absent fields take defaults. state(ItemStack) returns a copy, so each
 * mutator reads the state, edits it and must write it back through state(module, tag) for the
 * change to reach the stack.
 */
package com.evmevel.neoforge.rack;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.rack.AutopilotModuleSettings;
import com.evmevel.rack.ModuleRackPolicy;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class NativeRackData {
	/**
	 * Custom-data key under which readItem keeps a full copy of the count-style tag it converted.
	 */
	public static final String LEGACY_ITEM = "RackLegacyItem";
	/**
	 * Redstone transmission settings of a rack; present is false when no main entry is stored.
	 */
	public record Transmission(
		ChannelList channels,
		int range,
		boolean local,
		boolean present
	) {
		public Transmission {
			// A non-present value must equal the defaults: no channels, range 16 and local true.
			// For example, (EMPTY, 16, false, false) is rejected because local is false. Every
			// value's range must also pass TransmissionSettings.validRange.
			if (channels == null || !TransmissionSettings.validRange(range)
				|| !present && (!channels.isEmpty() || range != 16 || !local)) {
				throw new IllegalArgumentException("Rack transmission");
			}
		}

		public static Transmission fresh() {
			return new Transmission(ChannelList.EMPTY, 16, true, false);
		}
	}

	private NativeRackData() {}

	/**
	 * Returns 0 for an empty stack, otherwise the kind ModuleRackPolicy gives the item's registry
	 * id; callers treat 0 as not a rack module.
	 */
	public static int kind(ItemStack stack) {
		return stack.isEmpty() ? 0 : ModuleRackPolicy.flightKind(
			BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
		);
	}

	/**
	 * Returns a copy of the custom data, or an empty tag when the component is absent, so edits
	 * reach the stack only when written back through the private overload.
	 */
	public static CompoundTag data(ItemStack module) {
		return module.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
	}

	private static void data(ItemStack module, CompoundTag tag) {
		module.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
	}

	/**
	 * When RackAutopilot is missing, getCompound yields a new empty compound, so the result is an
	 * empty tag rather than null.
	 */
	public static CompoundTag state(ItemStack module) {
		return data(module).getCompound("RackAutopilot").copy();
	}

	/**
	 * Replaces only the RackAutopilot entry and keeps the other custom data keys, such as
	 * LEGACY_ITEM.
	 */
	public static void state(ItemStack module, CompoundTag state) {
		CompoundTag tag = data(module);
		tag.put("RackAutopilot", state.copy());
		data(module, tag);
	}

	public static AutopilotModuleSettings settings(ItemStack module) {
		return settings(state(module));
	}

	/**
	 * Checks each key's tag type before reading, because the getters return 0 or empty on a
	 * mismatch and would silently substitute values. Absent keys give no channels, trigger 1,
	 * marker minecraft:concrete and metadata 0, since getInt returns 0 for a missing key.
	 */
	public static AutopilotModuleSettings settings(CompoundTag tag) {
		for (String key : List.of("AutopilotTrigger", "RouteMarkerMeta")) {
			if (tag.contains(key) && !tag.contains(key, Tag.TAG_INT)) {
				throw new IllegalArgumentException("Module setting type");
			}
		}
		if ((tag.contains("RedstoneChannels") && !tag.contains("RedstoneChannels", Tag.TAG_INT_ARRAY))
			|| (tag.contains("RouteMarker") && !tag.contains("RouteMarker", Tag.TAG_STRING))) {
			throw new IllegalArgumentException("Module setting type");
		}
		return new AutopilotModuleSettings(
			tag.contains("RedstoneChannels") ? ChannelList.of(tag.getIntArray("RedstoneChannels")) : ChannelList.EMPTY,
			tag.contains("AutopilotTrigger") ? tag.getInt("AutopilotTrigger") : 1,
			tag.contains("RouteMarker") ? tag.getString("RouteMarker") : "minecraft:concrete",
			tag.getInt("RouteMarkerMeta")
		);
	}

	/**
	 * Builds the appearance tag from raw rack data, checking types before bounds; the output
	 * always holds RackPublic, mask and housing.
	 */
	public static CompoundTag appearance(CompoundTag raw) {
		if ((raw.contains("ModuleMask") && !raw.contains("ModuleMask", Tag.TAG_INT))
			|| (raw.contains("ModuleKinds") && !raw.contains("ModuleKinds", Tag.TAG_INT))
			|| (raw.contains("RackHousing") && !raw.contains("RackHousing", Tag.TAG_INT))) {
			throw new IllegalArgumentException("Rack appearance field type");
		}
		int mask = raw.getInt("ModuleMask");
		// Missing kinds are derived from the mask with blankKinds, and kinds are written back only
		// when they differ from that derivation, so the output stays minimal.
		int kinds = raw.contains("ModuleKinds") ? raw.getInt("ModuleKinds") : ModuleRackPolicy.blankKinds(mask);
		int housing = raw.contains("RackHousing") ? raw.getInt("RackHousing") : -1;
		// The mask uses only the low four bits, one per slot; 0x13 fails because bit 4 is set. The
		// kinds must occupy exactly the masked slots, and housing is -1 for none or a valid
		// ModernFinishCatalog choice.
		if ((mask & ~0xF) != 0 || !ModuleRackPolicy.validFlightKinds(kinds)
			|| (ModuleRackPolicy.flightOccupied(kinds) != mask) || housing < -1
			|| (housing >= 0 && !ModernFinishCatalog.validChoice(housing))) {
			throw new IllegalArgumentException("Rack appearance bounds");
		}
		CompoundTag result = new CompoundTag();
		result.putBoolean("RackPublic", true);
		result.putInt("ModuleMask", mask);
		if (kinds != ModuleRackPolicy.blankKinds(mask)) {
			result.putInt("ModuleKinds", kinds);
		}
		result.putInt("RackHousing", housing);
		// Copies the display charge of each battery slot (kind 3), which must lie in 0 to 10000; a
		// battery slot with no stored charge is written as 0.
		for (int slot = 0; slot < 4; ++slot) {
			if (ModuleRackPolicy.flightSlotKind(kinds, slot) == 3) {
				String key = "BatteryCharge" + slot;
				if (raw.contains(key) && (!raw.contains(key, Tag.TAG_INT)
					|| raw.getInt(key) < 0 || raw.getInt(key) > 10000)) {
					throw new IllegalArgumentException("Battery display charge");
				}
				result.putInt(key, raw.getInt(key));
			}
		}
		return result;
	}

	/**
	 * Returns EMPTY when the marker can't become a block item. Metadata 0 on a registered block id
	 * gives that block directly. Otherwise the id must be in sourceVanillaItems and is converted
	 * with its metadata as Damage, and the result is kept only if it is a BlockItem.
	 */
	public static ItemStack marker(AutopilotModuleSettings settings, HolderLookup.Provider registries) {
		ResourceLocation id = ResourceLocation.tryParse(settings.marker);
		if (id == null) {
			return ItemStack.EMPTY;
		}
		if (settings.markerMetadata == 0 && BuiltInRegistries.BLOCK.containsKey(id)) {
			return new ItemStack(BuiltInRegistries.BLOCK.get(id));
		}
		if (!NativeInventoryItems.sourceVanillaItems().contains(settings.marker)) {
			return ItemStack.EMPTY;
		}
		CompoundTag legacy = new CompoundTag();
		legacy.putString("id", settings.marker);
		legacy.putByte("Count", (byte)1);
		legacy.putShort("Damage", (short)settings.markerMetadata);
		try {
			ItemStack result = NativeInventoryItems.legacy(legacy, registries);
			return result.getItem() instanceof BlockItem ? result : ItemStack.EMPTY;
		} catch (RuntimeException unsupported) {
			return ItemStack.EMPTY;
		}
	}

	/**
	 * Writes all four setting keys, so merging it in configure overwrites every setting while
	 * leaving the runtime keys in place.
	 */
	public static CompoundTag publicSettings(AutopilotModuleSettings settings) {
		CompoundTag tag = new CompoundTag();
		tag.putIntArray("RedstoneChannels", settings.channels.toArray());
		tag.putInt("AutopilotTrigger", settings.activation);
		tag.putString("RouteMarker", settings.marker);
		tag.putInt("RouteMarkerMeta", settings.markerMetadata);
		return tag;
	}

	/**
	 * Applying settings always disables the autopilot and sets status Off; other state keys, such
	 * as AutopilotHigh, are kept.
	 */
	public static void configure(ItemStack module, AutopilotModuleSettings settings) {
		CompoundTag state = state(module);
		state.merge(publicSettings(settings));
		state.putBoolean("AutopilotEnabled", false);
		state.putString("AutopilotStatus", "Off");
		state(module, state);
	}

	/**
	 * Resets runtime state for a newly placed module: disabled, input low, status Off, departure
	 * time 0, and the departure seat, owner and waypoint entries removed.
	 */
	public static void placed(ItemStack module) {
		CompoundTag state = state(module);
		state.putBoolean("AutopilotEnabled", false);
		state.putBoolean("AutopilotHigh", false);
		state.putString("AutopilotStatus", "Off");
		state.putLong("AutopilotDepartureAt", 0L);
		for (String key : List.of("AutopilotDepartureSeat", "AutopilotDepartureOwnerMost",
			"AutopilotDepartureOwnerLeast", "AutopilotDepartureWaypoint")) {
			state.remove(key);
		}
		state(module, state);
	}

	/**
	 * Stores a new redstone level and returns whether it changed; an unchanged level returns false
	 * and writes nothing. Only a change from unpowered to powered, as judged by
	 * AutopilotModuleSettings.powered for the trigger mode, enables the autopilot. Other changes
	 * store only the level.
	 */
	public static boolean signal(ItemStack module, boolean high) {
		CompoundTag tag = state(module);
		// Parsing the settings first makes malformed stored settings throw before anything is
		// written.
		AutopilotModuleSettings settings = settings(tag);
		boolean previous = tag.getBoolean("AutopilotHigh");
		if (previous == high) {
			return false;
		}
		boolean before = AutopilotModuleSettings.powered(settings.activation, previous);
		boolean after = AutopilotModuleSettings.powered(settings.activation, high);
		tag.putBoolean("AutopilotHigh", high);
		if (!before && after) {
			tag.putBoolean("AutopilotEnabled", true);
			tag.putString("AutopilotStatus", "Start a route aboard an assembled Taxi craft");
		}
		state(module, tag);
		return true;
	}

	/**
	 * Reads ForgeData.VandorTransmission.main. A missing main gives fresh(), while a wrong tag
	 * type at any level or a Local byte other than 0 or 1 throws. A value read here is always
	 * present, and the constructor still checks the range.
	 */
	public static Transmission transmission(CompoundTag root) {
		if (root.contains("ForgeData") && !root.contains("ForgeData", Tag.TAG_COMPOUND)) {
			throw new IllegalArgumentException("Rack metadata");
		}
		CompoundTag forge = root.getCompound("ForgeData");
		if (forge.contains("VandorTransmission") && !forge.contains("VandorTransmission", Tag.TAG_COMPOUND)) {
			throw new IllegalArgumentException("Rack transmission type");
		}
		CompoundTag settings = forge.getCompound("VandorTransmission");
		if (!settings.contains("main")) {
			return Transmission.fresh();
		}
		if (!settings.contains("main", Tag.TAG_COMPOUND)) {
			throw new IllegalArgumentException("Rack transmission");
		}
		CompoundTag main = settings.getCompound("main");
		if (!main.contains("Channels", Tag.TAG_INT_ARRAY)
			|| !main.contains("Range", Tag.TAG_INT)
			|| !main.contains("Local", Tag.TAG_BYTE)
			|| main.getByte("Local") < 0 || main.getByte("Local") > 1) {
			throw new IllegalArgumentException("Rack transmission types");
		}
		return new Transmission(
			ChannelList.of(main.getIntArray("Channels")),
			main.getInt("Range"),
			main.getBoolean("Local"),
			true
		);
	}

	/**
	 * For a non-present value, main is removed and any container left empty is pruned, so a rack
	 * with no other forge data ends with no ForgeData key; sibling entries are kept.
	 */
	public static void transmission(CompoundTag root, Transmission value) {
		CompoundTag forge = root.getCompound("ForgeData");
		CompoundTag all = forge.getCompound("VandorTransmission");
		CompoundTag main = new CompoundTag();
		if (!value.present) {
			all.remove("main");
			if (all.isEmpty()) {
				forge.remove("VandorTransmission");
			} else {
				forge.put("VandorTransmission", all);
			}
			if (forge.isEmpty()) {
				root.remove("ForgeData");
			} else {
				root.put("ForgeData", forge);
			}
			return;
		}
		main.putIntArray("Channels", value.channels.toArray());
		main.putInt("Range", value.range);
		main.putBoolean("Local", value.local);
		// getCompound returns a detached new compound when a key is missing, so both levels are
		// put back explicitly.
		all.put("main", main);
		forge.put("VandorTransmission", all);
		root.put("ForgeData", forge);
	}

	/**
	 * Rebuilds a saved module from a copy of its tag with Slot removed. A tag with Count needs a
	 * rack module id, count 1, damage 0 and no non-empty ForgeCaps; the new stack keeps the inner
	 * tag, plus the raw copy under LEGACY_ITEM and any display Name string. Other tags go through
	 * NativeInventoryItems.modern. Either way, the result must be one rack module with no
	 * contained ownership, or the method throws.
	 */
	public static ItemStack readItem(CompoundTag original, HolderLookup.Provider registries) {
		CompoundTag raw = original.copy();
		raw.remove("Slot");
		ItemStack result;
		if (raw.contains("Count")) {
			if (raw.contains("ForgeCaps") && (!raw.contains("ForgeCaps", Tag.TAG_COMPOUND) || !raw.getCompound("ForgeCaps").isEmpty())) {
				throw new IllegalArgumentException("Unsupported Source module capabilities");
			}
			String id = raw.getString("id");
			if (ModuleRackPolicy.flightKind(id) == 0
				|| raw.getByte("Count") != 1 || raw.getShort("Damage") != 0) {
				throw new IllegalArgumentException("Unsupported Source Rack item");
			}
			ResourceLocation key = ResourceLocation.tryParse(id);
			if (key == null || !BuiltInRegistries.ITEM.containsKey(key)) {
				throw new IllegalArgumentException("Missing Rack module");
			}
			result = new ItemStack(BuiltInRegistries.ITEM.get(key));
			CompoundTag custom = raw.getCompound("tag").copy();
			custom.put(LEGACY_ITEM, raw.copy());
			result.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
			CompoundTag display = raw.getCompound("tag").getCompound("display");
			if (display.contains("Name", Tag.TAG_STRING)) {
				result.set(DataComponents.CUSTOM_NAME, Component.literal(display.getString("Name")));
			}
		} else {
			result = NativeInventoryItems.modern(raw, registries);
		}
		if (kind(result) == 0 || result.getCount() != 1 || NativeInventoryItems.containedOwnership(result)) {
			throw new IllegalArgumentException("Unsupported Rack module ownership");
		}
		// Called only to validate: settings throws on a wrongly typed stored setting.
		if (kind(result) == 2) {
			settings(result);
		}
		if (kind(result) == 3 && !NativeBatteryModule.valid(result)) {
			throw new IllegalArgumentException("Invalid saved Battery charge");
		}
		return result;
	}

	/**
	 * Adds the Slot byte that readItem strips on the way back in.
	 */
	public static CompoundTag writeItem(ItemStack stack, int slot, HolderLookup.Provider registries) {
		CompoundTag result = NativeInventoryItems.write(stack, registries);
		result.putByte("Slot", (byte)slot);
		return result;
	}
}
