/*
 * Builds trapdoor leaf geometry per pose and keeps it in a static least-recently-used map shared
 * by all callers. snapshot creates a Pair for a new pose and lazily builds its open or closed
 * Snapshot from a TrapdoorLeafSnapshot. Each new snapshot's bytes are added to both the pair's
 * cost and the global total, and then the oldest entries are evicted. A Snapshot converts the
 * scalar bounds and collision values into AABBs and an outline shape once, and forwards traces and
 * edge output to the scalar snapshot.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.render.TrapdoorLeafPose;
import com.evmevel.render.TrapdoorLeafSnapshot;

import java.util.LinkedHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/// Process-wide cache of trapdoor leaf geometry, bounded by retained bytes.
public final class NativeTrapdoorGeometry {
    /**
     * A cap of 8 MiB on the summed cost of all cached pairs.
     */
    private static final int BUDGET = 8 << 20;

    private NativeTrapdoorGeometry() {
    }

    /**
     * The map is access-ordered: get and put move an entry to the tail, so iteration starts at the
     * least recently used pose. It is only touched inside the synchronized snapshot method.
     */
    private static final LinkedHashMap<TrapdoorLeafPose, Pair> CACHE
            = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * The sum of every cached Pair's cost, guarded by the class lock.
     */
    private static int retained;

    private static final class Pair {
        Snapshot closed;
        Snapshot open;
        /**
         * Starts at a fixed 256 for the entry itself and grows by the retainedBytes of each
         * snapshot built for the pair.
         */
        int cost = 256;
    }

    public static synchronized Snapshot snapshot(TrapdoorLeafPose pose, boolean open) {
        Pair pair = CACHE.get(pose);
        if (pair == null) {
            pair = new Pair();
            CACHE.put(pose, pair);
            retained += pair.cost;
        }
        Snapshot snapshot = open ? pair.open : pair.closed;
        if (snapshot == null) {
            snapshot = new Snapshot(new TrapdoorLeafSnapshot(pose, open));
            if (open) {
                pair.open = snapshot;
            } else {
                pair.closed = snapshot;
            }
            int size = snapshot.retainedBytes();
            pair.cost += size;
            retained += size;
            // Evict least recently used poses until back under budget.
            while (retained > BUDGET) {
                // The entry just used sits at the tail, so it goes last. If it alone exceeds the
                // budget, it is removed too, and its snapshot is still returned but no longer
                // cached. Because costs are subtracted exactly as they were added, the map empties
                // before retained could stay above the budget.
                var iterator = CACHE.entrySet().iterator();
                var eldest = iterator.next();
                retained -= eldest.getValue().cost;
                iterator.remove();
            }
        }
        return snapshot;
    }

    /// Builds a default pose directly, without caching it.
    public static TrapdoorLeafPose missing(boolean diagonal, int turns, boolean top) {
        // The second argument is 0 for diagonal or bottom poses and 2 for top non-diagonal ones.
        // The fourth argument is true only for diagonal top poses.
        return new TrapdoorLeafPose(diagonal, diagonal ? 0 : top ? 2 : 0, turns,
                diagonal && top, false, false, false, false, false, false,
                1, 0.0625, 0.9375, 0.0625);
    }

    public static int turns(Direction facing) {
        // Quarter turns clockwise from north, so WEST gives 3; UP and DOWN throw.
        return switch (facing) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> throw new IllegalArgumentException("Horizontal trapdoor facing");
        };
    }

    /// Immutable block-local view with cached collision boxes.
    public static final class Snapshot {
        private final TrapdoorLeafSnapshot scalars;
        private final AABB bounds;
        private final AABB[] collision;
        private final VoxelShape outlineShape;

        private Snapshot(TrapdoorLeafSnapshot scalars) {
            this.scalars = scalars;
            bounds = new AABB(scalars.bound(0), scalars.bound(1),
                    scalars.bound(2), scalars.bound(3),
                    scalars.bound(4), scalars.bound(5));
            // Built once, so collision(index) returns the same AABB instance on every call.
            collision = new AABB[scalars.collisionCount()];
            for (int index = 0; index < collision.length; index++) {
                collision[index] = new AABB(scalars.collision(index, 0),
                        scalars.collision(index, 1), scalars.collision(index, 2),
                        scalars.collision(index, 3), scalars.collision(index, 4),
                        scalars.collision(index, 5));
            }
            // A split-centre leaf is outlined as the union of its first two collision boxes; any
            // other leaf uses the single bounds box.
            outlineShape = scalars.splitCenter()
                    ? Shapes.or(Shapes.create(collision[0]), Shapes.create(collision[1]))
                    : Shapes.create(bounds);
        }

        public AABB bounds() {
            return bounds;
        }
        public VoxelShape outlineShape() {
            return outlineShape;
        }
        public int collisionCount() {
            return collision.length;
        }
        public AABB collision(int index) {
            return collision[index];
        }
        public double corner(int index, int axis) {
            return scalars.corner(index, axis);
        }

        public boolean trace(boolean offset, double originX, double originY,
                             double originZ, double startX, double startY,
                             double startZ, double endX, double endY,
                             double endZ, double[] normal) {
            return scalars.trace(offset, originX, originY, originZ, startX, startY,
                    startZ, endX, endY, endZ, normal);
        }

        /**
         * blockTrace and offsetTrace both use the block position as the origin and differ only in
         * the offset flag. normal is passed through to the scalar trace.
         */
        public boolean blockTrace(BlockPos pos, Vec3 start, Vec3 end, double[] normal) {
            return trace(false, pos.getX(), pos.getY(), pos.getZ(),
                    start.x, start.y, start.z, end.x, end.y, end.z, normal);
        }

        public boolean offsetTrace(BlockPos pos, Vec3 start, Vec3 end, double[] normal) {
            return trace(true, pos.getX(), pos.getY(), pos.getZ(),
                    start.x, start.y, start.z, end.x, end.y, end.z, normal);
        }

        public void outline(TrapdoorLeafSnapshot.EdgeSink sink) {
            scalars.outline(sink);
        }

        public void leafEdges(TrapdoorLeafSnapshot.EdgeSink sink) {
            scalars.leafEdges(sink);
        }

        public int retainedBytes() {
            // Example: 1000 scalar bytes and 2 boxes give 512 + 1000 + 160 = 1672, which is what
            // snapshot() charges to the cache.
            return 512 + scalars.retainedBytes() + collision.length * 80;
        }
    }

    /**
     * Synchronized like snapshot(), so the total read matches the current contents of the map.
     */
    public static synchronized long retainedBytes() {
        return retained;
    }
}
