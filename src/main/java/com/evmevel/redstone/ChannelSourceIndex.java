/*
 * Indexes signal sources by position, range and level, and at(x, y, z) returns the highest level
 * among active sources whose range reaches that point. A finite-range source sits in one cell of
 * the grid tier picked by its range, inside a Bucket that groups sources by level, while
 * range-zero sources share the single infinite bucket that every query reads. at gathers the
 * infinite bucket and 27 cells per tier, then walks levels downward and returns on the first hit.
 * strengths counts sources per level for maximum(), and QueryContext lends reusable bucket arrays
 * and counts the work done.
 */
package com.evmevel.redstone;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Spatial source index with per-level buckets; range zero sources are kept in a separate unlimited bucket.
 */
public class ChannelSourceIndex<M, S extends ChannelSourceIndex.SourceSnapshot> {
    public interface SourceSnapshot {
        int x();

        int y();

        int z();

        int range();

        int level();
    }

    public abstract static class QueryContext<M> {
        /**
         * Raised by at once per probed cell and once per tested source.
         */
        public long sourceBuckets;
        public long sourceCandidates;

        /**
         * Whether an indexed source currently counts as active.
         */
        protected abstract boolean active(M source);

        /**
         * Arrays of 82 slots reused across at calls on this context; at keeps at most 8.
         */
        private final ArrayDeque<Bucket<M>[]> queryBuffers = new ArrayDeque<Bucket<M>[]>();
    }

    private final QueryContext<M> stats;

    private static final class Bucket<M> {
        /**
         * The level is the index, so only levels 0..15 fit; a larger level throws
         * ArrayIndexOutOfBoundsException.
         */
        final Set<M>[] levels = new Set[16];
        /**
         * Highest level holding a set, or 0; add raises it, and remove walks it down past empty
         * slots.
         */
        int maximum;

        void add(M source, int level) {
            if (levels[level] == null) {
                levels[level] = identitySet();
            }
            levels[level].add(source);
            maximum = Math.max(maximum, level);
        }

        void remove(M source, int level) {
            Set<M> set = levels[level];
            if (set != null) {
                set.remove(source);
                if (set.isEmpty()) {
                    levels[level] = null;
                }
            }
            // With levels 3 and 9 occupied, removing the last level-9 source lowers maximum from 9
            // to 3.
            while (maximum > 0 && levels[maximum] == null) {
                maximum--;
            }
        }
    }

    private final Map<M, S> all = new IdentityHashMap<M, S>();
    /**
     * Counts include unlimited-range sources and ignore position and activity.
     */
    private final int[] strengths = new int[16];
    private final Map<Long, Bucket<M>>[] grids = grids();
    private final Bucket<M> infinite = new Bucket<M>();

    public ChannelSourceIndex(QueryContext<M> stats) {
        this.stats = stats;
    }

    private static <M> Map<Long, Bucket<M>>[] grids() {
        return new Map[]{new HashMap<Long, Bucket<M>>(), new HashMap<Long, Bucket<M>>(), new HashMap<Long, Bucket<M>>()};
    }

    private static <M> Set<M> identitySet() {
        return Collections.<M>newSetFromMap(new IdentityHashMap<M, Boolean>());
    }

    private static long key(SourceSnapshot pos, int size) {
        return ChannelSpatialPolicy.key(pos.x(), pos.y(), pos.z(), size);
    }

    private static boolean inside(SourceSnapshot pos, int x, int y, int z) {
        int radius = pos.range();
        return radius == 0 || ChannelSpatialPolicy.finiteContains(pos.x(), pos.y(), pos.z(), x, y, z, radius);
    }

    public final S source(M source) {
        return all.get(source);
    }

    public final boolean isEmpty() {
        return all.isEmpty();
    }

