/*
 * Converts credential reader settings between a block's stored NBT fields, a Settings record and a
 * flat clipboard tag. read builds Settings from stored fields, and capture writes Settings in
 * clipboard form. prepare merges a clipboard tag over current Settings and returns a Plan that is
 * flagged applicable when any recognised key was present. Every Settings passes through the
 * validating constructor, so an invalid range or mount raises IllegalArgumentException.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.persistence.RedstoneData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeCopifierReaderEdit {
	public record Settings(
		ControlMountSettings mount,
		int rotation,
		ChannelList channels,
		ChannelList outputs,
		int range,
		boolean local,
		boolean active
	) {
		public Settings {
			if (
				mount == null
					|| !ControlMountSettings.valid(mount.height, mount.tilt, mount.direction)
					|| channels == null
					|| outputs == null
					|| !TransmissionSettings.validRange(range)
			) throw new IllegalArgumentException("Invalid reader clipboard settings");
			// Rotation is normalised, not rejected: -1 becomes 3 and 5 becomes 1.
			rotation = Math.floorMod(rotation, 4);
		}
	}

	public record Plan(boolean applicable, Settings settings) {
		public CompoundTag capture() {
			return NativeCopifierReaderEdit.capture(settings);
		}
	}

	public static Settings read(CompoundTag fields, boolean active) {
		ModernHousingTags tags = new ModernHousingTags(fields);
		RedstoneData.Source source = RedstoneData.Source.read(tags);
		// The single stored channel is used unless a RedstoneChannels array is present and
		// ChannelList.of accepts it. A rejected array keeps the single channel.
		ChannelList channels = ChannelList.of(source.channel);
		if (fields.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)) {
			try {
				channels = ChannelList.of(fields.getIntArray("RedstoneChannels"));
			} catch (IllegalArgumentException ignored) {
			}
		}
		// Missing compounds read as empty tags, so the contains checks below fail and
		// TransmissionSettings gets only its fallbacks. For outputs, the fallback is the channel
		// bank just read.
		CompoundTag t = fields.getCompound("ForgeData").getCompound("VandorTransmission").getCompound("main");
		return new Settings(
			ControlMountSettings.read(tags, 0, 0, 0),
			source.mountRotation,
			channels,
			TransmissionSettings.readChannels(t.contains("Channels", Tag.TAG_INT_ARRAY), t.getIntArray("Channels"), channels),
			TransmissionSettings.readRange(t.contains("Range", Tag.TAG_INT), t.getInt("Range"), true),
			TransmissionSettings.readLocal(t.contains("Local", Tag.TAG_BYTE), t.getBoolean("Local"), true),
			active
		);
	}

	public static CompoundTag capture(NativeCredentialReaderEntity owner) {
		return capture(owner.copiedSettings());
	}

	public static CompoundTag capture(Settings current) {
		CompoundTag out = new CompoundTag();
		ChannelList bank = current.channels;
		// The single-versus-array choice here follows the length of the channel bank.
		if (bank.size() <= 1) out.putInt("redstone_channel", bank.first());
		else out.putIntArray("redstone_channel", bank.toArray());
		CompoundTag t = new CompoundTag();
		t.putIntArray("Channels", current.outputs.toArray());
		t.putInt("Range", current.range);
		t.putBoolean("Local", current.local);
		out.put("Transmission", t);
		out.putBoolean("active", current.active);
		out.putInt("switch_rotation", current.rotation);
		CompoundTag signal = new CompoundTag();
		// signal_settings repeats the bank and its first channel next to the mount values. prepare
		// reads only the mount back out of it.
		signal.putIntArray("RedstoneChannels", bank.toArray());
		signal.putInt("Channel", bank.first());
		ControlMountSettings.write(
			new ModernHousingTags(signal),
			current.mount.height,
			current.mount.tilt,
			current.mount.direction
		);
		out.put("signal_settings", signal);
		return out;
	}

	public static Plan prepare(Settings current, CompoundTag values) {
		if (values == null) values = new CompoundTag();
		if (!NativeCopiedSettingsValidation.valid(values))
			throw new IllegalArgumentException("Invalid copied reader settings");
		boolean applicable = false;
		ControlMountSettings mount = current.mount;
		int rotation = current.rotation;
		int range = current.range;
		boolean local = current.local;
		ChannelList channels = current.channels;
		ChannelList outputs = current.outputs;
		if (values.contains("signal_settings", Tag.TAG_COMPOUND)) {
			mount = ControlMountSettings.read(
				new ModernHousingTags(values.getCompound("signal_settings")),
				mount.height,
				mount.tilt,
				mount.direction
			);
			applicable = true;
		}
		// This key only marks the tag applicable; the result keeps current.active.
		if (values.contains("active", Tag.TAG_BYTE)) applicable = true;
		if (values.contains("switch_rotation", Tag.TAG_INT)) {
			rotation = Math.floorMod(values.getInt("switch_rotation"), 4);
			applicable = true;
		}
		// The redstone_channel value itself is not read. Channels come from the Transmission array
		// when that is present, and otherwise from the current outputs.
		if (values.contains("redstone_channel")) {
			channels = values.contains("Transmission", Tag.TAG_COMPOUND)
				? ChannelList.of(values.getCompound("Transmission").getIntArray("Channels"))
				: outputs;
			applicable = true;
		}
		// This runs after the channel step, so a Transmission compound sets both channels and
		// outputs to its Channels array. A missing Range reads as 0 and must still pass the
		// Settings range check.
		if (values.contains("Transmission", Tag.TAG_COMPOUND)) {
			CompoundTag t = values.getCompound("Transmission");
			channels = outputs = ChannelList.of(t.getIntArray("Channels"));
			range = t.getInt("Range");
			local = t.getBoolean("Local");
			applicable = true;
		}
		return new Plan(applicable, new Settings(mount, rotation, channels, outputs, range, local, current.active));
	}

	private NativeCopifierReaderEdit() {
	}
}
