/*
 * PENDING is filled by changed and drained by tick, each under the set's own lock.
 * ArmSurfaceActivity is therefore called at most once per client tick, with a deduplicated set of
 * positions.
 */
package com.evmevel.client;

import com.evmevel.gear.ArmSurfaceActivity;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Queues turntable surfaces changed in the client world and reports the positions of those
 * still loaded and in place to the arm activity at the end of the next client tick.
 */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class SurfaceArmClients {
    /**
     * Identity-based set: a tile object is queued only once however often it changes, whatever its
     * equals method does.
     */
    private static final Set<TileEntityTurntableSurface> PENDING =
        Collections.newSetFromMap(new IdentityHashMap<TileEntityTurntableSurface, Boolean>());

    public static void changed(TileEntityTurntableSurface tile) {
        // The handoff is notified in every case. Queueing happens only for a tile whose world is
        // set, has field_72995_K true and is not a VehicleWorld.
        SurfaceArmHandoff.changed(tile);
        if (tile.func_145831_w() == null || !tile.func_145831_w().field_72995_K
                || tile.func_145831_w() instanceof VehicleWorld) return;
        synchronized (PENDING) { PENDING.add(tile); }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase drains the queue, so each tick reports once.
        if (event.phase != TickEvent.Phase.END) return;
        World runtimeWorld = Minecraft.func_71410_x().field_71441_e;
        Set<BlockPos> positions = new HashSet<BlockPos>();
        synchronized (PENDING) {
            for (TileEntityTurntableSurface tile : PENDING) {
                // Skips tiles that belong to another world, are marked invalid, sit in an unloaded
                // area, or have been replaced at their position.
                if (runtimeWorld != null && tile.func_145831_w() == runtimeWorld
                        && !tile.func_145837_r()
                        && runtimeWorld.func_175667_e(tile.func_174877_v())
                        && runtimeWorld.func_175625_s(tile.func_174877_v()) == tile) {
                    positions.add(tile.func_174877_v().func_185334_h());
                }
            }
            // The set is cleared whether or not its entries passed, so dropped tiles are not
            // retried.
            PENDING.clear();
        }
        // Called outside the lock, and not called at all when no position survived.
        if (!positions.isEmpty()) ArmSurfaceActivity.surfaceChanged(runtimeWorld, positions);
    }

    private SurfaceArmClients() {}
}
