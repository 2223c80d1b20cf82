/*
 * Keeps, per world, the positions that canopy and ramp controller tile entities wait on, and calls
 * them back when one of those positions changes. A waiter registers through waitingCanopy or
 * waitingRamp, which first drop its old entries. changed then takes the whole list at a position
 * and asks each waiter that is still valid to retry. Entries are one-shot, so a waiter must
 * register again to hear of a later change.
 */
package com.evmevel.ramp;

import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityRampController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Runtime-only coordination between a Canopy and its ramps. */
public final class RampCanopyCoordination {
    /** Per world: watched position -> tile entities waiting for a change there. */
    private static final Map<World, Map<BlockPos, List<WeakReference<TileEntity>>>> WAITERS =
            new WeakHashMap<>();

    private RampCanopyCoordination() {}

    public static void waitingCanopy(TileEntityCanopy canopy, Set<BlockPos> cubes) {
        // Clearing first makes a new call replace the previous set of positions instead of adding
        // to it.
        clearCanopyWait(canopy);
        observe(canopy, cubes);
    }

    public static void waitingRamp(TileEntityRampController ramp, Set<BlockPos> cubes) {
        clearRampWait(ramp);
        observe(ramp, cubes);
    }

    private static void observe(TileEntity owner, Set<BlockPos> cubes) {
        // Nothing is registered when func_145831_w() is null or its field_72995_K flag is set;
        // changed ignores a world with that flag too.
        if (owner.func_145831_w() == null || owner.func_145831_w().field_72995_K) return;
        Map<BlockPos, List<WeakReference<TileEntity>>> map = WAITERS.computeIfAbsent(
                owner.func_145831_w(), world -> new HashMap<>());
        // Only weak references are stored, so the registry does not keep a tile entity alive.
        for (BlockPos cube : cubes)
            map.computeIfAbsent(cube.func_185334_h(), key -> new ArrayList<>())
                    .add(new WeakReference<>(owner));
    }

    public static void clearCanopyWait(TileEntityCanopy canopy) {
        clear(canopy);
    }

    public static void clearRampWait(TileEntityRampController ramp) {
        clear(ramp);
    }

    private static void clear(TileEntity owner) {
        Map<BlockPos, List<WeakReference<TileEntity>>> map = WAITERS.get(owner.func_145831_w());
        if (map == null) return;
        map.values().removeIf(list -> {
            // Also drops references whose tile entity has been collected, and removes empty lists
            // and then an empty world map.
            list.removeIf(reference -> reference.get() == null || reference.get() == owner);
            return list.isEmpty();
        });
        if (map.isEmpty()) WAITERS.remove(owner.func_145831_w());
    }

    public static void changed(World world, BlockPos cube) {
        if (world == null || world.field_72995_K) return;
        Map<BlockPos, List<WeakReference<TileEntity>>> map = WAITERS.get(world);
        if (map == null) return;
        // The list is removed before any callback, so a waiter that registers again during its
        // retry gets a new list, and the list being walked does not change.
        List<WeakReference<TileEntity>> waiters = map.remove(cube);
        if (map.isEmpty()) WAITERS.remove(world);
        if (waiters == null) return;
        for (WeakReference<TileEntity> reference : waiters) {
            TileEntity waiter = reference.get();
            // Skips a waiter that is gone or func_145837_r(), belongs to another world, sits at a
            // position failing func_175667_e, or is no longer what func_175625_s returns there.
            if (waiter == null || waiter.func_145837_r() || waiter.func_145831_w() != world
                    || !world.func_175667_e(waiter.func_174877_v())
                    || world.func_175625_s(waiter.func_174877_v()) != waiter) continue;
            if (waiter instanceof TileEntityCanopy)
                ((TileEntityCanopy) waiter).retryReservationClose();
            else if (waiter instanceof TileEntityRampController)
                ((TileEntityRampController) waiter).retryCanopyCommand();
        }
    }
}
