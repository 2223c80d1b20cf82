/*
 * Feeds corner glass and corner wall tiles into RenderGlobal's global tile set each client tick.
 * loaded only queues tiles from client-side worlds; pending is guarded by its own lock, so it can
 * be called from other threads. At the end of each tick the queue is drained, live tiles join
 * corners, and the global set, reached by reflection, gains every live tracked tile. Tiles that
 * are no longer live are dropped from both sets. isCorner and tracked read corners without a lock,
 * because it is a concurrent set.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableCornerGlass;
import com.evmevel.blocks.BlockProgrammableCornerWall;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;

/** Tracks client-side corner tiles and keeps them in RenderGlobal's global tile entity set. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class CornerGlassRefresh {
    private CornerGlassRefresh() {}

    /**
     * Tiles are compared by identity, so two tile objects at the same position are tracked
     * separately.
     */
    private static final Set<TileEntity> pending = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<TileEntity> corners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Found once and then reused for every later tick.
     */
    private static Field globalTiles;

    public static void loaded(TileEntity tile) {
        // Only tiles whose world exists, has field_72995_K set and is not a VehicleWorld are
        // queued. Liveness is checked later, on the client tick.
        if (tile.func_145831_w() != null && tile.func_145831_w().field_72995_K && !(tile.func_145831_w() instanceof VehicleWorld)) {
            synchronized (pending) { pending.add(tile); }
        }
    }

    static boolean isCorner(TileEntity tile) { return corners.contains(tile); }
    static int tracked() { return corners.size(); }

    @SuppressWarnings("unchecked")
    private static Set<TileEntity> global(RenderGlobal render) {
        try {
            if (globalTiles == null) {
                // Tries both given field names. Any lookup or access failure becomes an
                // IllegalStateException, which stops the tick.
                globalTiles = ReflectionHelper.findField(RenderGlobal.class, "setTileEntities", "field_181024_n");
            }
            return (Set<TileEntity>) globalTiles.get(render);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            throw new IllegalStateException("RenderGlobal global tile set is unavailable", failure);
        }
    }

    private static boolean live(World world, TileEntity tile) {
        BlockPos pos = tile.func_174877_v();
        // A tile counts as live only if it belongs to the current client world, is not marked
        // invalid (func_145837_r), sits in a loaded position and is still the tile stored there. A
        // tile replaced at its position therefore stops being live.
        if (world == null || tile.func_145831_w() != world || tile.func_145837_r() || !world.func_175667_e(pos) || world.func_175625_s(pos) != tile) {
            return false;
        }
        Block block = world.func_180495_p(pos).func_177230_c();
        return block instanceof BlockProgrammableCornerGlass || block instanceof BlockProgrammableCornerWall;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        World world = mc.field_71441_e;
        List<TileEntity> loaded;
        // Copies and then clears the queue under one lock, so a tile queued during the drain waits
        // for the next tick instead of being lost.
        synchronized (pending) {
            loaded = new ArrayList<>(pending);
            pending.clear();
        }
        for (TileEntity tile : loaded) {
            if (live(world, tile)) corners.add(tile);
        }
        // Nothing is done when no tile is tracked or no renderer exists yet. The tracked tiles are
        // kept and tried again on a later tick.
        if (corners.isEmpty() || mc.field_71438_f == null) return;
        Set<TileEntity> global = global(mc.field_71438_f);
        // The set is locked while it is changed, and corners is iterated over a copy because stale
        // tiles are removed inside the loop.
        synchronized (global) {
            for (TileEntity tile : new ArrayList<>(corners)) {
                if (live(world, tile)) {
                    global.add(tile);
                } else {
                    corners.remove(tile);
                    global.remove(tile);
                }
            }
        }
    }
}
