/*
 * Shifts channel numbers stored in a tag under fixed key names, handling single ints, int arrays
 * and channel-list strings; each value goes through ChannelRange.shift, and keys absent from the
 * tag are skipped.
 */
package com.evmevel.copier.core;

import com.evmevel.persistence.ControlLatchData;
import com.evmevel.persistence.HousingTags;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.ChannelRange;
import com.evmevel.screen.ScreenArtworkMigration;

/** Shift the redstone channel fields copied with placed blocks. */
public final class CopyChannelFields {
	/** Mutable block-entity or item tag with copied control fields. */
	public interface Tag extends HousingTags, ControlLatchData.Tag, ScreenArtworkMigration.Tag { }

	private static final String[] SCALARS = {
			"RedstoneChannel", "SpaceDoorChannel", "Channel" };
	private static final String[] ARRAYS = {
			"RedstoneChannels", "CanopyChannels", "LatchedChannels",
			"NavigationChannels", "ApuReceive", "ApuRfChannels", "ApuFuelChannels" };
	private static final String[] STRINGS = {
			"GearChannels", "ScanChannels", "RotationChannels",
			"DirectionChannels", "RestoreChannels", "CopyChannels" };

	/** Apply the validated channel increment to every known field. */
	public static void shift(Tag tag, int delta) {
		// The increment is validated before the zero shortcut, so an invalid one throws instead of
		// returning; zero then leaves the tag untouched.
		ChannelRange.requireIncrement(delta);
		if (delta == 0) return;
		for (String key : SCALARS)
			if (tag.containsInt(key))
				tag.putInt(key, ChannelRange.shift(tag.getInt(key), delta));
		for (String key : ARRAYS) shiftBank(tag, key, delta);
		for (String key : STRINGS) {
			if (!tag.containsString(key)) continue;
			ChannelList list = ChannelList.parse(tag.getString(key));
			// A malformed list throws after earlier keys have already been rewritten, so the tag
			// is left partly shifted.
			if (list == null)
				throw new IllegalArgumentException("Cannot shift malformed " + key);
			int[] values = list.toArray();
			for (int i = 0; i < values.length; i++)
				values[i] = ChannelRange.shift(values[i], delta);
			// The string is rewritten in ChannelList's own toString form rather than its original
			// text.
			tag.putString(key, ChannelList.of(values).toString());
		}
	}

	/** Shift one independently valued integer channel bank by copy. */
	public static void shiftBank(Tag tag, String key, int delta) {
		if (!tag.containsIntArray(key)) return;
		// The array read from the tag is cloned and the shifted copy is written back, so the
		// returned array is not altered; shiftBank does not validate delta itself.
		int[] values = tag.getIntArray(key).clone();
		for (int i = 0; i < values.length; i++)
			values[i] = ChannelRange.shift(values[i], delta);
		tag.putIntArray(key, values);
	}

	private CopyChannelFields() { }
}
