/*
 * Caches porthole outlines by size, shape and border, and caches each cell's slice by outline and
 * cell. Both maps are access-ordered LinkedHashMaps capped at LIMIT entries, so a lookup refreshes
 * an entry and an insertion beyond the cap evicts the least recently used one. Every map access is
 * synchronized, because an access-ordered map reorders itself even on reads.
 */
package com.evmevel.client;

import com.evmevel.surface.WindowOutline;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shared porthole outlines and their cell slices, kept by size, shape and border (least recently used out). */
final class PortholeGeometryCache {
    /**
     * The cap applies to each map separately: up to 256 outlines and 256 slices.
     */
    private static final int LIMIT = 256;
    private static final Map<List<Integer>, PortholeHex> OUTLINES = lru();
    private static final Map<List<Object>, WindowOutline.Slice> SLICES = lru();

    private PortholeGeometryCache() {
    }

    private static <K, V> Map<K, V> lru() {
        // Access order true makes every get or computeIfAbsent move the entry to the newest end,
        // so eviction removes the least recently used entry.
        return new LinkedHashMap<K, V>(64, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // Checked after each insertion, so a map grows to 257 for an instant and then
                // drops its eldest entry.
                return size() > LIMIT;
            }
        };
    }

    static synchronized PortholeHex outline(int columns, int rows, int shape, int border) {
        // Equal argument values give equal lists, so repeated calls with the same four ints share
        // one PortholeHex.
        return OUTLINES.computeIfAbsent(Arrays.asList(columns, rows, shape, border),
                key -> new PortholeHex(columns, rows, shape, border));
    }

    static WindowOutline.Slice slice(int columns, int rows, int shape, int border, int column, int row) {
        return slice(columns, rows, shape, border, column, row, outline(columns, rows, shape, border));
    }

    /** The cell's slice of the outline, which must be the one outline(columns, rows, shape, border) gives. */
    static synchronized WindowOutline.Slice slice(int columns, int rows, int shape, int border, int column, int row,
            PortholeHex outline) {
        // The outline object is part of the key, so slices are shared only when callers pass the
        // outline that outline() returned.
        List<Object> key = Arrays.<Object>asList(outline, column, row);
        WindowOutline.Slice slice = SLICES.get(key);
        if (slice == null) SLICES.put(key, slice = outline.slice(column, row));
        return slice;
    }
}
