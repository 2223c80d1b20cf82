package com.evmevel.copier.core;

/** Material-withdrawal simulation over a copy of the available counts. */
public final class MaterialWithdrawal {
	public interface Matcher {
		/** Return whether the current inventory slot can satisfy the required entry. */
		boolean matches(int required, int slot);
	}

	public static final class Missing extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		private Missing(int need, long count) {
			super("Missing construction material");
			this.need = need;
			this.count = count;
		}

		public final int need;
		public final long count;
	}

	/** Consume need counts in order, or throw Missing without retaining withdrawals. */
	public static int[] remaining(long[] needed, int[] available, Matcher matcher) {
		// Caps the work at 32768 × 8192 matcher calls.
		if (needed.length > 32768 || available.length > 8192)
			throw new IllegalArgumentException("Construction material bounds");
		// The caller's array is untouched, even when Missing is thrown.
		int[] working = available.clone();
		for (int count : working)
			if (count < 0) throw new IllegalArgumentException("Negative material slot");
		for (int required = 0; required < needed.length; required++) {
			long count = needed[required];
			if (count < 0L) throw new IllegalArgumentException("Negative material cost");
			// Greedy in slot order, so earlier requirements take from the lowest matching slots
			// first.
			for (int slot = 0; slot < working.length && count > 0L; slot++) {
				if (working[slot] == 0 || !matcher.matches(required, slot)) continue;
				// Fits in an int because it never exceeds working[slot].
				int taken = (int) Math.min(count, working[slot]);
				working[slot] -= taken;
				count -= taken;
			}
			// Reports the requirement index and the unmet remainder.
			if (count > 0L) throw new Missing(required, count);
		}
		return working;
	}

	private MaterialWithdrawal() { }
}
