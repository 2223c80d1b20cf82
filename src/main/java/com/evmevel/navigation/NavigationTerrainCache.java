/*
 * Memoizes an expensive per-position color sampler. Colors are grouped by caller-supplied context
 * object, compared by identity, then by sample step, into 32 x 32 sample tiles. Each tile counts a
 * fixed TILE_BYTES against the budget and sits in one access-ordered LRU map, so adding a tile
 * past the budget evicts the least recently used ones. invalidate drops one context's tiles, clear
 * drops all of them, and public counters record hits, samples and evictions.
 */
package com.evmevel.navigation;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Least-recently-used cache of sampled terrain colors per generator and sample
 * step, kept in 32 x 32 sample tiles under a byte budget.
 */
public final class NavigationTerrainCache {
    public static final int SIDE = 32;
    public static final int TILE_BYTES = 4608;

    /**
     * All tiles of one context and step, plus the last tile used, so consecutive nearby lookups
     * skip the map.
     */
    private static final class Level {
        final Map<Long, Tile> tiles = new HashMap<>();
        Tile hot;
    }

    private static final class Tile {
        final Level level;
        final long key;
        final int x, z;
        final int[] colors = new int[SIDE * SIDE];
        /**
         * One bit per sample marks which colors are cached: 1024 samples in 16 longs.
         */
        final long[] known = new long[SIDE * SIDE / Long.SIZE];
        /**
         * Cleared on eviction or invalidation, so a stale hot pointer is never reused.
         */
        boolean retained = true;

        Tile(Level level, long key, int x, int z) {
            this.level = level;
            this.key = key;
            this.x = x;
            this.z = z;
        }
    }

    private static final class Context {
        /**
         * Levels keyed by step; empty levels and contexts remain until invalidate or clear.
         */
        final Map<Integer, Level> levels = new HashMap<>();
    }

    @FunctionalInterface
    public interface Sampler {
        int sample(int x, int z);
    }

    private final int budget;
    private int bytes;
    private final IdentityHashMap<Object, Context> contexts = new IdentityHashMap<>();
    /**
     * Access-ordered, so iteration starts at the least recently used tile, and lru.get moves a
     * tile to the most recent end.
     */
    private final LinkedHashMap<Tile, Boolean> lru = new LinkedHashMap<>(64, 0.75F, true);
    public long samples;
    public long hits;
    public long evictions;

    public NavigationTerrainCache(int budget) {
        // Must fit at least one tile, so a newly added tile is never evicted by the trim it
        // triggers.
        if (budget < TILE_BYTES)
            throw new IllegalArgumentException("Terrain cache budget");
        this.budget = budget;
    }

    public int retainedBytes() {
        return this.bytes;
    }

    /**
     * Color at the block position rounded down to the step grid, sampled on a
     * miss; the step must be a power of two up to 64.
     */
    public int sample(Object context, int blockX, int blockZ, int step, Sampler sampler) {
        if (step < 1 || step > 64 || (step & step - 1) != 0)
            throw new IllegalArgumentException("Terrain sample step");
        Context owner = this.contexts.get(context);
        if (owner == null) {
            owner = new Context();
            this.contexts.put(context, owner);
        }
        Level level = owner.levels.get(step);
        if (level == null) {
            level = new Level();
            owner.levels.put(step, level);
        }
        // floorDiv rounds negatives down: blockX -5 with step 4 is sample -2, in tile -1, at
        // column 30.
        int sampleX = Math.floorDiv(blockX, step);
        int sampleZ = Math.floorDiv(blockZ, step);
        int tileX = sampleX >> 5;
        int tileZ = sampleZ >> 5;
        Tile tile = level.hot;
        if (tile == null || !tile.retained || tile.x != tileX || tile.z != tileZ) {
            // Same packing as the tile coordinates: x in the high half, z masked into the low
            // half.
            long key = (long) tileX << 32 ^ tileZ & 0xffff_ffffL;
            tile = level.tiles.get(key);
            if (tile == null) {
                tile = new Tile(level, key, tileX, tileZ);
                level.tiles.put(key, tile);
                this.lru.put(tile, Boolean.TRUE);
                this.bytes += TILE_BYTES;
                // The new tile is the most recent in LRU order, so trim evicts older tiles first.
                trim();
            } else {
                // Lookup made only to refresh the access order.
                this.lru.get(tile);
            }
            level.hot = tile;
        }
        // Row-major index from 0 to 1023 within the tile, split into a word and a bit of known.
        int index = (sampleZ & 31) * 32 + (sampleX & 31);
        int word = index >>> 6;
        long bit = 1L << (index & 63);
        if ((tile.known[word] & bit) != 0L) {
            this.hits++;
            return tile.colors[index];
        }
        this.samples++;
        // The sampler receives the step-aligned block position, not the position the caller
        // passed.
        int color = sampler.sample(sampleX * step, sampleZ * step);
        /* The sentinel color is returned but never cached. */
        if (color != -4766024) {
            tile.colors[index] = color;
            tile.known[word] |= bit;
        }
        return color;
    }

    private void trim() {
        Iterator<Tile> iterator = this.lru.keySet().iterator();
        // Evicts from the least recently used end until the byte count fits the budget.
        while (this.bytes > this.budget && iterator.hasNext()) {
            Tile eviction = iterator.next();
            iterator.remove();
            eviction.retained = false;
            eviction.level.tiles.remove(eviction.key);
            if (eviction.level.hot == eviction)
                eviction.level.hot = null;
            this.bytes -= TILE_BYTES;
            this.evictions++;
        }
    }

    /** Drops every tile cached for the generator. */
    public void invalidate(Object context) {
        // Identity lookup: only the same context object matches.
        Context owner = this.contexts.remove(context);
        if (owner == null)
            return;
        for (Level level : owner.levels.values()) {
            for (Tile tile : level.tiles.values()) {
                // Only tiles still in the LRU are subtracted, which keeps bytes equal to tiles
                // held times TILE_BYTES.
                if (this.lru.remove(tile) != null)
                    this.bytes -= TILE_BYTES;
                tile.retained = false;
            }
            level.tiles.clear();
            level.hot = null;
        }
    }

    public void clear() {
        // Tiles are not flagged here, but dropping the contexts leaves no path to them.
        this.lru.clear();
        this.contexts.clear();
        this.bytes = 0;
    }
}
