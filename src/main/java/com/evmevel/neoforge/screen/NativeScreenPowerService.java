/*
 * Collects Screen power work per level and settles it in one pass on the server thread. The work
 * covers topology changes, input changes, and roots whose power must be recomputed. A pass runs
 * right away from refresh and from query calls made on that thread, and otherwise at the end of
 * each level tick. Queues are only touched under the LEVELS lock; a pass snapshots and clears
 * them, then applies topology changes and input changes. It then computes and installs power
 * levels, publishes light, and finally publishes power for tiles whose installation succeeded.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.persistence.ScreenData;
import com.evmevel.screen.ScreenPowerQueries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Single native power transaction service for Screen work discovered during a Minecraft tick. */
@EventBusSubscriber(modid="evmevel")
public final class NativeScreenPowerService {
    private NativeScreenPowerService() {}

    /**
     * Levels and queued tiles are held weakly, so an unloaded level or a discarded tile does not
     * stay reachable through pending work.
     */
    private static final Map<ServerLevel, Pending> LEVELS = new WeakHashMap<>();

    private static final class Pending {
        final Set<NativeScreenEntity> roots = Collections.newSetFromMap(new WeakHashMap<>());
        final Set<NativeScreenEntity> topology = Collections.newSetFromMap(new WeakHashMap<>());
        final Set<NativeScreenEntity> inputs = Collections.newSetFromMap(new WeakHashMap<>());
        /**
         * Set while a drain of this level runs. A drain started from inside it returns at once,
         * and its queued work waits for the next drain.
         */
        boolean updating;
    }

    private static Pending pending(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, ignored -> new Pending());
    }

    /**
     * Only queues, so it does not check the thread. Every known joined member also becomes a root,
     * so the whole former group is recomputed on the next drain.
     */
    public static void queueTopology(NativeScreenEntity tile) {
        if (!(tile.getLevel() instanceof ServerLevel level)) return;
        synchronized (LEVELS) {
            Pending state = pending(level);
            state.topology.add(tile);
            state.roots.addAll(NativeScreenJoinedPower.knownMembers(tile));
            state.roots.add(tile);
        }
    }

    public static void refresh(NativeScreenEntity tile) {
        if (!(tile.getLevel() instanceof ServerLevel level)) return;
        // Throws off the server thread because it drains immediately.
        if (!level.getServer().isSameThread()) throw new IllegalStateException(
                "Screen power publication requires the server thread");
        synchronized (LEVELS) {
            Pending state = pending(level);
            state.roots.add(tile);
            state.inputs.add(tile);
        }
        drain(level);
    }

    public static void queryGetters(NativeScreenEntity tile, int mask) {
        if (tile.inert() || !(tile.getLevel() instanceof ServerLevel level)) return;
        // Skips queueing when the prepared queries for this mask need no physical power. Off the
        // server thread, the root waits for the next tick.
        if (!ScreenPowerQueries.needsPhysical(tile.preparedPowerQueries(), mask)) return;
        synchronized (LEVELS) {
            pending(level).roots.add(tile);
        }
        if (level.getServer().isSameThread()) drain(level);
    }

    public static void queryLight(NativeScreenEntity tile) {
        NativeScreenEntity.Visual current = tile.visual();
        if (current.inert() || !(tile.getLevel() instanceof ServerLevel level)) return;
        NativeScreenSettings settings = current.settings();
        ScreenData state = settings.scalar();
        // Reads controls 0 and 1, so the visual must carry at least two controls. Work is queued
        // only when the predicate says the light queries depend on physical power.
        if (!ScreenPowerQueries.lightQueriesPhysical(current.family(),
                settings.activation().data().mode, state.displayMode, state.redstoneEnabled,
                current.controls().get(0).enabled(), current.controls().get(1).enabled(),
                settings.channelLevel(), state.channelSignal)) return;
        synchronized (LEVELS) {
            pending(level).roots.add(tile);
        }
        if (level.getServer().isSameThread()) drain(level);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Runs at the end of every server level tick, picking up work queued off-thread or during
        // a nested drain.
        if (event.getLevel() instanceof ServerLevel level) drain(level);
    }

    /**
     * A tile counts as installed only if it is live in this level and its chunk is already loaded.
     * That chunk must also hold this exact instance with the same block state. getChunkNow never
     * loads a chunk.
     */
    private static boolean installed(ServerLevel level, NativeScreenEntity tile) {
        if (tile.inert() || tile.isRemoved() || tile.getLevel() != level) return false;
        BlockPos position = tile.getBlockPos();
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                position.getX() >> 4, position.getZ() >> 4);
        return chunk != null && chunk.getBlockEntities().get(position) == tile
                && chunk.getBlockState(position) == tile.getBlockState();
    }

    private static void drain(ServerLevel level) {
        // When channels are closed for the level, all of its queued work is discarded rather than
        // kept.
        if (!NativeRedstoneChannels.open(level)) {
            synchronized (LEVELS) { LEVELS.remove(level); }
            return;
        }
        Pending state;
        List<NativeScreenEntity> roots;
        List<NativeScreenEntity> topology;
        List<NativeScreenEntity> inputs;
        synchronized (LEVELS) {
            state = LEVELS.get(level);
            // Nothing runs without at least one root, even when the topology or input sets are
            // non-empty.
            if (state == null || state.updating || state.roots.isEmpty()) return;
            state.updating = true;
            roots = new ArrayList<>(state.roots);
            topology = new ArrayList<>(state.topology);
            inputs = new ArrayList<>(state.inputs);
            state.roots.clear();
            state.topology.clear();
            state.inputs.clear();
        }
        try {
            // Topology and input changes are applied before any level is computed, so the group
            // membership and inputs read below are current.
            for (NativeScreenEntity tile : topology) if (tile.getLevel() == level)
                NativeScreenJoinedPower.changed(tile);
            for (NativeScreenEntity tile : inputs) if (tile.getLevel() == level)
                NativeScreenJoinedPower.inputChanged(tile);
            IdentityHashMap<NativeScreenEntity, Integer> changed = new IdentityHashMap<>();
            // A root already assigned as a member of an earlier group is skipped, so each group's
            // level is computed once per drain.
            for (NativeScreenEntity root : roots) {
                if (changed.containsKey(root) || !installed(level, root)) continue;
                if (root.getBlockState().getBlock() instanceof NativeScreenBlock) {
                    int joined = NativeScreenJoinedPower.level(root);
                    for (NativeScreenEntity member : NativeScreenJoinedPower.members(root))
                        if (installed(level, member)) changed.put(member, joined);
                } else changed.put(root, NativeLoadedRedstonePower.level(level, root.getBlockPos()));
            }
            ArrayList<NativeScreenEntity> finalised = new ArrayList<>();
            for (Map.Entry<NativeScreenEntity, Integer> owned : changed.entrySet())
                if (owned.getKey().installPhysicalPower(owned.getValue())) finalised.add(owned.getKey());
            for (NativeScreenEntity tile : roots) NativeScreenLight.publish(tile);
            for (NativeScreenEntity tile : changed.keySet()) NativeScreenLight.publish(tile);
            // Installation is checked again right before publishing, after all the light calls
            // have run.
            for (NativeScreenEntity tile : finalised) if (installed(level, tile))
                tile.publishPower();
        } finally {
            // Cleared in finally so that an exception cannot leave updating set, which would make
            // every later drain of this level return early.
            synchronized (LEVELS) { state.updating = false; }
        }
    }
}
