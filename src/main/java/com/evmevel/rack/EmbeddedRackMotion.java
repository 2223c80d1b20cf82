/*
 * Tracks a slide animation for each of four rack slots, between offset 0.0 when present and 0.5
 * when withdrawn, driven by presence bits and per-slot sequence numbers. The first observe snaps
 * every slot to its end position. Later calls start a new slide from the current offset when
 * ModuleRackMotion.starts reports a change.
 */
package com.evmevel.rack;

public final class EmbeddedRackMotion {
	private boolean initialized;
	private int present;
	private final long[] sequences = new long[4];
	private final int[] levels = new int[4];
	private final double[] starts = new double[4];
	private final double[] from = new double[4];
	private final double[] to = new double[4];

	public void observe(int presence, long sequence0, long sequence1, long sequence2, long sequence3,
					int level0, int level1, int level2, int level3, double now) {
		int result = present;
		// A slot's presence bit enters the stored mask only when observeSlot accepts its update,
		// so a stale slot keeps its old bit.
		if (observeSlot(0, presence, sequence0, level0, now)) result = result & ~1 | presence & 1;
		if (observeSlot(1, presence, sequence1, level1, now)) result = result & ~2 | presence & 2;
		if (observeSlot(2, presence, sequence2, level2, now)) result = result & ~4 | presence & 4;
		if (observeSlot(3, presence, sequence3, level3, now)) result = result & ~8 | presence & 8;
		present = result;
		initialized = true;
	}

	private boolean observeSlot(int slot, int presence, long sequence, int packedLevel, double now) {
		int bit = 1 << slot;
		boolean present = (presence & bit) != 0;
		if (!initialized) {
			sequences[slot] = sequence;
			levels[slot] = packedLevel;
			starts[slot] = now;
			from[slot] = to[slot] = present ? 0.0D : 0.5D;
			return true;
		}
		// An older sequence is ignored, so out-of-order updates cannot rewind a slot.
		if (sequence < sequences[slot]) return false;
		boolean changed = ModuleRackMotion.starts(false, this.present, presence, slot,
						sequences[slot], sequence);
		if (changed) {
			double start = offset(slot, now);
			// A module that stays present under a new sequence, or was not visible, restarts from
			// 0.5 so the replacement slides in fully.
			if (present && (this.present & bit) != 0 && sequence != sequences[slot]) start = 0.5D;
			if (present && !visible(slot, now)) start = 0.5D;
			from[slot] = start;
			to[slot] = present ? 0.0D : 0.5D;
			starts[slot] = now;
			sequences[slot] = sequence;
		}
		// The level is clamped to 0..36 and updated only while present, so a removed module keeps
		// its last level while sliding out.
		if (present) levels[slot] = Math.max(0, Math.min(36, packedLevel));
		return true;
	}

	public double offset(int slot, double now) {
		return ModuleRackMotion.between(Math.max(0.0D, now - starts[slot]), from[slot], to[slot]);
	}

	public boolean occupied(int slot) {
		return (present & 1 << slot) != 0;
	}

	public boolean visible(int slot, double now) {
		return occupied(slot) ||
						now - starts[slot] < 10.0D && from[slot] != to[slot];
	}

	public boolean moving(int slot, double now) {
		return now - starts[slot] < 10.0D && from[slot] != to[slot];
	}

	public int level(int slot) {
		return levels[slot];
	}
}
