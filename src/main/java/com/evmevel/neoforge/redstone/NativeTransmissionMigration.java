/*
 * Converts a saved tag holding legacy transmitter modules under ForgeData.VandorTransmitters into
 * native transmission settings, working only on copies of the input. read validates each module,
 * copies its channels onto empty Redstone rows and the main VandorTransmission entry, then removes
 * the legacy keys. The Result keeps both the untouched tag and the normalized tag plus an
 * unsupported flag, and install refuses to hand out the normalized tag while that flag is set.
 */
package com.evmevel.neoforge.redstone;

import com.evmevel.redstone.ChannelList;

import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Pure normalizer that moves legacy transmitter modules into native transmission settings. */
public final class NativeTransmissionMigration {
	/**
	 * Any other key on a module marks the migration unsupported.
	 */
	private static final Set<String> MODULE_FIELDS = Set.of("id", "Count", "Damage", "tag");

	private NativeTransmissionMigration() {}

	public static final class Result {
		private final CompoundTag original;
		private final CompoundTag normalized;
		private final boolean unsupported;

		private Result(CompoundTag original, CompoundTag normalized, boolean unsupported) {
			this.original = original;
			this.normalized = normalized;
			this.unsupported = unsupported;
		}

		public boolean installable() {
			return !unsupported;
		}

		public CompoundTag install() {
			if (unsupported) {
				throw new IllegalStateException("Unsupported installed screen module");
			}
			// Accessors return fresh copies, so callers cannot change the stored tags.
			return normalized.copy();
		}

		public CompoundTag unchanged() {
			return original.copy();
		}

		public CompoundTag referenceProjection() {
			return normalized.copy();
		}
	}

	public static Result read(CompoundTag source) {
		CompoundTag original = source.copy();
		CompoundTag envelope = source.getCompound("ForgeData"), result;
		// A VandorTransmitters entry that is not a compound cannot be read, so the tag comes back
		// unchanged and marked unsupported.
		if (envelope.contains("VandorTransmitters") && !envelope.contains("VandorTransmitters", Tag.TAG_COMPOUND)) {
			return new Result(original, original.copy(), true);
		}
		if (!envelope.contains("VandorTransmitters", Tag.TAG_COMPOUND)) return new Result(original, original.copy(), false);
		result = source.copy();
		CompoundTag forge = result.getCompound("ForgeData");
		CompoundTag modules = forge.getCompound("VandorTransmitters");
		CompoundTag settings = forge.getCompound("VandorTransmission");

		boolean installed = false, unsupported = false;
		ChannelList main = ChannelList.EMPTY;
		// Sorted slot names fix the order in which modules are handled.
		for (String slot : new TreeSet<>(modules.getAllKeys())) {
			Tag value = modules.get(slot);
			if (!(value instanceof CompoundTag item)) {
				unsupported = true;
				continue;
			}
			for (String key : item.getAllKeys()) if (!MODULE_FIELDS.contains(key)) unsupported = true;
			if (item.contains("tag") && !item.contains("tag", Tag.TAG_COMPOUND)) unsupported = true;
			for (String key : item.getCompound("tag").getAllKeys())
				if (!key.equals("RedstoneChannels")) unsupported = true;
			// Empty stacks are skipped only after validation, so a malformed empty stack still
			// flags unsupported.
			if (item.getByte("Count") <= 0) continue;
			int damage = Math.max(0, item.getShort("Damage"));
			if (!item.getString("id").equals("evmevel:redstone_transmitter") || damage >= 4) {
				unsupported = true;
				continue;
			}

			installed = true;
			ChannelList channels = channels(item.getCompound("tag"));
			if (slot.equals("main")) main = channels;
			// Cockpit modules are flagged yet still count as installed, because installed is set
			// before this check.
			if (slot.startsWith("cockpit_")) {
				unsupported = true;
				continue;
			}
			if (slot.startsWith("row_")) {
				// A slot named row_1_3 gives side 1 and row 3, which targets entry 3 of
				// RedstoneSecondary.Rows; other shapes and non-numeric parts are skipped without
				// flagging.
				String[] coordinates = slot.split("_");
				if (coordinates.length != 3) continue;
				try {
					int side = Integer.parseInt(coordinates[1]);
					int row = Integer.parseInt(coordinates[2]);
					if (side < 0 || side >= 2) continue;
					ListTag rows = result.getCompound(side == 0 ? "RedstonePrimary" : "RedstoneSecondary").getList("Rows", Tag.TAG_COMPOUND);
					// A missing section reads as an empty list, so nothing is written; a row that
					// already has channels keeps them.
					if (row >= 0 && row < rows.size() && channels(rows.getCompound(row)).isEmpty())
						rows.getCompound(row).putIntArray("RedstoneChannels", channels.toArray());
				} catch (NumberFormatException ignored) {}
			}
		}

		if (installed) {
			CompoundTag configured = settings.getCompound("main");
			// Range is always overwritten with 64, while an existing Channels array wins over the
			// main slot's channels.
			configured.putInt("Range", 64);
			if (!configured.contains("Channels", Tag.TAG_INT_ARRAY) && !main.isEmpty()) {
				configured.putIntArray("Channels", main.toArray());
			}
			// settings and configured may be fresh detached compounds when absent, so they are put
			// back explicitly.
			settings.put("main", configured);
			forge.put("VandorTransmission", settings);
		}
		forge.remove("VandorTransmitters");
		forge.remove("VandorSharedScreenTransmitter");
		result.remove("TransmitterSchema");
		if (forge.isEmpty()) result.remove("ForgeData");
		else result.put("ForgeData", forge);
		return new Result(original, result, unsupported);
	}

	/**
	 * Arrays that ChannelList.of rejects become an empty list instead of failing the migration.
	 */
	private static ChannelList channels(CompoundTag tag) {
		try {
			return ChannelList.of(tag.getIntArray("RedstoneChannels"));
		} catch (IllegalArgumentException malformed) {
			return ChannelList.EMPTY;
		}
	}
}
