/*
 * Immutable, validated autopilot module settings: a channel list, an activation mode from 0 to 2,
 * a namespaced marker id and its metadata. The constructor rejects any out-of-range value.
 * Equality and hashing cover all four fields, and powered turns a mode and a channel state into on
 * or off.
 */
package com.evmevel.rack;

import com.evmevel.redstone.ChannelList;

import java.util.Objects;

public final class AutopilotModuleSettings {
	public static final String KEY = "RackAutopilot";

	public final ChannelList channels;
	public final int activation;
	public final String marker;
	public final int markerMetadata;

	public AutopilotModuleSettings(ChannelList channels, int activation, String marker, int markerMetadata) {
		// The marker must be a lowercase namespace:path of at most 128 characters, and its
		// metadata must fit in 0..15. A single failed check throws the same exception.
		if (channels == null || activation < 0 || activation > 2 ||
						marker == null || marker.length() > 128 ||
						!marker.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") ||
						markerMetadata < 0 || markerMetadata > 15) {
			throw new IllegalArgumentException("Invalid Autopilot module settings");
		}
		this.channels = channels;
		this.activation = activation;
		this.marker = marker;
		this.markerMetadata = markerMetadata;
	}

	public static boolean powered(int activation, boolean channelActive) {
		// Mode 2 powers when the channel is inactive, mode 1 when it is active, and mode 0 never
		// powers.
		return activation == 2 ? !channelActive : activation == 1 && channelActive;
	}

	public static AutopilotModuleSettings defaults() {
		return new AutopilotModuleSettings(ChannelList.EMPTY, 1, "minecraft:concrete", 0);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof AutopilotModuleSettings)) return false;
		AutopilotModuleSettings value = (AutopilotModuleSettings) other;
		return activation == value.activation && markerMetadata == value.markerMetadata &&
						marker.equals(value.marker) && channels.equals(value.channels);
	}

	@Override
	public int hashCode() {
		return Objects.hash(channels, activation, marker, markerMetadata);
	}
}
