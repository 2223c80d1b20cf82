/*
 * Keeps values in access order under two budgets: a number of entries and a sum of byte sizes
 * given by the caller. On insert it evicts the least recently used entries until both budgets fit.
 * Every method is synchronized, and the running byte total changes on each put, eviction and
 * clear.
 */
package com.evmevel.client;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Access-ordered renderer cache constrained by entries and real retained bytes. */
final class BoundedRenderCache<K, V> {
    private final int entryLimit;
    private final long byteLimit;
    private final Map<K, Entry<V>> entries = new LinkedHashMap<>(16, 0.75F, true);
    private long bytes;

    BoundedRenderCache(int entryLimit, long byteLimit) {
        if (entryLimit < 1 || byteLimit < 1L) throw new IllegalArgumentException("Invalid render cache budget");
        this.entryLimit = entryLimit;
        this.byteLimit = byteLimit;
    }

    /**
     * A lookup counts as a use and moves the entry to the newest end.
     */
    synchronized V get(K key) {
        Entry<V> entry = entries.get(key);
        return entry == null ? null : entry.value;
    }

    /**
     * Any old entry for the key is removed first, so its bytes don't count against the new value.
     * A value larger than the whole byte budget is dropped and the key is left absent. Otherwise
     * the oldest entries are evicted until a slot is free and the new size fits. For example, with
     * a limit of 100, a total of 80 and a 30-byte value, eviction runs until the total is 70 or
     * less.
     */
    synchronized void put(K key, V value, long retainedBytes) {
        if (retainedBytes < 0L) throw new IllegalArgumentException("Negative retained size");
        Entry<V> previous = entries.remove(key);
        if (previous != null) bytes -= previous.bytes;
        if (retainedBytes > byteLimit) return;
        while (entries.size() >= entryLimit || bytes > byteLimit - retainedBytes) {
            Iterator<Entry<V>> oldest = entries.values().iterator();
            bytes -= oldest.next().bytes;
            oldest.remove();
        }
        entries.put(key, new Entry<>(value, retainedBytes));
        bytes += retainedBytes;
    }

    synchronized void clear() {
        entries.clear();
        bytes = 0L;
    }

    synchronized long retainedBytes() {
        return bytes;
    }

    synchronized int size() {
        return entries.size();
    }

    private static final class Entry<V> {
        final V value;
        final long bytes;

        Entry(V value, long bytes) {
            this.value = value;
            this.bytes = bytes;
        }
    }
}
