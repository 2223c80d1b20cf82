/*
 * Tracks landing gear roots per server level against the chunks around them, and queues roots for
 * a deferred update when one of those chunks loads or unloads. `watch` registers a root in chunk
 * buckets, and `queue` and `topology` add tiles to a pending set that `tick` drains. `remove` and
 * `forget` undo registration, and a level unload drops its whole registry. An epoch counter rises
 * with every chunk load or unload in a tracked level and with each `topology` call, and callers
 * read it through `epoch`. Weak maps and references let unloaded tiles be collected without
 * explicit removal.
 */
package com.evmevel.neoforge.legacylanding;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Bounded link maintenance: chunk changes queue nearby roots, drained within a per-tick budget. */
@EventBusSubscriber(modid = "evmevel")
final class NativeLegacyUpdates {
    /**
     * Maximum watched roots per level.
     */
    private static final int MAX_ROOTS = 8192;
    /**
     * Maximum queued tiles per level; tiles beyond it are told through queueOverflow.
     */
    private static final int MAX_PENDING = 65_536;
    /**
     * Maximum tiles drained per level per tick.
     */
    private static final int BUDGET = 64;
    /**
     * Keyed by level identity; entries are dropped on level unload.
     */
    private static final Map<ServerLevel, Registry> WORLDS = new IdentityHashMap<>();

    static void queue(NativeLegacyLandingEntity tile) {
        if (!(tile.getLevel() instanceof ServerLevel level)) return;
        // The registry maps are unsynchronized, so queuing off the server thread is refused with
        // an exception.
        if (!level.getServer().isSameThread()) throw new IllegalStateException("Telescopic update thread");
        Registry world = WORLDS.computeIfAbsent(level, ignored -> new Registry());
        // At capacity, only tiles not already queued are refused.
        if (world.pending.size() >= MAX_PENDING && !world.pending.contains(tile)) {
            tile.queueOverflow(); return;
        }
        world.pending.add(tile);
    }

    /**
     * Creates the registry if absent, so an untracked level reports epoch 0.
     */
    static long epoch(ServerLevel level) { return WORLDS.computeIfAbsent(level, ignored -> new Registry()).epoch; }

    static void topology(NativeLegacyLandingEntity tile) {
        if (!(tile.getLevel() instanceof ServerLevel level)) return;
        WORLDS.computeIfAbsent(level, ignored -> new Registry()).epoch++;
        queue(tile); // still drained in bounded ticks
    }

    /**
     * Returns true when the tile is already watched or newly registered, and false only when the
     * registry is still full after purging collected roots.
     */
    static boolean watch(NativeLegacyLandingEntity tile) {
        ServerLevel level = (ServerLevel)tile.getLevel();
        Registry world = WORLDS.computeIfAbsent(level, ignored -> new Registry());
        if (world.roots.containsKey(tile)) return true;
        if (world.all.size() >= MAX_ROOTS) {
            // Drop collected roots first; refuse if the registry is still full.
            for (Entry stale : new ArrayList<>(world.all)) {
                if (stale.root.get() == null) forget(world, stale);
            }
            if (world.all.size() >= MAX_ROOTS) return false;
        }
        BlockPos position = tile.getBlockPos();
        Set<Long> chunks = new HashSet<>();
        // Covers the chunks touched by the tile's position plus or minus one block; the shift
        // floors negatives, so block X -1 spans chunk X -1 to 0, giving up to four chunks.
        for (int x = (position.getX() - 1) >> 4; x <= (position.getX() + 1) >> 4; x++)
            for (int z = (position.getZ() - 1) >> 4; z <= (position.getZ() + 1) >> 4; z++)
                chunks.add(ChunkPos.asLong(x, z));
        Entry entry = new Entry(tile, Set.copyOf(chunks));
        world.roots.put(tile, entry);
        world.all.add(entry);
        for (long chunk : chunks) {
            // Identity set: entries are removed by reference.
            world.chunks.computeIfAbsent(chunk, ignored -> Collections.newSetFromMap(new IdentityHashMap<>())).add(entry);
        }
        return true;
    }

