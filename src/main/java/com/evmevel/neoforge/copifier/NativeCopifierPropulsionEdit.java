/*
 * Serializes a propulsion block's shape and redstone-light settings into a flat NBT tag, and
 * merges such a tag back over current settings. capture reads the RedstoneLightData and channel
 * list. prepare starts from the current values and overrides only the keys present in the tag. It
 * returns a Plan whose applicable flag is set once any recognised key is found, and Plan.capture
 * serializes the merged result again.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.propulsion.NativePropulsionBlock;
import com.evmevel.neoforge.propulsion.NativePropulsionEntity;
import com.evmevel.neoforge.propulsion.NativeRedstoneLightSettings;
import com.evmevel.persistence.RedstoneLightData;
import com.evmevel.propulsion.PropulsionDefinition;
import com.evmevel.propulsion.PropulsionPlacement;
import com.evmevel.redstone.ChannelList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeCopifierPropulsionEdit {
	/**
	 * definition differs from the one passed to prepare only when a different shape was copied.
	 */
	public record Plan(boolean applicable, PropulsionDefinition definition, NativeRedstoneLightSettings settings) {
		public CompoundTag capture() {
			return NativeCopifierPropulsionEdit.capture(this.definition, this.settings);
		}
	}

	public static CompoundTag capture(NativePropulsionEntity owner) {
		// The entity's block must be a NativePropulsionBlock, or the cast fails.
		return capture(((NativePropulsionBlock) owner.getBlockState().getBlock()).definition(), owner.settings());
	}

	public static CompoundTag capture(PropulsionDefinition definition, NativeRedstoneLightSettings settings) {
		RedstoneLightData data = settings.data();
		CompoundTag out = new CompoundTag();
		out.putInt("wall_texture", data.sideTexture);
		out.putBoolean("join", data.join);
		out.putBoolean("active", data.manualMode() != 0);
		out.putInt("particles", data.particleLevel);
		CompoundTag signal = new CompoundTag();
		signal.putBoolean("Brightness", data.analog);
		signal.putInt("Threshold", data.particleThreshold);
		signal.putBoolean("Inverted", data.inverted);
		out.put("signal_settings", signal);
		// Definitions with an empty family omit the shape, so prepare then leaves the shape
		// untouched.
		if (!definition.family.isEmpty()) out.putInt("propulsion_shape", definition.shape);
		ChannelList channels = settings.channels();
		// A bank of zero or one channel is written as the single int from first(), and larger
		// banks as an int array under the same key; prepare accepts either form.
		if (channels.size() <= 1) out.putInt("redstone_channel", channels.first());
		else out.putIntArray("redstone_channel", channels.toArray());
		return out;
	}

	public static Plan prepare(
		PropulsionDefinition definition,
		int facing,
		NativeRedstoneLightSettings settings,
		CompoundTag values
	) {
		if (values == null) values = new CompoundTag();
		if (!NativeCopiedSettingsValidation.valid(values))
			throw new IllegalArgumentException("Invalid copied placed-engine settings");
		boolean applicable = false;
		PropulsionDefinition target = definition;
		// Shapes outside 0 to 2 are rejected, not clamped. A shape equal to the current one keeps
		// the definition but still counts as applicable.
		if (values.contains("propulsion_shape", Tag.TAG_INT) && !definition.family.isEmpty()) {
			int shape = values.getInt("propulsion_shape");
			if (shape < 0 || shape > 2) throw new IllegalArgumentException("Invalid engine shape");
			if (shape != definition.shape)
				target = PropulsionPlacement.select(PropulsionDefinition.of(definition.family), shape, facing, .25f, .25f, .25f);
			applicable = true;
		}
		RedstoneLightData old = settings.data();
		int side = old.sideTexture;
		int particles = old.particleLevel;
		int threshold = old.particleThreshold;
		boolean join = old.join;
		boolean analog = old.analog;
		boolean inverted = old.inverted;
		boolean manual = old.manualOn;
		boolean initialized = old.initialized;
		if (values.contains("wall_texture", Tag.TAG_INT)) {
			side = ModernFinishCatalog.storedChoice(values.getInt("wall_texture"));
			applicable = true;
		}
		// This checks target, so an earlier shape change decides whether join can be copied.
		if (values.contains("join", Tag.TAG_BYTE) && target.maxConnected > 0) {
			join = values.getBoolean("join");
			applicable = true;
		}
		if (values.contains("signal_settings", Tag.TAG_COMPOUND)) {
			CompoundTag signal = values.getCompound("signal_settings");
			inverted = signal.getBoolean("Inverted");
			analog = signal.getBoolean("Brightness");
			// The threshold is clamped to 0..15, so a copied 20 becomes 15.
			threshold = Math.max(0, Math.min(15, signal.getInt("Threshold")));
			applicable = true;
		}
		if (values.contains("active", Tag.TAG_BYTE) || values.contains("particles", Tag.TAG_BYTE)
			|| values.contains("particles", Tag.TAG_INT)) {
			// Either key alone enters this block, and whichever is missing falls back to the old
			// value.
			manual = values.contains("active", Tag.TAG_BYTE) ? values.getBoolean("active") : old.manualMode() != 0;
			// An int value is clamped to 0..3, so 7 becomes 3. A byte is read as a boolean and
			// gives level 1 or 0.
			particles = values.contains("particles", Tag.TAG_INT)
				? Math.max(0, Math.min(3, values.getInt("particles")))
				: values.contains("particles", Tag.TAG_BYTE) ? (values.getBoolean("particles") ? 1 : 0) : old.particleLevel;
			initialized = true;
			applicable = true;
		}
		ChannelList channels = settings.channels();
		if (values.contains("redstone_channel")) {
			if (values.contains("redstone_channel", Tag.TAG_INT_ARRAY)) {
				// If ChannelList.of rejects the array, the current channels stay, but the key
				// still counts as applicable.
				try {
					channels = ChannelList.of(values.getIntArray("redstone_channel"));
				} catch (IllegalArgumentException ignored) {
				}
			} else if (values.contains("redstone_channel", Tag.TAG_INT))
				channels = ChannelList.of(Math.max(0, values.getInt("redstone_channel")));
			applicable = true;
		}
		// The primary channel is the bank's first entry. channelSignal and channelLevel carry over
		// from the old data.
		RedstoneLightData next = new RedstoneLightData(
			channels.first(),
			old.channelSignal,
			old.channelLevel,
			manual,
			particles,
			initialized,
			inverted,
			analog,
			threshold,
			join,
			side
		);
		return new Plan(applicable, target, new NativeRedstoneLightSettings(next, channels));
	}

	private NativeCopifierPropulsionEdit() {
	}
}
