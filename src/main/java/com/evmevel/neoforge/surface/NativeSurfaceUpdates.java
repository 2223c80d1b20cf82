/*
 * Keeps a per-level queue of surface entities whose group needs refreshing, and drains it after
 * each level tick. queue must be called on the server thread. settled removes an entity that no
 * longer needs processing. tick refreshes up to 32 entities per level per tick in insertion order
 * and forgets a level once its queue is empty. Unloading a level discards its queue.
 */
package com.evmevel.neoforge.surface;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeSurfaceUpdates {
    /**
     * The IdentityHashMap keys on the level instance itself. LinkedHashSet keeps
     * first-queued-first-processed order, and queuing the same entity twice keeps a single entry.
     */
    private static final Map<ServerLevel, LinkedHashSet<NativeSurfaceEntity>> PENDING = new IdentityHashMap<>();

    public static void queue(NativeSurfaceEntity tile) {
        // Entities in non-server levels, such as client levels, are ignored.
        if (tile.getLevel() instanceof ServerLevel level) {
            if (!level.getServer().isSameThread()) {
                throw new IllegalStateException("Surface update thread");
            }
            PENDING.computeIfAbsent(level, unused -> new LinkedHashSet<>()).add(tile);
        }
    }

    public static void settled(NativeSurfaceEntity tile) {
        if (tile.getLevel() instanceof ServerLevel level) {
            var pending = PENDING.get(level);
            if (pending != null) {
                pending.remove(tile);
            }
        }
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        var pending = PENDING.get(level);
        if (pending == null) {
            return;
        }
        // The cap spreads a large backlog over several ticks. For example, 70 queued entities are
        // processed as 32, 32 and 6 over three ticks.
        for (int count = 0; count < 32 && !pending.isEmpty(); count++) {
            var tile = pending.iterator().next();
            pending.remove(tile);
            // An entity is refreshed only if it is still the live block entity at its position.
            // Stale entries are dropped, not requeued.
            if (!tile.isRemoved()
                    && level.hasChunkAt(tile.getBlockPos())
                    && level.getBlockEntity(tile.getBlockPos()) == tile) {
                tile.refreshGroup();
            }
        }
        // Removing the empty set keeps the map holding only levels that still have work.
        if (pending.isEmpty()) {
            PENDING.remove(level);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Dropping the unloaded level's queue stops the static map from holding references to
            // that level and its entities.
            PENDING.remove(level);
        }
    }

    private NativeSurfaceUpdates() {}
}
