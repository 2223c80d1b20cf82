/*
 * Static registry, guarded by the class lock, of which players each ramp operation holds, plus the
 * players the tick hook has reported. observedPhysicsHook records a player, and blocked answers
 * whether any operation holds them. available gates admission, acquire and release bracket an
 * operation, and unload drops holds for a level that goes away.
 */
package com.evmevel.neoforge.ramp;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Players a ramp operation is moving: their server ticks are skipped while held, so nothing moves
 * them between the operation's capture and commit. The hold only works where the player tick hook
 * runs, so a player whose hook has never been observed is not available to a ramp.
 */
public final class NativeRampPlayerHold {
    /** Operation id to the players it holds. */
    private static final Map<UUID, Set<UUID>> HOLDS = new HashMap<>();
    /** Players by id with the level they were held in, for unloading. */
    private static final Map<UUID, ServerLevel> LEVELS = new HashMap<>();
    /**
     * Weak keys let a player object be collected without an explicit removal; a player counts as
     * observed only after a tick has reported it.
     */
    private static final Set<ServerPlayer> OBSERVED = Collections.newSetFromMap(new WeakHashMap<>());

    private NativeRampPlayerHold() {
    }

    /** Called by the tick hook on every player tick, held or not. */
    public static synchronized void observedPhysicsHook(ServerPlayer player) {
        OBSERVED.add(player);
    }

    public static synchronized boolean blocked(ServerPlayer player) {
        UUID id = player.getUUID();
        // Scans every operation's set, so the cost grows with the number of open operations.
        for (Set<UUID> held : HOLDS.values()) if (held.contains(id)) return true;
        return false;
    }

    /** A living, non-spectating player whose ticks can be held and who is not held already. */
    public static synchronized boolean available(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && OBSERVED.contains(player) && !blocked(player);
    }

    /** Holds the players for the operation; refused as a whole when one is held by another. */
    public static synchronized void acquire(UUID operation, List<ServerPlayer> players) {
        // Acquiring again for the same operation is allowed: players it already holds don't count
        // as held by another.
        Set<UUID> mine = HOLDS.getOrDefault(operation, Set.of());
        for (ServerPlayer player : players) {
            // Every player is checked before anything is added, so a refused call leaves no
            // partial hold.
            if (blocked(player) && !mine.contains(player.getUUID())) {
                throw new IllegalStateException("Ramp player is held by another operation");
            }
        }
        Set<UUID> held = HOLDS.computeIfAbsent(operation, ignored -> new HashSet<>());
        for (ServerPlayer player : players) {
            held.add(player.getUUID());
            // The level is taken at acquire time; unload matches players by this entry.
            LEVELS.put(player.getUUID(), player.serverLevel());
        }
    }

    public static synchronized void release(UUID operation) {
        Set<UUID> held = HOLDS.remove(operation);
        // An unknown operation is ignored; acquire keeps each player id in at most one operation's
        // set, so removing its level entry cannot strand another hold.
        if (held != null) for (UUID id : held) LEVELS.remove(id);
    }

    /** Drops every hold on players of the unloading level. */
    public static synchronized void unload(ServerLevel level) {
        // Order matters: held sets are filtered while LEVELS still maps ids to this level, then
        // emptied operations are dropped, and only then are the level entries removed.
        for (Set<UUID> held : HOLDS.values()) held.removeIf(id -> LEVELS.get(id) == level);
        HOLDS.values().removeIf(Set::isEmpty);
        LEVELS.values().removeIf(value -> value == level);
    }
}
