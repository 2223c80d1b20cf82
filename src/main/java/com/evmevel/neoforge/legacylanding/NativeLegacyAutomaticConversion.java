/*
 * Opt-in automatic migration of legacy landing-gear entities, enabled only by the system property
 * evmevel.autoConvertLandingGear. loaded tries to submit a migration request for a qualifying root
 * and, on success, records its identity for that server level. Any other outcome except a refusal
 * schedules a retry 40 game ticks later, which tick turns into a queued update through
 * NativeLegacyUpdates. Per-level state is created lazily and dropped when the level unloads.
 */
package com.evmevel.neoforge.legacylanding;

import com.evmevel.neoforge.transfer.NativeCellTransactions;

import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel")
final class NativeLegacyAutomaticConversion {
    /**
     * Read once at class initialization; only the value "true", ignoring case, enables conversion.
     */
    static final boolean ENABLED = Boolean.getBoolean("evmevel.autoConvertLandingGear");
    private static final int RETRY_TICKS = 40, RECENT_LIMIT = 8192;
    /**
     * Keyed by level identity; loaded creates entries and unload removes them.
     */
    private static final Map<ServerLevel, State> WORLDS = new IdentityHashMap<>();

    private NativeLegacyAutomaticConversion() {}

    private static final class State {
        /**
         * Insertion order makes the first element the oldest, so with RECENT_LIMIT 8192 the 8193rd
         * submission evicts the first.
         */
        final Set<UUID> submitted = new LinkedHashSet<>();
        /**
         * Weak keys mean an entity that is no longer referenced elsewhere leaves no retry entry
         * behind.
         */
        final Map<NativeLegacyLandingEntity, Long> retries = new WeakHashMap<>();
        void markSubmitted(UUID owner) {
            // Evict the oldest entry once the bounded history is full.
            if (submitted.size() >= RECENT_LIMIT) submitted.remove(submitted.iterator().next());
            submitted.add(owner);
        }
    }

    static boolean loaded(NativeLegacyLandingEntity root) {
        // Only imported, pristine roots whose progress equals targetDistance to within 0.0001
        // qualify.
        if (!ENABLED || !root.importedWheel() || !root.pristine()
                || Math.abs(root.progress() - root.targetDistance()) >= 0.0001) return false;
        ServerLevel world = (ServerLevel) root.getLevel();
        State state = WORLDS.computeIfAbsent(world, ignored -> new State());
        long now = world.getGameTime();
        // A retry time still in the future, or an identity already submitted, skips the attempt; a
        // missing entry reads as Long.MIN_VALUE, which is never later than now.
        if (state.retries.getOrDefault(root, Long.MIN_VALUE) > now || state.submitted.contains(root.identity())) return false;
        // With saving disabled, or when request returns null, control falls through to schedule a
        // retry.
        if (!world.noSave) try {
            NativeCellTransactions.Operation<?> operation = NativeLegacyMigration.request(root);
            if (operation != null) {
                state.retries.remove(root);
                state.markSubmitted(root.identity());
                return true;
            }
        } catch (IllegalArgumentException refused) {
            state.retries.remove(root);
            return false;
        }
        // A failed attempt at game time 1000, for example, stores 1040, and tick queues an update
        // at 1040 or later.
        state.retries.put(root, now + RETRY_TICKS);
        return false;
    }

    static void tick(NativeLegacyLandingEntity root) {
        if (!ENABLED || !root.importedWheel()) return;
        ServerLevel world = (ServerLevel) root.getLevel();
        State state = WORLDS.get(world);
        if (state == null) return;
        Long retry = state.retries.get(root);
        // The entry is removed before queueing, so each scheduled retry queues the entity only
        // once.
        if (retry != null && world.getGameTime() >= retry) {
            state.retries.remove(root);
            NativeLegacyUpdates.queue(root);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel world) WORLDS.remove(world);
    }
}
