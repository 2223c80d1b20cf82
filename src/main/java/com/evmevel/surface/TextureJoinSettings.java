/*
 * Immutable join rule for a block's texture: a direction from OFF to EAST_WEST, with parity kept
 * only so older saves still read. read and write go through HousingTags, and connectsWith joins
 * two blocks only when both sides' connects accept the offset.
 */
package com.evmevel.surface;

import com.evmevel.persistence.HousingTags;

/** Direction-only immutable seamless texture settings. */
public final class TextureJoinSettings {
	public static final int OFF = 0, ALL = 1, VERTICAL = 2, HORIZONTAL = 3, NORTH_SOUTH = 4, EAST_WEST = 5, COUNT = 6;
	/** Parity values; the even/odd ones are only read to migrate older saves. */
	public static final int EVERY = 0; @Deprecated public static final int EVEN = 1; @Deprecated public static final int ODD = 2; public static final String DIRECTION_TAG = "TextureJoinDirection", PARITY_TAG = "TextureJoinParity";
	public static final TextureJoinSettings DEFAULT = new TextureJoinSettings(ALL, EVERY); private static final TextureJoinSettings DISABLED = new TextureJoinSettings(OFF, EVERY);
	private static final String[] NAMES = {"Off","On","Vertical","Horizontal","North/South","East/West"};
	public final int direction, parity;

	/**
	 * Both values are validated, but parity is always stored as EVERY, so new
	 * TextureJoinSettings(ALL, ODD) equals DEFAULT.
	 */
	public TextureJoinSettings(int direction, int parity) {
		if (!valid(direction, parity)) throw new IllegalArgumentException("Invalid texture join settings");
		this.direction = direction; this.parity = EVERY;
	}

	public static boolean valid(int d, int p) { return d >= OFF && d < COUNT && p >= EVERY && p <= ODD; }
	public String directionLabel() { return "Join: " + NAMES[direction]; }
	public String parityLabel() { return "Neighbours: All"; }
	public boolean directional() { return direction >= VERTICAL; }
	public TextureJoinSettings disabled() { return DISABLED; }
	/**
	 * floorMod wraps in both directions: OFF stepped by -1 gives EAST_WEST (5).
	 */
	public TextureJoinSettings cycleDirection(int step) { return new TextureJoinSettings(Math.floorMod(direction + step, COUNT), parity); }
	public TextureJoinSettings cycleParity(int step) { return new TextureJoinSettings(direction, EVERY); }

	public void write(HousingTags tag) { write(tag, false); }
	public void write(HousingTags tag, boolean retainDefaults) {
		// A default value writes nothing unless asked to. If either tag already exists, both are
		// overwritten so that a stale non-default value cannot survive.
		if (equals(DEFAULT) && !retainDefaults && !tag.contains(DIRECTION_TAG) && !tag.contains(PARITY_TAG)) return;
		tag.putInt(DIRECTION_TAG, direction); tag.putInt(PARITY_TAG, parity);
	}
	/**
	 * Missing tags fall back to ALL and EVERY. An out-of-range pair yields DEFAULT instead of
	 * throwing.
	 */
	public static TextureJoinSettings read(HousingTags tag) {
		int d = tag.containsInt(DIRECTION_TAG) ? tag.getInt(DIRECTION_TAG) : ALL;
		int p = tag.containsInt(PARITY_TAG) ? tag.getInt(PARITY_TAG) : EVERY;
		return valid(d, p) ? new TextureJoinSettings(d, p) : DEFAULT;
	}

	/** Resets legacy parity on programmable viewscreen and glass saves. */
	public static void normalizeLegacy(HousingTags tag) {
		if (needsLegacyNormalization(tag)) tag.putInt(PARITY_TAG, EVERY);
	}

	/** True for viewscreen or glass saves with an even/odd parity and a missing or valid direction. */
	public static boolean needsLegacyNormalization(HousingTags tag) {
		String id = tag.getString("id");
		return ("evmevel:programmable_viewscreen".equals(id) || "evmevel:programmable_glass".equals(id))
				&& tag.containsInt(PARITY_TAG) && (tag.getInt(PARITY_TAG) == EVEN || tag.getInt(PARITY_TAG) == ODD)
				&& (!tag.contains(DIRECTION_TAG)
						|| (tag.containsInt(DIRECTION_TAG) && tag.getInt(DIRECTION_TAG) >= OFF && tag.getInt(DIRECTION_TAG) < COUNT));
	}

	/** Panels at different depths only match when full depth is used. */
	public static boolean samePanelDepth(boolean fullDepth, int first, int second) { return fullDepth || first == second; }

	public boolean connects(int ax, int ay, int az, int bx, int by, int bz) {
		// Differences are computed as long so extreme coordinates cannot overflow before the
		// one-block test. Only the 26 neighbours within one block on every axis can join.
		long dx = bx - (long) ax, dy = by - (long) ay, dz = bz - (long) az;
		if (direction == OFF || Math.abs(dx) > 1 || Math.abs(dy) > 1 || Math.abs(dz) > 1 || dx == 0 && dy == 0 && dz == 0) return false;
		// Each directional mode only links neighbours offset along its own axis.
		if (direction == VERTICAL && dy == 0 || direction == HORIZONTAL && dy != 0 || direction == NORTH_SOUTH && (dz == 0 || dx != 0)
				|| direction == EAST_WEST && (dx == 0 || dz != 0)) return false;
		// For example, VERTICAL joins (0,0,0) to (1,1,0) because dy is 1. NORTH_SOUTH needs dz
		// nonzero and dx zero, with any dy.
		return true;
	}

	/** Both sides must accept the join. */
	public boolean connectsWith(TextureJoinSettings other, int ax, int ay, int az, int bx, int by, int bz) {
		// Each side tests the offset from its own position, so a VERTICAL block beside an OFF
		// block never joins.
		return other != null && connects(ax, ay, az, bx, by, bz) && other.connects(bx, by, bz, ax, ay, az);
	}

	@Override
	public boolean equals(Object o) { return o instanceof TextureJoinSettings && ((TextureJoinSettings) o).direction == direction && ((TextureJoinSettings) o).parity == parity; }
	@Override
	public int hashCode() { return direction * 3 + parity; }
}
