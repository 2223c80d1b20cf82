/*
 * Static helpers for a screen tile's four redstone slots, each with its own NBT key: slots 0 and 1
 * are full panels, and `TOP` (2) and `BOTTOM` (3) are half panels. `slot` maps row 1 to `TOP` and
 * any other row to `BOTTOM`. When split rows are unsupported, only slots 0 and 1 publish.
 * Otherwise a half slot publishes only when splitting is on and its frame choice is -2. Slot 0
 * stops publishing once either half has rows.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.persistence.FrameSettings;
import com.evmevel.screen.ScreenControlLayout;
import com.evmevel.screen.ScreenFamily;

/** One Screen tile's independently owned half-panel signal and texture choices. */
public final class NativeScreenSplitRows {

	public static final int TOP = 2;
	public static final int BOTTOM = 3;
	public static final int SLOTS = 4;
	private static final String[] KEYS = {
		"RedstonePrimary",
		"RedstoneSecondary",
		"RedstoneSplitTop",
		"RedstoneSplitBottom"
	};

	public static String key(int slot) {
		return KEYS[slot];
	}

	public static boolean half(int slot) {
		return slot == TOP || slot == BOTTOM;
	}

	public static int slot(int row) {
		return row == 1 ? TOP : BOTTOM;
	}

	public static boolean supports(ScreenFamily family, boolean arms) {
		return !family.half(0) && !arms;
	}

	public static int choice(FrameSettings frames, int slot) {
		return slot == TOP ? frames.splitTop : frames.splitBottom;
	}

	public static boolean hasRows(FrameSettings frames) {
		return frames.split && (frames.splitTop == -2
			|| frames.splitBottom == -2);
	}

	public static boolean publishes(FrameSettings frames, boolean supports, int slot) {
		if (!supports) return !half(slot);
		if (half(slot)) return frames.split && choice(frames, slot) == -2;
		return slot != 0 || !hasRows(frames);
	}

	public static ScreenControlLayout.Projection projection(
		ScreenControlLayout.Projection full,
		FrameSettings frames,
		int slot
	) {
		// Passes true for the upper half only for `TOP`. The second flag needs split rows, a
		// non-negative `front` and a frame that is not `bare`.
		return full.half(slot == TOP, hasRows(frames) && frames.front >= 0 && !frames.bare);
	}

	private NativeScreenSplitRows() {
	}
}
