package com.evmevel.neoforge.screen;

import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

/** One transmission patch applied to a single Screen snapshot. */
public record NativeScreenTransmissionEdit(ChannelList channels, int range, boolean local) {

	/**
	 * Channels and range are checked together. The local flag is not validated.
	 */
	public NativeScreenTransmissionEdit {
		if (!TransmissionSettings.validConfiguration(channels, range))
			throw new IllegalArgumentException("Screen transmission edit");
	}

	/** Applies the edit and returns the prior value when nothing changes. */
	public NativeScreenEntity.Transmission apply(NativeScreenEntity.Transmission old) {
		// Returning the same instance lets callers detect a no-op by identity.
		return old.range() == range && old.local() == local && old.channels().equals(channels)
			? old : new NativeScreenEntity.Transmission(range, local, channels);
	}
}
