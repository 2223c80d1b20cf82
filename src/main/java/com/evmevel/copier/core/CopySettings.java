package com.evmevel.copier.core;

import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.ChannelRange;

/** Validated settings retained by the copy controller. */
public final class CopySettings {
	/** Create settings after validating all ranges and the channel increment. */
	public CopySettings(int height, int increment, int activation, ChannelList channels, boolean chip) {
		// Activation is 0 to 2, and mode 0 never triggers in active.
		if (height < 1 || height > 16 || !ChannelRange.validIncrement(increment)
				|| activation < 0 || activation > 2 || channels == null)
			throw new IllegalArgumentException("Invalid copy settings");
		this.height = height;
		this.increment = increment;
		this.activation = activation;
		this.channels = channels;
		this.chip = chip;
	}

	/** Return whether the given signal state triggers under the activation mode. */
	public boolean active(boolean powered) {
		// Mode 1 triggers while powered and mode 2 while unpowered.
		return activation == 1 ? powered : activation == 2 && !powered;
	}

	/** Return whether the activation mode or receive channels differ from {@code other}. */
	public boolean changesEdgeBank(CopySettings other) {
		// Height, increment and chip are ignored here.
		return activation != other.activation || !channels.equals(other.channels);
	}

	@Override public boolean equals(Object value) {
		if (!(value instanceof CopySettings)) return false;
		CopySettings o = (CopySettings) value;
		return height == o.height && increment == o.increment && activation == o.activation
				&& chip == o.chip && channels.equals(o.channels);
	}

	@Override public int hashCode() {
		// Covers the same five fields as equals. Int overflow simply wraps.
		return (((height * 31 + increment) * 31 + activation) * 31 + channels.hashCode()) * 31
				+ (chip ? 1 : 0);
	}

	public final int height;
	public final int increment;
	public final int activation;
	public final ChannelList channels;
	public final boolean chip;
}
