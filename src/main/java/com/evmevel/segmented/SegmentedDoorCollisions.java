/*
 * Adds segmented door collision boxes to Forge's GetCollisionBoxesEvent. Each query gathers the
 * root tiles that are open or heading open, through a per-tick snapshot per world or, for vehicle
 * worlds, a spatial query, skips roots outside a widened search box, and tests the query against a
 * Column of boxes built by SegmentedPanelCollision. Columns are cached per root with weak keys and
 * rebuilt only when the root's progress or layout no longer matches; unloading a world drops its
 * columns and snapshot.
 */
package com.evmevel.segmented;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.GetCollisionBoxesEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Supplies segmented door collision boxes, rebuilding a root's cached column only when its pose or layout changes. */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class SegmentedDoorCollisions {
    private static long builds;
    /**
     * Weak keys let a column go once its tile is otherwise unreachable and make lookups compare
     * tiles by identity; each column weighs 512 plus 128 per box, so a 10-box column weighs 1792
     * against the total limit of 8388608.
     */
    private static final Cache<SegmentedDoorTile, Column> CACHE = CacheBuilder.newBuilder()
            .weakKeys().maximumWeight(8388608L)
            .weigher((root, value) -> 512 + 128 * ((Column) value).boxes.size()).build();

    /** Diagnostic count of collision column builds. */
    public static long builds() {
        return builds;
    }

    /** Drops the cached collision column of the given tile. */
    public static void remove(SegmentedDoorTile tile) {
        CACHE.invalidate(tile);
    }

    private static boolean physical(SegmentedDoorTile tile) {
        // A root counts only when ready and either targeted open or at a pose above 0; roots
        // failing this add no boxes here.
        return tile.isRoot() && tile.ready()
                && (tile.targetOpen || tile.pose(0) > 0);
    }

    /**
     * Per-world snapshot of the counted roots, reused for every query in the same world tick; tick
     * starts at Long.MIN_VALUE so the first query always fills it.
     */
    private static final class Active {
        long tick = Long.MIN_VALUE;
        List<SegmentedDoorTile> roots = Collections.emptyList();
    }

    private static final Map<World, Active> ACTIVE = new WeakHashMap<>();

    private static List<SegmentedDoorTile> active(World world, AxisAlignedBB wide) {
        // Vehicle worlds ask the index for roots within the wide box on every call and bypass the
        // per-tick snapshot.
        if (world instanceof VehicleWorld) {
            return SegmentedDoorInteractions.INDEX.query(world, wide,
                    SegmentedDoorCollisions::physical);
        }
        Active active;
        // The map lock only guards lookup and creation; each world's Active has its own lock, so
        // refreshes for different worlds do not wait on each other.
        synchronized (ACTIVE) {
            active = ACTIVE.computeIfAbsent(world, w -> new Active());
        }
        synchronized (active) {
            long tick = world.func_82737_E();
            if (active.tick != tick) {
                active.tick = tick;
                active.roots = SegmentedDoorInteractions.INDEX.loaded(world,
                        SegmentedDoorCollisions::physical);
            }
            return active.roots;
        }
    }

    /**
     * Snapshot of every root field that shapes its collision, kept with the boxes built from them
     * and their union so matches can tell when a rebuild is due.
     */
    private static final class Column {
        final int x, y, z, height, width, column, direction, pixels, position, rotation;
        final boolean straight;
        final double progress;
        final List<AxisAlignedBB> boxes;
        final AxisAlignedBB bounds;

        Column(SegmentedDoorTile root, double progress) {
            x = root.func_174877_v().func_177958_n();
            y = root.func_174877_v().func_177956_o();
            z = root.func_174877_v().func_177952_p();
            height = root.height;
            width = root.columns;
            column = root.column;
            direction = root.settings.direction;
            pixels = root.settings.treadPixels;
            position = root.settings.position;
            // Quarter turns from the facing's horizontal angle: (180 - angle) / 90 masked to 0..3,
            // so angle 0 gives 2, 90 gives 1 and 270 gives -1 & 3 = 3.
            rotation = (int) (180 - root.facing().func_185119_l()) / 90 & 3;
            straight = root.settings.straight;
            this.progress = progress;
            SegmentedPanelCollision.Builder builder = new SegmentedPanelCollision.Builder();
            // One append per row, each with the root's column, width and depth offset, collecting
            // boxes for the whole height into one builder.
            for (int row = 0; row < height; row++) {
                SegmentedPanelCollision.append(builder, x, y, z, rotation, row, height,
                        column, width, progress, direction, straight, pixels,
                        root.settings.depthOffset());
            }
            List<AxisAlignedBB> prepared = new ArrayList<>();
            AxisAlignedBB total = null;
            for (double[] b : builder.boxes()) {
                AxisAlignedBB box = new AxisAlignedBB(b[0], b[1], b[2], b[3], b[4], b[5]);
                prepared.add(box);
                // Running union of all boxes; stays null when the builder yields none, which makes
                // the column match no query.
                total = total == null ? box : total.func_111270_a(box);
            }
            boxes = java.util.Collections.unmodifiableList(prepared);
            bounds = total;
            builds++;
        }

        boolean matches(SegmentedDoorTile root, double p) {
            // Progress is compared with exact double equality, so any change in pose builds a new
            // column.
            return progress == p
                    && x == root.func_174877_v().func_177958_n()
                    && y == root.func_174877_v().func_177956_o()
                    && z == root.func_174877_v().func_177952_p()
                    && height == root.height && width == root.columns
                    && column == root.column && direction == root.settings.direction
                    && pixels == root.settings.treadPixels
                    && position == root.settings.position
                    && straight == root.settings.straight
                    && rotation == ((int) (180 - root.facing().func_185119_l()) / 90 & 3);
        }

    }

    @SubscribeEvent
    public static void collisions(GetCollisionBoxesEvent event) {
        AxisAlignedBB query = event.getAabb();
        // Grown by 34 on every side and then extended 32 further upward, e.g. a query from y 64 to
        // 65 searches y 30 to 131.
        AxisAlignedBB wide = query.func_186662_g(34).func_72321_a(0, 32, 0);
        List<SegmentedDoorTile> roots = active(event.getWorld(), wide);
        if (roots.isEmpty()) return;
        for (SegmentedDoorTile root : roots) {
            BlockPos at = root.func_174877_v();
            // Skips invalidated roots and roots whose unit cell lies wholly outside the wide box.
            if (root.func_145837_r() || at.func_177958_n() + 1 <= wide.field_72340_a
                    || at.func_177958_n() >= wide.field_72336_d
                    || at.func_177956_o() + 1 <= wide.field_72338_b
                    || at.func_177956_o() >= wide.field_72337_e
                    || at.func_177952_p() + 1 <= wide.field_72339_c
                    || at.func_177952_p() >= wide.field_72334_f) continue;
            double progress = root.pose(0);
            // The cached column is reused only while every snapshot field still matches; otherwise
            // a new one is built and replaces it.
            Column cached = CACHE.getIfPresent(root);
            if (cached == null || !cached.matches(root, progress)) {
                cached = new Column(root, progress);
                CACHE.put(root, cached);
            }
            // The union lets a query that misses the whole column skip its per-box tests.
            if (cached.bounds != null && cached.bounds.func_72326_a(query)) {
                for (AxisAlignedBB box : cached.boxes) {
                    if (box.func_72326_a(query)) event.getCollisionBoxesList().add(box);
                }
            }
        }
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        // Removing through the cache's map view drops that world's columns at once instead of
        // waiting for their keys to be collected.
        CACHE.asMap().keySet().removeIf(tile -> tile.func_145831_w() == event.getWorld());
        synchronized (ACTIVE) {
            ACTIVE.remove(event.getWorld());
        }
    }

    private SegmentedDoorCollisions() {
    }
}
