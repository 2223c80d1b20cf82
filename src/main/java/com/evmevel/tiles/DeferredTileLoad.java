/*
 * Holds work that tiles queue per world and runs it later. schedule and schedulePriority add a
 * task to the queue of the tile's physical world, and the end-of-tick handler flushes that queue.
 * flushInstalled can run only the tasks of chosen positions early. Queues sit in a weak map keyed
 * by world and are dropped when the world unloads. Each flush drains in rounds, so tasks that
 * running tasks queue still run in the same flush.
 */
package com.evmevel.tiles;

import com.evmevel.navigation.NavigationVehicle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Work a tile asks for while it loads (channel registration, neighbour scans, migrations) that
 * must wait until the tile is live in its world. Tasks run at the end of the next tick of the
 * physical world, priority tasks first, each only if its tile is still the valid tile at its
 * position.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class DeferredTileLoad {
    /** Bounds the rounds of tasks that schedule further tasks within one flush. */
    private static final int MAX_ROUNDS = 64;

    /**
     * Both queue and run resolve worlds through NavigationVehicle.physicalWorld, so every world
     * that maps to the same physical world shares one queue.
     */
    private static final Map<World, Queue> QUEUES = new WeakHashMap<>();

    private DeferredTileLoad() {}

    private static final class Task {
        final TileEntity tile;
        final Runnable action;
        Task(TileEntity tile, Runnable action) { this.tile = tile; this.action = action; }
    }

    private static final class Queue {
        final Deque<Task> priority = new ArrayDeque<>();
        final Deque<Task> normal = new ArrayDeque<>();
        boolean isEmpty() { return priority.isEmpty() && normal.isEmpty(); }
    }

    public static void schedule(TileEntity tile, Runnable action) {
        queue(tile, action, false);
    }

    /** Runs before every ordinary task of the same flush. */
    public static void schedulePriority(TileEntity tile, Runnable action) {
        queue(tile, action, true);
    }

    private static void queue(TileEntity tile, Runnable action, boolean priority) {
        World world = tile == null ? null : NavigationVehicle.physicalWorld(tile.func_145831_w());
        // A tile without a world, or whose world maps to no physical world, is dropped silently
        // and its action never runs.
        if (world == null) return;
        // A world's queue is created on its first task.
        Queue queue = QUEUES.computeIfAbsent(world, unused -> new Queue());
        (priority ? queue.priority : queue.normal).add(new Task(tile, action));
    }

    /** Whether the tile is still the valid tile at its position in a loaded chunk. */
    private static boolean live(TileEntity tile) {
        World world = tile.func_145831_w();
        BlockPos pos = tile.func_174877_v();
        return !tile.func_145837_r() && world != null && world.func_175667_e(pos) && world.func_175625_s(pos) == tile;
    }

    /** Runs every task queued for the world now, including those the tasks themselves queue. */
    public static void flush(World world) {
        run(world, null);
    }

    /** Runs now only the tasks of tiles standing at the given positions; the rest keep waiting. */
    public static void flushInstalled(World world, Collection<BlockPos> positions) {
        Set<BlockPos> wanted = new HashSet<>();
        for (BlockPos pos : positions) wanted.add(pos.func_185334_h());
        run(world, wanted);
    }

    private static void run(World world, Set<BlockPos> only) {
        Queue queue = QUEUES.get(NavigationVehicle.physicalWorld(world));
        // Each round takes everything queued so far, and tasks queued during that round wait for
        // the next one. After 64 rounds the loop stops and whatever remains waits for the next
        // flush, so a task that keeps requeueing itself cannot hold the tick.
        for (int round = 0; queue != null && !queue.isEmpty() && round < MAX_ROUNDS; round++) {
            List<Task> ready = new ArrayList<>();
            take(queue.priority, ready, only);
            take(queue.normal, ready, only);
            // With a position filter, a round that takes nothing ends the flush even though tasks
            // for other positions remain queued.
            if (ready.isEmpty()) return;
            // Tasks whose tile was removed, replaced or left a loaded chunk are discarded without
            // running.
            for (Task task : ready) if (live(task.tile)) task.action.run();
        }
    }

    private static void take(Deque<Task> from, List<Task> into, Set<BlockPos> only) {
        if (only == null) {
            into.addAll(from);
            from.clear();
            return;
        }
        // into.add always returns true, so every task whose tile stands at a wanted position both
        // joins the list and leaves the queue, keeping its order.
        from.removeIf(task -> only.contains(task.tile.func_174877_v()) && into.add(task));
    }

    @SubscribeEvent
    public static void tick(TickEvent.WorldTickEvent event) {
        // Only the END phase flushes, so tasks run after the world's own tick work.
        if (event.phase == TickEvent.Phase.END) flush(event.world);
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        // Dropping the queue on unload discards its pending tasks without running them.
        QUEUES.remove(event.getWorld());
    }
}
