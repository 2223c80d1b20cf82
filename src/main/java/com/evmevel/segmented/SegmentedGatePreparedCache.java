/*
 * Caches one prepared value per integer (x, y, z) position, along with weak references to the
 * owner and revision it was made for and a byte charge. put evicts entries in access order until
 * both the byte budget and the entry limit hold. get returns a value only while its entry is still
 * marked valid and both references are identical to the arguments. changed only flags nearby
 * entries as invalid, so they keep counting against the budget until they are overwritten, evicted
 * or cleared. Every query reuses one mutable lookup key rather than allocating a new one.
 */
package com.evmevel.segmented;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** Position-keyed cache of prepared values with a byte budget and least-recently-used eviction. */
public final class SegmentedGatePreparedCache<K, V> {
	/**
	 * Fixed overhead charged for each entry on top of the caller's valueBytes.
	 */
	private static final int ENTRY_BYTES = 384;
	private final int budget, limit;
	/**
	 * Access order (the third argument is true) makes iteration start at the least recently used
	 * entry, and get counts as an access.
	 */
	private final LinkedHashMap<Position, Entry<K, V>> entries = new LinkedHashMap<>(64, .75F, true);
	/**
	 * Reused probe key for lookups only; stored keys are always fresh Position objects, because a
	 * key inside the map must never change.
	 */
	private final Position lookup = new Position(0, 0, 0);
	private final int baseBytes;
	private int retained;

	public SegmentedGatePreparedCache(int budget, int limit) {
		if (limit < 1 || limit > 8192)
			throw new IllegalArgumentException("Gate prepared cache capacity");
		// Rounds the table size up by doubling until it holds limit entries at 0.75 load. For
		// limit 100: 64 gives 48, 128 gives 96, so 256 is chosen and baseBytes is 512 + 2048 =
		// 2560.
		int capacity = 64;
		while (capacity * .75 < limit)
			capacity *= 2;
		baseBytes = 512 + capacity * 8;
		// The budget must cover the fixed base plus at least one entry with a zero-byte value.
		if (budget < baseBytes + ENTRY_BYTES)
			throw new IllegalArgumentException("Gate prepared cache byte capacity");
		this.budget = budget;
		this.limit = limit;
	}

	/** Returns a value only if owner, revision, and local invalidation all still match. */
	public V get(K owner, int x, int y, int z, Object revision) {
		lookup.set(x, y, z);
		Entry<K, V> entry = entries.get(lookup);
		// Uses reference identity; once a weak reference is cleared, it no longer matches any
		// non-null owner or revision.
		return entry != null && entry.valid && entry.owner.get() == owner && entry.revision.get() == revision ? entry.value : null;
	}

	public void put(K owner, int x, int y, int z, Object revision, V value, int valueBytes) {
		// This upper bound guarantees a single new entry always fits once every other entry has
		// been evicted.
		if (owner == null || value == null || valueBytes < 0 || valueBytes > budget - baseBytes - ENTRY_BYTES)
			throw new IllegalArgumentException("Gate prepared value budget");
		lookup.set(x, y, z);
		// Removing the old entry first returns its bytes before eviction runs; re-inserting it
		// also makes it the most recently used entry.
		Entry<K, V> old = entries.remove(lookup);
		if (old != null)
			retained -= old.bytes;
		int bytes = ENTRY_BYTES + valueBytes;
		// Long arithmetic keeps the sum from overflowing. The test uses >= limit so that one slot
		// is left free for the entry added below.
		while (!entries.isEmpty() && ((long) baseBytes + retained + bytes > budget || entries.size() >= limit)) {
			Iterator<Entry<K, V>> it = entries.values().iterator();
			retained -= it.next().bytes;
			it.remove();
		}
		// Stores a new key object because lookup will be mutated by later calls.
		entries.put(new Position(x, y, z), new Entry<>(owner, revision, value, bytes));
		retained += bytes;
	}

	/** Invalidates the 32-cell columns starting at this position and at its four horizontal neighbours. */
	public void changed(int x, int y, int z) {
		// Direction 0 is the position itself, and 1 to 4 are +x, -x, +z, -z. Each column covers y
		// up to y+31, so one call makes 160 probes.
		for (int direction = 0; direction < 5; ++direction) {
			int nx = x + (direction == 1 ? 1 : direction == 2 ? -1 : 0);
			int nz = z + (direction == 3 ? 1 : direction == 4 ? -1 : 0);
			for (int dy = 0; dy < 32; ++dy) {
				lookup.set(nx, y + dy, nz);
				Entry<K, V> entry = entries.get(lookup);
				if (entry != null)
					entry.valid = false;
			}
		}
	}
	public int retainedBytes() { return baseBytes + retained; }
	public int size() { return entries.size(); }
	/**
	 * Only the entry bytes are reset; baseBytes stays part of retainedBytes.
	 */
	public void clear() { entries.clear(); retained = 0; }

	/**
	 * The owner and revision are held weakly, so the cache does not keep them reachable.
	 */
	private static final class Entry<K, V> {
		final WeakReference<K> owner;
		final WeakReference<Object> revision;
		final V value;
		final int bytes;
		boolean valid = true;

		Entry(K owner, Object revision, V value, int bytes) {
			this.owner = new WeakReference<>(owner);
			this.revision = new WeakReference<>(revision);
			this.value = value;
			this.bytes = bytes;
		}
	}

	private static class Position {
		int x, y, z;

		Position(int x, int y, int z) {
			set(x, y, z);
		}

		void set(int x, int y, int z) {
			this.x = x;
			this.y = y;
			this.z = z;
		}

		@Override
		public int hashCode() {
			// Mixes x and z with large multipliers and then folds in y; this stays consistent with
			// equals, which compares all three coordinates.
			int h = x * 73428767 ^ z * 912931;
			return h * 31 + y;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Position))
				return false;
			Position p = (Position) other;
			return x == p.x && y == p.y && z == p.z;
		}
	}
}
