package com.evmevel.redstone;

/** Pure validation and defaulting rules used by the NBT-backed settings. */
public final class TransmissionSettings {
	public static final String SETTINGS = "VandorTransmission";
	public static final String CHANNELS = "Channels";
	public static final String RANGE = "Range";
	public static final String LOCAL = "Local";
	public static final int DEFAULT_RANGE = 16;
	/**
	 * The only accepted ranges. DEFAULT_RANGE must stay one of them.
	 */
	public static final int[] RANGES = {4, 8, 16, 32, 64, 128, 256};

	private TransmissionSettings() { }

	public static boolean validRange(int range) {
		for (int allowed : RANGES) if (range == allowed) return true;
		return false;
	}

	public static boolean validConfiguration(ChannelList channels, int range) {
		// Null channels are invalid even when the range is allowed.
		return channels != null && validRange(range);
	}

	/** Invalid saved ranges fall back to the default; unsupported hosts without a saved range get -1. */
	public static int readRange(boolean contains, int saved, boolean hasTransmitter) {
		return contains ? (validRange(saved) ? saved : DEFAULT_RANGE) : (hasTransmitter ? DEFAULT_RANGE : -1);
	}

	public static boolean readLocal(boolean contains, boolean saved, boolean defaultLocal) {
		return contains ? saved : defaultLocal;
	}

	public static ChannelList readChannels(boolean contains, int[] saved, ChannelList legacy) {
		// An absent key keeps the legacy channels.
		if (!contains) return legacy;
		// A malformed saved array becomes an empty list rather than failing the whole read.
		try { return ChannelList.of(saved); } catch (IllegalArgumentException invalid) {
			return ChannelList.EMPTY;
		}
	}

	/** Output builds default to the host's channels; input-only builds start with none. */
	public static ChannelList defaultChannels(boolean outputBuild, ChannelList sharedExisting) {
		return outputBuild ? sharedExisting : ChannelList.EMPTY;
	}
}
