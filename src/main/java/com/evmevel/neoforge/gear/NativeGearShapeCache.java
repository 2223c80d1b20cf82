/*
 * Builds and memoizes VoxelShapes for a multi-block arm from its root entity's collision boxes:
 * one collision shape per block cell and one selection shape for the whole arm. Entries are keyed
 * weakly by the root, rebuilt whenever the root returns a different box list instance, and capped
 * per root and globally. All access goes through synchronized static methods.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.geometry.ExactVoxelShapes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Budget-capped per-arm cache of collision and selection shapes. */
@EventBusSubscriber(modid = "evmevel")
public final class NativeGearShapeCache {
    /**
     * Global caps of 1024 roots and 16 MiB estimated bytes; one root may hold at most 2 MiB.
     */
    private static final int MAX_OWNERS = 1024, MAX_BYTES = 16 * 1024 * 1024;
    private static final int MAX_ENTRY = 2 * 1024 * 1024;

    /**
     * Counts every build, cached or not.
     */
    private static long builds;
    public static synchronized long buildCount() { return builds; }

    private static final class Entry {
        final List<AABB> worldBoxes; final Map<BlockPos, ExactVoxelShapes.Built> cells = new HashMap<>();
        /**
         * Starts at 256 as fixed overhead and grows by each cached shape's size plus 64.
         */
        ExactVoxelShapes.Built selection; int bytes = 256;
        Entry(List<AABB> boxes) { worldBoxes = boxes; }
    }
    private static final WeakHashMap<NativeGearEntity, Entry> CACHE = new WeakHashMap<>();

    public static synchronized VoxelShape shape(NativeGearEntity root, BlockPos source,
                                                boolean collision) {
        var boxes = root.collisionBoxes();
        var entry = CACHE.get(root);
        // Compared by identity, so a new box list drops all cached cells and the selection for
        // that root.
        if (entry == null || entry.worldBoxes != boxes) {
            entry = new Entry(boxes); CACHE.put(root, entry);
        }
        // Offset from the root, e.g. root (10,64,10) and source (11,64,10) give (1,0,0).
        var cellOrigin = source.subtract(root.getBlockPos());
        var existing = collision ? entry.cells.get(cellOrigin) : entry.selection;
        // Selection is stored relative to the root, so with offset (1,0,0) it shifts one block in
        // -x to sit relative to the queried block.
        if (existing != null) return collision ? existing.shape()
                : existing.shape().move(-cellOrigin.getX(), -cellOrigin.getY(), -cellOrigin.getZ());

        ArrayList<AABB> reachable = new ArrayList<>();
        var cell = new AABB(source);
        for (var box : boxes) {
            // Collision keeps only box parts inside the source's unit cell, in source-local
            // coordinates; selection keeps every box whole, relative to the root.
            if (collision && !box.intersects(cell)) continue;
            var local = (collision ? box.intersect(cell) : box).move(
                    collision ? -source.getX() : -root.getBlockPos().getX(),
                    collision ? -source.getY() : -root.getBlockPos().getY(),
                    collision ? -source.getZ() : -root.getBlockPos().getZ());
            // Drops zero-thickness clips, such as a box only touching a cell face.
            if (local.getXsize() > 0 && local.getYsize() > 0 && local.getZsize() > 0) reachable.add(local);
        }
        builds++;
        var built = ExactVoxelShapes.build(reachable);
        // Cache only within the per-entry budget, then evict other owners over the global caps.
        int cost = built.retainedBytes() + 64;
        // A shape that would push the root past 2 MiB, or a 65th cell, is returned uncached and
        // rebuilt on every call.
        if (entry.bytes + cost <= MAX_ENTRY && (!collision || entry.cells.size() < 64)) {
            if (collision) entry.cells.put(cellOrigin.immutable(), built);
            else entry.selection = built;
            entry.bytes += cost;
            // Evicts other roots in WeakHashMap iteration order, not by recency, and never the
            // current root.
            var i = CACHE.entrySet().iterator();
            int total = retained();
            while ((CACHE.size() > MAX_OWNERS || total > MAX_BYTES) && i.hasNext()) {
                var e = i.next();
                if (e.getKey() == root) continue;
                total -= e.getValue().bytes; i.remove();
            }
        }
        return collision ? built.shape()
                : built.shape().move(-cellOrigin.getX(), -cellOrigin.getY(), -cellOrigin.getZ());
    }

    private static int retained() {
        int total = 0;
        for (var e : CACHE.values()) total += e.bytes;
        return total;
    }
    public static synchronized int retainedBytes() { return retained(); }
    /**
     * Any level unload clears entries for every level.
     */
    @SubscribeEvent public static synchronized void unload(LevelEvent.Unload event) {
        CACHE.clear();
    }
    private NativeGearShapeCache() {}
}
