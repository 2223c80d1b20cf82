/*
 * Defers work for copy controllers per server level and runs it from the level tick on the server
 * thread. `queue` records a controller in both maps. `tick` drains at most 16 pending controllers
 * per level per tick and calls `deferred` on those still installed. `login` queues again the
 * controllers whose actor is the joining player. `remove` and level unload drop entries, so no
 * unloaded controller is run.
 */
package com.evmevel.neoforge.copier;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeCopyUpdates {
    /**
     * The insertion-ordered set runs controllers first-queued-first, and ignores a second `queue`
     * of one already waiting. Levels are keyed by identity.
     */
    private static final Map<ServerLevel, LinkedHashSet<NativeCopyControllerEntity>> PENDING = new IdentityHashMap<>();
    /**
     * Unlike `PENDING`, these entries stay after being run, until `remove` or unload. That lets
     * `login` find them later.
     */
    private static final Map<ServerLevel, Set<NativeCopyControllerEntity>> LOADED = new IdentityHashMap<>();

    public static void queue(NativeCopyControllerEntity owner) {
        if (owner.getLevel() instanceof ServerLevel level) {
            // Both maps are plain unsynchronized collections, so any call from another thread is
            // refused.
            if (!level.getServer().isSameThread()) {
                throw new IllegalStateException("Copy update thread");
            }
            PENDING.computeIfAbsent(level, unused -> new LinkedHashSet<>()).add(owner);
            LOADED.computeIfAbsent(level, unused -> Collections.newSetFromMap(new IdentityHashMap<>())).add(owner);
        }
    }

    public static void remove(NativeCopyControllerEntity owner) {
        if (owner.getLevel() instanceof ServerLevel level) {
            LinkedHashSet<NativeCopyControllerEntity> pending = PENDING.get(level);
            if (pending != null) {
                pending.remove(owner);
            }
            Set<NativeCopyControllerEntity> loaded = LOADED.get(level);
            if (loaded != null) {
                loaded.remove(owner);
            }
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer actor) {
            // Only controllers in the level the player logs into are checked.
            Set<NativeCopyControllerEntity> loaded = LOADED.get(actor.serverLevel());
            if (loaded != null) {
                for (NativeCopyControllerEntity owner : loaded) {
                    if (actor.getUUID().equals(owner.actorId())) {
                        // Re-adding an owner already in `LOADED` leaves that set unchanged, so
                        // this loop is not disturbed while it iterates it.
                        queue(owner);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) {
            LinkedHashSet<NativeCopyControllerEntity> pending = PENDING.get(level);
            if (pending == null) {
                return;
            }
            // Caps the work per tick: 40 queued controllers run as 16, 16, then 8 over three
            // ticks. Each owner is removed before `deferred` runs, so a controller that queues
            // itself again goes to the back.
            for (int n = 0; n < 16 && !pending.isEmpty(); n++) {
                NativeCopyControllerEntity owner = pending.iterator().next();
                pending.remove(owner);
                // Controllers that are not installed are dropped without running.
                if (owner.installed()) {
                    owner.deferred();
                }
            }
            // Dropping the empty entry lets later ticks return early until something is queued
            // again.
            if (pending.isEmpty()) {
                PENDING.remove(level);
            }
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            PENDING.remove(level);
            LOADED.remove(level);
        }
    }

    private NativeCopyUpdates() {
    }
}
