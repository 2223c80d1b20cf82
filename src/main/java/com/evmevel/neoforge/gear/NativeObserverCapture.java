/*
 * Provides two helpers. breakBlocked posts a NeoForge break event to ask whether a player may
 * break a block; for observer core or part blocks it records the event in a thread-local first, so
 * listeners can recognise it through isProbe. complete expands a selection of positions to every
 * cell of each formed observer it touches, and throws when any part is unloaded, unavailable or
 * over the cell budget.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.navigation.observer.NativeObserverAccess;
import com.evmevel.neoforge.navigation.observer.NativeObserverBindings;
import com.evmevel.neoforge.navigation.observer.NativeObserverCoreBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverDesigns;
import com.evmevel.neoforge.navigation.observer.NativeObserverEntity;
import com.evmevel.neoforge.navigation.observer.NativeObserverFormation;
import com.evmevel.neoforge.navigation.observer.NativeObserverPartBlock;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Extends an arm selection to whole formed observers and probes block-break permission for observer blocks. */
public final class NativeObserverCapture {
    /**
     * Marks the probe event this thread is currently posting, and a nested earlier value is
     * restored afterwards.
     */
    private static final ThreadLocal<Probe> PROBE = new ThreadLocal<>();

    private record Probe(BlockEvent.BreakEvent event, ServerLevel world, ServerPlayer actor) {}

    private NativeObserverCapture() {}

    public static boolean isProbe(BlockEvent.BreakEvent event) {
        Probe p = PROBE.get();
        // Matches the event, level and player by identity, so an equal but separate event is not
        // treated as a probe.
        return p != null && p.event == event && event.getLevel() == p.world && event.getPlayer() == p.actor;
    }

    public static boolean breakBlocked(ServerPlayer actor, ServerLevel world, BlockPos pos, BlockState state) {
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(world, pos, state, actor);
        if (!(state.getBlock() instanceof NativeObserverCoreBlock) && !(state.getBlock() instanceof NativeObserverPartBlock)) {
            // Other blocks are posted without a probe marker.
            return NeoForge.EVENT_BUS.post(event).isCanceled();
        }
        Probe previous = PROBE.get();
        PROBE.set(new Probe(event, world, actor));
        try { return NeoForge.EVENT_BUS.post(event).isCanceled(); }
        finally { if (previous == null) PROBE.remove(); else PROBE.set(previous); }
    }

    static Set<BlockPos> complete(ServerLevel world, Set<BlockPos> selected) {
        LinkedHashSet<NativeObserverEntity> roots = new LinkedHashSet<>();
        for (BlockPos p : selected) {
            // Every selected position must be loaded, whether or not it is an observer block.
            if (!NativeObserverFormation.loaded(world, p)) throw new IllegalArgumentException("Load the complete attachment before moving it");
            BlockState state = world.getBlockState(p);
            if (!(state.getBlock() instanceof NativeObserverCoreBlock) && !(state.getBlock() instanceof NativeObserverPartBlock)) continue;
            NativeObserverEntity root = NativeObserverBindings.ownerAt(world, p);
            if (root == null || root.inert() || !root.available()) throw new IllegalArgumentException("Load the complete observer before moving it");
            // Unformed observers pass the checks but add no extra cells. The LinkedHashSet counts
            // a root once even when several of its parts are selected.
            if (root.formed()) roots.add(root);
        }
        // With no formed observer involved, the original set is returned unchanged.
        if (roots.isEmpty()) return selected;
        // The TreeSet relies on the natural ordering of BlockPos and removes duplicates between
        // the selection and the observer cells.
        TreeSet<BlockPos> result = new TreeSet<>(); result.addAll(selected);
        for (NativeObserverEntity root : roots) {
            NativeObserverDesigns.Design d = root.design();
            // Walks the whole design box, so a 3 by 3 by 3 design adds up to 27 cells.
            for (int x = 0; x < d.width(); x++) for (int y = 0; y < d.height(); y++) for (int z = 0; z < d.depth(); z++) {
                BlockPos p = root.cell(x, y, z);
                if (!NativeObserverAccess.member(root, p)) throw new IllegalArgumentException("Load every owned observer member before moving it");
                result.add(p);
                // Checked after each insertion, so the 8192 limit also counts the originally
                // selected cells.
                if (result.size() > 8192) throw new IllegalArgumentException("Observer attachment exceeds the arm cell budget");
            }
        }
        return Set.copyOf(result);
    }
}