    public final void put(M source, S pos) {
        // Removing first lets a re-put with a new level or range leave nothing under the old
        // values and keeps strengths from counting the source twice.
        remove(source);
        all.put(source, pos);
        int level = pos.level();
        int radius = pos.range();
        strengths[level]++;
        if (radius == 0) {
            infinite.add(source, level);
            return;
        }
        int tier = ChannelSpatialPolicy.tier(radius);
        // The cell comes from the source's own position in the tier chosen by its range: radius 10
        // gives tier 0, and x -1 falls in cell -1 through floorDiv.
        long key = key(pos, ChannelSpatialPolicy.cellSize(tier));
        Bucket<M> bucket = grids[tier].get(key);
        if (bucket == null) {
            bucket = new Bucket<M>();
            grids[tier].put(key, bucket);
        }
        bucket.add(source, level);
    }

    public final void remove(M source) {
        S old = all.remove(source);
        if (old == null) {
            return;
        }
        int level = old.level();
        // Finding the bucket again relies on the stored snapshot still reporting the position,
        // range and level it had at put.
        int radius = old.range();
        strengths[level]--;
        if (radius == 0) {
            infinite.remove(source, level);
            return;
        }
        int tier = ChannelSpatialPolicy.tier(radius);
        long key = key(old, ChannelSpatialPolicy.cellSize(tier));
        Bucket<M> bucket = grids[tier].get(key);
        if (bucket == null) {
            return;
        }
        bucket.remove(source, level);
        // A cell is dropped once no level above zero remains in it; at never reads level zero.
        if (bucket.maximum == 0) {
            grids[tier].remove(key);
        }
    }

    public final int at(int x, int y, int z) {
        // Borrow a pooled array if one exists; otherwise allocate a fresh one.
        Bucket<M>[] buckets = stats.queryBuffers.pollFirst();
        if (buckets == null) {
            // Unlimited bucket plus 27 neighbouring cells in each of the three tiers.
            @SuppressWarnings("unchecked")
            Bucket<M>[] fresh = new Bucket[82];
            buckets = fresh;
        }
        int count = 0;
        int top = 0;
        try {
            // The infinite bucket joins the scan only when it holds a level above zero.
            if (infinite.maximum > 0) {
                buckets[count++] = infinite;
                top = infinite.maximum;
            }
            // All three tiers are probed because a source's tier follows its own range, not the
            // query point.
            for (int tier = 0; tier < 3; tier++) {
                int size = ChannelSpatialPolicy.cellSize(tier);
                int cx = Math.floorDiv(x, size);
                int cy = Math.floorDiv(y, size);
                int cz = Math.floorDiv(z, size);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            stats.sourceBuckets++;
                            Bucket<M> bucket = grids[tier].get(ChannelSpatialPolicy.packedCell(cx + dx, cy + dy, cz + dz));
                            if (bucket == null) {
                                continue;
                            }
                            buckets[count++] = bucket;
                            top = Math.max(top, bucket.maximum);
                        }
                    }
                }
            }
            // Levels are walked downward so the first hit is the answer: if level-12 sources are
            // all out of range and a level-7 source reaches, the level-12 sources are tested and
            // then 7 is returned.
            for (int level = top; level > 0; level--) {
                for (int i = 0; i < count; i++) {
                    Bucket<M> bucket = buckets[i];
                    if (bucket.maximum < level || bucket.levels[level] == null) {
                        continue;
                    }
                    for (M source : bucket.levels[level]) {
                        stats.sourceCandidates++;
                        S pos = all.get(source);
                        // inside treats range zero as unlimited; whether a source is active is
                        // decided by the context.
                        if (pos != null && stats.active(source) && inside(pos, x, y, z)) {
                            return level;
                        }
                    }
                }
            }
            return 0;
        } finally {
            // Clearing the slots keeps pooled arrays from holding buckets; the array goes back
            // only while the pool has fewer than 8.
            Arrays.fill(buckets, null);
            if (stats.queryBuffers.size() < 8) {
                stats.queryBuffers.addFirst(buckets);
            }
        }
    }

    public final int maximum() {
        // Highest level with any indexed source, ignoring range, position and activity.
        for (int level = 15; level > 0; level--) {
            if (strengths[level] > 0) {
                return level;
            }
        }
        return 0;
    }

}