    static void remove(NativeLegacyLandingEntity tile) {
        if (!(tile.getLevel() instanceof ServerLevel level)) return;
        Registry world = WORLDS.get(level);
        if (world == null) return;
        world.pending.remove(tile);
        Entry entry = world.roots.remove(tile);
        if (entry != null) forget(world, entry);
    }

    /**
     * Empty buckets are removed so the chunk map does not keep sets for chunks that no longer have
     * roots.
     */
    private static void forget(Registry world, Entry entry) {
        world.all.remove(entry);
        for (long chunk : entry.chunks) {
            Set<Entry> bucket = world.chunks.get(chunk);
            if (bucket != null) {
                bucket.remove(entry);
                if (bucket.isEmpty()) world.chunks.remove(chunk);
            }
        }
    }

    @SubscribeEvent public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Registry world = WORLDS.get(level);
        if (world == null) return;
        // Removed tiles count against the budget even when skipped; the order in which pending
        // tiles are drawn is unspecified.
        for (int updated = 0; updated < BUDGET && !world.pending.isEmpty(); updated++) {
            NativeLegacyLandingEntity tile = world.pending.iterator().next();
            world.pending.remove(tile);
            // Calls deferred only when the tile is not removed, its position is loaded, and it is
            // still the block entity at that position.
            if (!tile.isRemoved() && NativeLegacyLandingBlock.loaded(level, tile.getBlockPos())
                    && level.getBlockEntity(tile.getBlockPos()) == tile) tile.deferred();
        }
    }

    private static void changed(ChunkEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Registry world = WORLDS.get(level);
        if (world == null) return;
        // The epoch rises for any chunk event in a tracked level, even when no root watches that
        // chunk.
        world.epoch++;
        Set<Entry> bucket = world.chunks.get(event.getChunk().getPos().toLong());
        if (bucket == null) return;
        for (Iterator<Entry> iterator = bucket.iterator(); iterator.hasNext();) {
            NativeLegacyLandingEntity tile = iterator.next().root.get();
            // Cleared references are pruned through the iterator while the surviving tiles are
            // queued.
            if (tile == null) iterator.remove();
            else queue(tile);
        }
    }
    @SubscribeEvent public static void loaded(ChunkEvent.Load event) { changed(event); }
    @SubscribeEvent public static void unloaded(ChunkEvent.Unload event) { changed(event); }
    @SubscribeEvent public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) WORLDS.remove(level);
    }

    @SubscribeEvent public static void breaking(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
            || !(event.getState().getBlock() instanceof NativeLegacyLandingBlock)) return;
        NativeLegacyLandingEntity tile = NativeLegacyLandingBlock.owner(level, event.getPos());
        // Breaking is allowed only when an owner exists, is not inert, and its footprint is not
        // being changed at this position; every other landing gear block break is cancelled.
        if (tile != null && !tile.inert() && !NativeLegacyFootprints.mutating(level, event.getPos())) return;
        event.setCanceled(true);
    }

    /**
     * Per-level state: pending tiles awaiting tick, the root-to-entry map, chunk buckets of
     * entries, and every entry by identity for purging.
     */
    private static final class Registry {
        final Set<NativeLegacyLandingEntity> pending = Collections.newSetFromMap(new WeakHashMap<>());
        final Map<NativeLegacyLandingEntity, Entry> roots = new WeakHashMap<>();
        final Map<Long, Set<Entry>> chunks = new HashMap<>();
        final Set<Entry> all = Collections.newSetFromMap(new IdentityHashMap<>());
        long epoch;
    }

    private static final class Entry {
        final WeakReference<NativeLegacyLandingEntity> root;
        final Set<Long> chunks;
        Entry(NativeLegacyLandingEntity root, Set<Long> chunks) {
            this.root = new WeakReference<>(root);
            this.chunks = chunks;
        }
    }
    private NativeLegacyUpdates() {}
}
