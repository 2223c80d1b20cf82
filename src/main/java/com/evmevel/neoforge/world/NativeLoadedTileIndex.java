/*
 * Indexes loaded block entities of one class per level, bucketed into 8-block cubes, so a box can
 * be searched without scanning every tile. `add` files a tile under one bucket key and records a
 * `Member` (level, key, generation). `remove` undoes that and drops empty buckets and levels.
 * `visit` walks the buckets a box overlaps, or all members when that range is too large. Its
 * helper `deliver` re-checks each candidate against live chunk data and prunes stale tiles. Public
 * methods lock the index, and a static weak set lets `Lifecycle` drop a level's entries on unload.
 */
package com.evmevel.neoforge.world;

import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.world.SpatialBuckets;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class NativeLoadedTileIndex<T extends BlockEntity> {
    /**
     * A weak set, so an index with no other references drops out. Access goes through its own
     * lock.
     */
    private static final Set<NativeLoadedTileIndex<?>> ALL =
            Collections.newSetFromMap(new WeakHashMap<>());
    private static final Object[] EMPTY = new Object[0];
    private final Class<T> type;

    /**
     * Tiles are kept by identity. `snapshot` caches an array, cleared on every change, so
     * callbacks during a visit can add or remove tiles without disturbing the array being walked.
     */
    private static final class Bucket<T> {
        final Set<T> tiles = Collections.newSetFromMap(new IdentityHashMap<>());
        Object[] snapshot;

        Object[] snapshot() {
            if (snapshot == null) snapshot = tiles.toArray();
            return snapshot;
        }
    }

    private static final class WorldEntries<T> {
        final Long2ObjectOpenHashMap<Bucket<T>> buckets = new Long2ObjectOpenHashMap<>();
    }

    private record Member(Level level, long key, long generation) {}

    private final Map<Level, WorldEntries<T>> worlds = new IdentityHashMap<>();
    private final Map<T, Member> members = new IdentityHashMap<>();
    private Object[] allSnapshot = EMPTY;
    /**
     * Rises on each `add`. `visit` records it as a cutoff so tiles added or re-added mid-visit are
     * skipped.
     */
    private long generation;

    public NativeLoadedTileIndex(Class<T> type) {
        this.type = Objects.requireNonNull(type);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /**
     * Re-adding a tile moves it to its current bucket with a fresh generation. A tile whose level
     * is not open is removed instead. Arithmetic shifts floor negative values, so block (17, -3,
     * 8) goes to bucket (2, -1, 1).
     */
    public synchronized void add(T tile) {
        Objects.requireNonNull(tile);
        if (!type.isInstance(tile)) throw new IllegalArgumentException("Wrong indexed tile type");
        Level level = tile.getLevel();
        if (!NativeFluidWorld.open(level)) {
            remove(tile);
            return;
        }
        remove(tile);
        BlockPos pos = tile.getBlockPos();
        long key = SpatialBuckets.key(pos.getX() >> 3, pos.getY() >> 3, pos.getZ() >> 3);
        WorldEntries<T> entries = worlds.computeIfAbsent(level, ignored -> new WorldEntries<>());
        Bucket<T> bucket = entries.buckets.get(key);
        if (bucket == null) {
            bucket = new Bucket<>();
            entries.buckets.put(key, bucket);
        }
        bucket.tiles.add(tile);
        bucket.snapshot = null;
        members.put(tile, new Member(level, key, ++generation));
        allSnapshot = null;
    }

    /**
     * Unknown tiles are ignored.
     */
    public synchronized void remove(T tile) {
        Member member = members.remove(tile);
        if (member == null) return;
        WorldEntries<T> entries = worlds.get(member.level);
        if (entries != null) {
            Bucket<T> bucket = entries.buckets.get(member.key);
            if (bucket != null) {
                bucket.tiles.remove(tile);
                bucket.snapshot = null;
                if (bucket.tiles.isEmpty()) entries.buckets.remove(member.key);
            }
            // Dropping the empty level is what makes `hasMembers` turn false.
            if (entries.buckets.isEmpty()) worlds.remove(member.level);
        }
        allSnapshot = null;
    }

    private static boolean finite(AABB bounds) {
        return bounds != null
                && Double.isFinite(bounds.minX) && Double.isFinite(bounds.minY)
                && Double.isFinite(bounds.minZ) && Double.isFinite(bounds.maxX)
                && Double.isFinite(bounds.maxY) && Double.isFinite(bounds.maxZ);
    }

    /**
     * Flooring matches the `>> 3` used in `add`: x = -0.5 gives floor(-0.0625) = -1, the same
     * bucket as block -1. Results outside the int range clamp to its ends.
     */
    private static int coordinate(double value) {
        double bucket = Math.floor(value / 8.0D);
        return bucket < Integer.MIN_VALUE
                ? Integer.MIN_VALUE
                : bucket > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) bucket;
    }

    /**
     * Returns how many tiles reached the visitor; a null filter accepts all. An unopened level,
     * non-finite bounds or an unknown level returns 0 before the visitor is checked.
     */
    public synchronized int visit(Level level, AABB bounds, Predicate<? super T> filter,
                                  Consumer<? super T> visitor) {
        if (!NativeFluidWorld.open(level) || !finite(bounds)) return 0;
        Objects.requireNonNull(visitor);
        WorldEntries<T> entries = worlds.get(level);
        if (entries == null) return 0;
        long cutoff = generation;
        int x0 = coordinate(bounds.minX), x1 = coordinate(bounds.maxX);
        int y0 = coordinate(bounds.minY), y1 = coordinate(bounds.maxY);
        int z0 = coordinate(bounds.minZ), z1 = coordinate(bounds.maxZ);
        int count = 0;
        if (SpatialBuckets.excessive(x0, y0, z0, x1, y1, z1)) {
            // Too many buckets to walk: iterate members instead, while retaining exact
            // geometric filtering.
            if (allSnapshot == null) allSnapshot = members.keySet().toArray();
            return deliver(allSnapshot, level, bounds, filter, visitor, cutoff);
        }
        // Long counters keep `x++` from overflowing when an upper bound clamped to
        // `Integer.MAX_VALUE`.
        for (long x = x0; x <= x1; x++) for (long y = y0; y <= y1; y++)
            for (long z = z0; z <= z1; z++) {
                Bucket<T> bucket = entries.buckets.get(SpatialBuckets.key((int) x, (int) y, (int) z));
                if (bucket == null) continue;
                count += deliver(bucket.snapshot(), level, bounds, filter, visitor, cutoff);
                // Stops if a callback removed this level's entries or the level closed.
                if (worlds.get(level) != entries || !NativeFluidWorld.open(level)) return count;
            }
        return count;
    }

    /**
     * The candidates are a snapshot, so each one is re-checked against `members`.
     */
    private int deliver(Object[] candidates, Level level, AABB bounds,
                        Predicate<? super T> filter, Consumer<? super T> visitor, long cutoff) {
        int count = 0;
        for (Object candidate : candidates) {
            if (!NativeFluidWorld.open(level)) return count;
            T tile = type.cast(candidate);
            Member member = members.get(tile);
            // Skips tiles no longer indexed, filed under another level, or added after the cutoff.
            if (member == null || member.level != level || member.generation > cutoff) continue;
            if (tile.isRemoved() || tile.getLevel() != level) {
                remove(tile);
                continue;
            }
            BlockPos pos = tile.getBlockPos();
            // Buckets are coarse, so this exact test drops tiles in an overlapped bucket that lie
            // outside the box.
            if (!SpatialBuckets.intersectsTile(pos.getX(), pos.getY(), pos.getZ(),
                    bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ)
                    || filter != null && !filter.test(tile)) continue;
            // The filter may change the index; re-validate before any removal, then again
            // immediately before delivery.
            if (members.get(tile) != member || !NativeFluidWorld.open(level)) continue;
            // `getChunkNow` returns only an already loaded chunk. A null result skips the tile but
            // keeps it indexed.
            LevelChunk chunk = level.getChunkSource()
                    .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) continue;
            // A different block entity at the position means the indexed one is stale.
            if (chunk.getBlockEntities().get(pos) != tile) { remove(tile); continue; }
            if (members.get(tile) != member || !NativeFluidWorld.open(level)) continue;
            visitor.accept(tile);
            count++;
        }
        return count;
    }

    /**
     * Gives an immutable empty list when nothing matches, otherwise a fresh `ArrayList`.
     */
    public synchronized List<T> query(Level level, AABB bounds) {
        if (!NativeFluidWorld.open(level) || !finite(bounds) || !worlds.containsKey(level))
            return List.of();
        ArrayList<T> result = new ArrayList<>();
        visit(level, bounds, null, result::add);
        return result.isEmpty() ? List.of() : result;
    }

    /**
     * Checks only whether indexed buckets overlap the padded box, not tile positions. It can
     * return true when every tile in those buckets is outside the padding.
     */
    public synchronized boolean hasNearbyBuckets(Level level, AABB bounds, double padding) {
        if (!NativeFluidWorld.open(level) || !finite(bounds)
                || !Double.isFinite(padding) || padding < 0.0D) return false;
        WorldEntries<T> entries = worlds.get(level);
        if (entries == null) return false;
        int x0 = coordinate(bounds.minX - padding), x1 = coordinate(bounds.maxX + padding);
        int y0 = coordinate(bounds.minY - padding), y1 = coordinate(bounds.maxY + padding);
        int z0 = coordinate(bounds.minZ - padding), z1 = coordinate(bounds.maxZ + padding);
        // For an oversized range this reports whether the level has any bucket at all.
        if (SpatialBuckets.excessive(x0, y0, z0, x1, y1, z1)) return !entries.buckets.isEmpty();
        for (long x = x0; x <= x1; x++) for (long y = y0; y <= y1; y++)
            for (long z = z0; z <= z1; z++)
                if (entries.buckets.containsKey(SpatialBuckets.key((int) x, (int) y, (int) z)))
                    return true;
        return false;
    }

    public synchronized boolean hasMembers(Level level) {
        return NativeFluidWorld.open(level) && worlds.containsKey(level);
    }

    public synchronized int size() {
        return members.size();
    }

    /**
     * Only members still recorded under this level are dropped, so a tile already re-added
     * elsewhere keeps its entry.
     */
    private synchronized void forget(Level level) {
        WorldEntries<T> entries = worlds.remove(level);
        if (entries == null) return;
        for (Bucket<T> bucket : entries.buckets.values()) for (T tile : bucket.tiles) {
            Member member = members.get(tile);
            if (member != null && member.level == level) members.remove(tile);
        }
        allSnapshot = null;
    }

    @EventBusSubscriber(modid = "evmevel")
    public static final class Lifecycle {
        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            // Only `Level` instances can be index keys; other level accessors are ignored.
            if (!(event.getLevel() instanceof Level level)) return;
            List<NativeLoadedTileIndex<?>> indexes;
            synchronized (ALL) {
                // The copy lets `forget` run without holding the lock on `ALL` while each index's
                // own lock is taken.
                indexes = new ArrayList<>(ALL);
            }
            for (NativeLoadedTileIndex<?> index : indexes) index.forget(level);
        }
    }
}
