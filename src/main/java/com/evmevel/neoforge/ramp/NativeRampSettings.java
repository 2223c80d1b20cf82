/*
 * Validated set of a ramp controller's choices, with conversion to and from NBT. read() builds a
 * value from a controller compound through RampControllerData and lets the newer half-step,
 * channel-array and mode keys override the legacy fields. writeChoices() writes the controller
 * form back, while capture() and itemChoices() produce two other key layouts from the same fields.
 * Every value passes through the range checks in the canonical constructor.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.persistence.RampControllerData;
import com.evmevel.redstone.ChannelList;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record NativeRampSettings(int startHalf, int endHalf, int treadPixels, boolean powerOn, boolean elevator, boolean extend, int speed, boolean matchTextures, int interpolation, int escalator, boolean moat, boolean verticalLayout, int travelAxis, boolean hasDirection, int direction, boolean analogDeployment, ChannelList channels) {
	public NativeRampSettings(int startHalf, int endHalf, int treadPixels, boolean powerOn, boolean elevator, boolean extend, int speed, boolean matchTextures, int interpolation, int escalator, boolean moat, boolean verticalLayout, int travelAxis, boolean hasDirection, int direction, ChannelList channels) {
		this(startHalf, endHalf, treadPixels, powerOn, elevator, extend, speed, matchTextures, interpolation, escalator, moat, verticalLayout, travelAxis, hasDirection, direction, false, channels);
	}

	public NativeRampSettings(int startHalf, int endHalf, int treadPixels, boolean powerOn, boolean elevator, boolean extend, int speed, boolean matchTextures, int interpolation, int escalator, boolean moat, boolean verticalLayout, int travelAxis, boolean hasDirection, int direction, boolean analogDeployment, ChannelList channels) {
		// Offsets are half steps within [-32, 32]. Casting to long before abs stops
		// Integer.MIN_VALUE from passing, since its int abs stays negative. The other ranges are
		// tread 1-16, speed, interpolation, escalator and travelAxis 0-2, and direction 0-3.
		if(Math.abs((long)startHalf) > 32 || Math.abs((long)endHalf) > 32 || treadPixels < 1 || treadPixels > 16 || speed < 0 || speed > 2 || interpolation < 0 || interpolation > 2 || escalator < 0 || escalator > 2 || travelAxis < 0 || travelAxis > 2 || direction < 0 || direction > 3) {
			throw new IllegalArgumentException("Ramp choices");
		}
		channels = Objects.requireNonNull(channels);
		this.startHalf = startHalf;
		this.endHalf = endHalf;
		this.treadPixels = treadPixels;
		this.powerOn = powerOn;
		this.elevator = elevator;
		this.extend = extend;
		this.speed = speed;
		this.matchTextures = matchTextures;
		this.interpolation = interpolation;
		this.escalator = escalator;
		this.moat = moat;
		this.verticalLayout = verticalLayout;
		this.travelAxis = travelAxis;
		this.hasDirection = hasDirection;
		this.direction = direction;
		this.analogDeployment = analogDeployment;
		this.channels = channels;
	}

	public static NativeRampSettings defaults() {
		return new NativeRampSettings(0, -6, 8, true, false, false, 1, true, 0, 0, false, false, 0, false, 0, ChannelList.EMPTY);
	}

	public static NativeRampSettings read(CompoundTag tag) {
		RampControllerData data = RampControllerData.read(new ModernHousingTags(tag));
		// A stored travel axis of 1 is converted: its offsets are negated and the axis becomes 2,
		// so a value built here never has axis 1.
		boolean left = data.travelAxis == 1;
		int start = left ? -data.startOffset : data.startOffset;
		int end = left ? -data.endOffset : data.endOffset;
		// Half-step keys win when present. Otherwise the whole offsets are doubled, so a start
		// offset of 3 becomes 6.
		int startHalf = tag.contains("StartOffsetHalfSteps", Tag.TAG_INT) ? tag.getInt("StartOffsetHalfSteps") : start * 2;
		int endHalf = tag.contains("EndOffsetHalfSteps", Tag.TAG_INT) ? tag.getInt("EndOffsetHalfSteps") : end * 2;
		if(left) {
			// Stored half steps are still in raw orientation, so they receive the same negation
			// that the whole offsets got above.
			if(tag.contains("StartOffsetHalfSteps", Tag.TAG_INT)) startHalf = -startHalf;
			if(tag.contains("EndOffsetHalfSteps", Tag.TAG_INT)) endHalf = -endHalf;
		}
		// The single legacy channel is the fallback. If ChannelList.of rejects the stored array,
		// the array is ignored and the fallback is kept.
		ChannelList channels = ChannelList.of(data.redstoneChannel);
		if(tag.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)) {
			try {
				channels = ChannelList.of(tag.getIntArray("RedstoneChannels"));
			} catch(IllegalArgumentException ignored) {
			}
		}
		// Missing mode keys read as 0 or false. Offsets, interpolation and escalator are clamped,
		// and direction is folded into 0-3 (-5 becomes 1). Tread pixels and speed are passed as
		// stored, so out-of-range values in those fields make the constructor throw.
		return new NativeRampSettings(clamp(startHalf, -32, 32), clamp(endHalf, -32, 32), data.treadPixels, data.activateOnPower, data.elevator, data.extendSegments, data.speed, data.matchTextures, clamp(tag.getInt("RampInterpolation"), 0, 2), clamp(tag.getInt("EscalatorMode"), 0, 2), tag.getBoolean("MoatMode"), tag.getBoolean("RampVerticalLayout"), left ? 2 : data.travelAxis, data.hasDirection, Math.abs(data.direction % 4), tag.getBoolean("RampAnalogDeployment"), channels);
	}

	public int mode() {
		// Precedence is moat (6), then escalator (4 or 5), then elevator (2, or 3 with extend),
		// then plain (1 with extend, otherwise 0).
		return moat ? 6 : escalator != 0 ? escalator + 3 : elevator ? extend ? 3 : 2 : extend ? 1 : 0;
	}

	public NativeRampSettings withAnalogDeployment(boolean next) {
		return new NativeRampSettings(startHalf, endHalf, treadPixels, powerOn, elevator, extend, speed, matchTextures, interpolation, escalator, moat, verticalLayout, travelAxis, hasDirection, direction, next, channels);
	}

	private static int clamp(int n, int min, int max) {
		return Math.max(min, Math.min(max, n));
	}

	public int resolvedDirection(int blockHorizontalFacing) {
		if(blockHorizontalFacing < 2 || blockHorizontalFacing > 5) throw new IllegalArgumentException("Horizontal travel fallback");
		// A stored choice maps 0 to 3, 1 to 4, 2 to 2 and 3 to 5. Without a stored choice, the
		// given facing, which must be 2-5, is returned as is.
		return hasDirection ? switch(direction) {
			case 1 -> 4;
			case 2 -> 2;
			case 3 -> 5;
			default -> 3;
		} : blockHorizontalFacing;
	}

	public int startOffset() {
		// Integer division truncates toward zero, so 3 and -3 half steps give 1 and -1.
		return startHalf / 2;
	}

	public int endOffset() {
		// Rounds away from zero instead: 3 gives 2, -3 gives -2, and the default of -6 gives -3.
		return endHalf < 0 ? -((Math.abs(endHalf) + 1) / 2) : (endHalf + 1) / 2;
	}

	public CompoundTag capture(int blockHorizontalFacing) {
		CompoundTag tag = new CompoundTag();
		tag.putInt("redstone_trigger", powerOn ? 1 : 2);
		tag.putInt("ramp_start", startOffset());
		tag.putInt("ramp_end", endOffset());
		tag.putInt("ramp_start_half", startHalf);
		tag.putInt("ramp_end_half", endHalf);
		tag.putBoolean("ramp_vertical_layout", verticalLayout);
		tag.putBoolean("MoatMode", moat);
		tag.putInt("ramp_tread_pixels", treadPixels);
		tag.putInt("ramp_escalator", escalator);
		tag.putInt("ramp_speed", speed);
		tag.putInt("ramp_interpolation", interpolation);
		tag.putBoolean("ramp_lift", elevator);
		tag.putBoolean("ramp_extend", extend);
		tag.putInt("ramp_direction", resolvedDirection(blockHorizontalFacing));
		tag.putInt("ramp_travel", travelAxis);
		tag.putBoolean("ramp_match_textures", matchTextures);
		// The redstone_channel key changes tag type with the count: an int array for two or more
		// channels, a single int otherwise.
		if(channels.size() > 1) {
			tag.putIntArray("redstone_channel", channels.toArray());
		} else {
			tag.putInt("redstone_channel", channels.first());
		}
		return tag;
	}

	public CompoundTag itemChoices(int blockHorizontalFacing) {
		CompoundTag tag = new CompoundTag();
		tag.putBoolean("RampVerticalLayout", verticalLayout);
		tag.putBoolean("MoatMode", moat);
		tag.putInt("RampInterpolation", interpolation);
		tag.putInt("EscalatorMode", escalator);
		tag.putInt("StartOffset", startOffset());
		tag.putInt("EndOffset", endOffset());
		tag.putInt("StartOffsetHalfSteps", startHalf);
		tag.putInt("EndOffsetHalfSteps", endHalf);
		tag.putInt("TreadPixels", treadPixels);
		tag.putBoolean("PowerOn", powerOn);
		tag.putBoolean("Elevator", elevator);
		// Map the resolved block facing back to the stored direction choice.
		int face = resolvedDirection(blockHorizontalFacing);
		// Without a stored direction, a facing of 5 is saved as choice 3, so Direction always
		// holds a choice in 0-3 even when hasDirection is false.
		tag.putInt("Direction", face == 3 ? 0 : face == 4 ? 1 : face == 2 ? 2 : 3);
		tag.putInt("TravelAxis", travelAxis);
		tag.putBoolean("ExtendSegments", extend);
		tag.putInt("Speed", speed);
		tag.putBoolean("MatchTextures", matchTextures);
		tag.putInt("Channel", channels.first());
		tag.putIntArray("RedstoneChannels", channels.toArray());
		return tag;
	}

	/**
	 * Writes into the caller's tag. NativeRampRuntime.read compares this output against stored
	 * Queued compounds, so every key written here is part of that canonical form.
	 */
	public void writeChoices(CompoundTag tag) {
		tag.putInt("ControllerVersion", 9);
		tag.putInt("StartOffset", startOffset());
		tag.putInt("EndOffset", endOffset());
		tag.putInt("StartOffsetHalfSteps", startHalf);
		tag.putInt("EndOffsetHalfSteps", endHalf);
		// Legacy derived fields: Drop is the end offset's magnitude, Top marks a negative end, and
		// Segments is 16 divided by the tread pixels rounded up, so 5 pixels give 4 and 8 give 2.
		tag.putInt("Drop", Math.abs(endOffset()));
		tag.putBoolean("Top", endHalf < 0);
		tag.putInt("TreadPixels", treadPixels);
		tag.putInt("Segments", (16 + treadPixels - 1) / treadPixels);
		tag.putBoolean("ActivateOnPower", powerOn);
		tag.putBoolean("Slow", speed == 2);
		tag.putBoolean("Elevator", elevator);
		tag.putBoolean("ExtendSegments", extend);
		tag.putInt("SpeedMode", speed);
		tag.putBoolean("MatchTextures", matchTextures);
		tag.putInt("RampInterpolation", interpolation);
		tag.putInt("EscalatorMode", escalator);
		tag.putBoolean("MoatMode", moat);
		tag.putBoolean("RampVerticalLayout", verticalLayout);
		tag.putInt("TravelAxis", travelAxis);
		// Optional keys are removed rather than left alone, so a reused tag cannot keep a stale
		// RampDirection or RampAnalogDeployment.
		if(hasDirection) {
			tag.putInt("RampDirection", direction);
		} else {
			tag.remove("RampDirection");
		}
		tag.putInt("RedstoneChannel", channels.first());
		tag.putIntArray("RedstoneChannels", channels.toArray());
		if(analogDeployment) tag.putBoolean("RampAnalogDeployment", true);
		else tag.remove("RampAnalogDeployment");
	}
}
