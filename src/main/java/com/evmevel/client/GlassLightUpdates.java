/*
 * Collects programmable glass tiles whose light needs refreshing and refreshes them at the end of
 * each client tick. schedule only adds to a set under the class lock. drain copies and clears that
 * set under the same lock, then refreshes outside it. A world unload drops queued tiles belonging
 * to that world.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Defers light refreshes of glass tiles to the end of the client tick. */
public final class GlassLightUpdates {
    /**
     * Weak keys let a queued tile be discarded once nothing else references it, and the set form
     * keeps a tile queued at most once.
     */
    private static final Set<TileEntityProgrammableGlass> PENDING =
            Collections.newSetFromMap(new WeakHashMap<TileEntityProgrammableGlass, Boolean>());

    public static void install() {
        GlassLightUpdates handler = new GlassLightUpdates();
        MinecraftForge.EVENT_BUS.register(handler);
        FMLCommonHandler.instance().bus().register(handler);
    }

    public static synchronized void schedule(TileEntityProgrammableGlass glass) {
        PENDING.add(glass);
    }

    static void drain() {
        List<TileEntityProgrammableGlass> work;
        synchronized (GlassLightUpdates.class) {
            if (PENDING.isEmpty()) return;
            work = new ArrayList<>(PENDING);
            PENDING.clear();
        }
        for (TileEntityProgrammableGlass glass : work) {
            World world = glass.func_145831_w();
            // A tile is refreshed only if it is still valid, its world is client-side, its
            // position is loaded and the world still returns this exact tile there, so replaced or
            // removed tiles are skipped.
            if (!glass.func_145837_r() && world != null && world.field_72995_K
                    && world.func_175667_e(glass.func_174877_v())
                    && world.func_175625_s(glass.func_174877_v()) == glass) {
                glass.refreshPendingLight();
            }
        }
    }

    @SubscribeEvent
    public void tick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) drain();
    }

    @SubscribeEvent
    public void unload(WorldEvent.Unload event) {
        synchronized (GlassLightUpdates.class) {
            PENDING.removeIf(glass -> glass.func_145831_w() == event.getWorld());
        }
    }

    private GlassLightUpdates() {}
}
