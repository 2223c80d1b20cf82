/*
 * Keeps a per-level index of trapdoor tiles that have resolved geometry and answers two queries
 * from it: the nearest ray hit on a trapdoor leaf, and extra collision shapes appended after the
 * vanilla block shapes. Tiles enter and leave the index through add and remove, and add drops a
 * tile that is inert or has no geometry. A trace reuses a per-thread Finder, which visits indexed
 * tiles near the segment and keeps the closest hit. Collision boxes are cached per geometry,
 * position and layout in an access-ordered map held under a byte budget, and each collision
 * iterator rechecks that a tile is still current before yielding its shapes.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.world.NativeLoadedTileIndex;
import com.evmevel.persistence.TrapdoorData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Loaded native trapdoor interaction and collision candidates. */
public final class NativeTrapdoorTargets {
    /**
     * Shared by trace and blockCollisions; both query it with a box inflated by REACH.
     */
    private static final NativeLoadedTileIndex<NativeTrapdoorEntity> INDEX = new NativeLoadedTileIndex<>(NativeTrapdoorEntity.class);
    /**
     * One Finder per thread so a trace does not allocate; trace builds a fresh one when the
     * thread's Finder is already active.
     */
    private static final ThreadLocal<Finder> FINDERS = ThreadLocal.withInitial(Finder::new);
    /**
     * Byte cap for cached collisions, 4 << 20 = 4,194,304; a collision estimated above it is
     * returned but never cached.
     */
    private static final int BUDGET = 4 << 20;
    /**
     * Margin added around every search box, so tiles positioned up to 8 blocks outside the segment
     * or query box are still visited.
     */
    private static final double REACH = 8.0D;

    /** Nearest trapdoor hit and the position of its owning tile. */
    public record Target(BlockPos owner, BlockHitResult hit) {}

    /**
     * State for one trace; accept runs once per visited tile, traces its geometry from start to
     * end and keeps the hit nearest to start.
     */
    private static final class Finder implements Consumer<NativeTrapdoorEntity> {
        boolean active;
        Vec3 start;
        Vec3 end;
        double distance;
        Target best;
        /**
         * Filled by geometry.trace: indices 0 to 2 hold the hit point, index 3 the face as a 3D
         * data value, cast to int for Direction.from3DDataValue.
         */
        final double[] hit = new double[4];

        @Override
        @SuppressWarnings("deprecation")
        public void accept(NativeTrapdoorEntity tile) {
            TrapdoorData c = tile.settings().choices();
            // Inert tiles are skipped even while still indexed.
            if (tile.inert()) return;
            // Diagonal, sliding, cover and over-surface layouts trace with an offset leaf.
            boolean offset = tile.diagonal() || c.sliding || c.cover || c.overSurface;
            NativeTrapdoorGeometry.Snapshot geometry = tile.geometry();
            // A tile without geometry, or whose trace reports no hit, contributes nothing.
            if (geometry == null || !geometry.trace(offset, tile.getBlockPos().getX(),
                    tile.getBlockPos().getY(), tile.getBlockPos().getZ(),
                    start.x, start.y, start.z, end.x, end.y, end.z, hit)) return;
            double dx = hit[0] - start.x;
            double dy = hit[1] - start.y;
            double dz = hit[2] - start.z;
            // Squared distances keep the ordering without a square root: hits 3 and 4 blocks away
            // compare as 9 and 16.
            double squared = dx * dx + dy * dy + dz * dz;
            // Strict comparison keeps the first visited tile when two hits are equally far.
            if (squared < distance) {
                distance = squared;
                best = new Target(tile.getBlockPos(), new BlockHitResult(
                        new Vec3(hit[0], hit[1], hit[2]),
                        Direction.from3DDataValue((int) hit[3]), tile.getBlockPos(), false));
            }
        }
    }

    private NativeTrapdoorTargets() {}

    /** Indexes a resolved tile, or removes an inert or unresolved one. */
    public static void add(NativeTrapdoorEntity tile) {
        // Calling add again once geometry resolves puts the tile back into the index.
        if (tile.inert() || tile.geometry() == null) INDEX.remove(tile);
        else INDEX.add(tile);
    }

    public static void remove(NativeTrapdoorEntity tile) { INDEX.remove(tile); }

    /**
     * Rejects null and any NaN or infinite coordinate.
     */
    private static boolean finite(Vec3 v) { return v != null && Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z); }

    /** Traces all resolved trapdoor leaves along a finite segment of at most 64 blocks. */
    public static Target trace(Level level, Vec3 start, Vec3 end) {
        // Null when the level is not open, an endpoint is not finite, the segment is longer than
        // 64 blocks (squared length over 4096) or the level has no indexed tiles.
        if (!NativeFluidWorld.open(level) || !finite(start) || !finite(end)
                || start.distanceToSqr(end) > 64.0D * 64.0D || !INDEX.hasMembers(level)) return null;
        Finder finder = FINDERS.get();
        // A trace started from inside a visit would otherwise overwrite the outer trace's start,
        // end and best hit.
        if (finder.active) finder = new Finder();
        finder.active = true;
        finder.start = start;
        finder.end = end;
        // Infinity lets the first hit found always win.
        finder.distance = Double.POSITIVE_INFINITY;
        try {
            INDEX.visit(level, new AABB(start, end).inflate(REACH), null, finder);
            return finder.best;
        } finally {
            finder.active = false;
            finder.start = null;
            finder.end = null;
            finder.best = null;
        }
    }

    /**
     * Cache key; the broad flag separates layouts that collide through their whole bounds from
     * those using per-leaf boxes.
     */
    private record Key(NativeTrapdoorGeometry.Snapshot geometry, BlockPos owner, boolean broad) {}

    /**
     * bytes is the estimate counted against BUDGET.
     */
    private record Collision(AABB[] boxes, VoxelShape[] shapes, int bytes) {}

    /**
     * Access order means iteration starts at the least recently used entry, which the eviction
     * loop removes first; get also counts as an access.
     */
    private static final LinkedHashMap<Key, Collision> COLLISIONS = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Sum of bytes of cached collisions; read and written only inside synchronized static methods.
     */
    private static int retained;

    /**
     * True when the box lies within the unit cell from 0 to 1 on every axis.
     */
    private static boolean inside(AABB box) {
        return box.minX >= 0.0D && box.minY >= 0.0D && box.minZ >= 0.0D
                && box.maxX <= 1.0D && box.maxY <= 1.0D && box.maxZ <= 1.0D;
    }

    /**
     * Synchronized because COLLISIONS and retained are shared across threads, and even get
     * reorders an access-ordered map.
     */
    @SuppressWarnings("deprecation")
    private static synchronized Collision collision(NativeTrapdoorEntity tile, NativeTrapdoorGeometry.Snapshot geometry) {
        TrapdoorData c = tile.settings().choices();
        boolean broad = c.sliding || c.cover || c.overSurface;
        Key key = new Key(geometry, tile.getBlockPos(), broad);
        Collision hit = COLLISIONS.get(key);
        if (hit != null) return hit;

        ArrayList<AABB> list = new ArrayList<>();
        if (broad) {
            // Broad layouts collide through their whole bounds.
            if (tile.diagonal() || !inside(geometry.bounds())) list.add(geometry.bounds().move(tile.getBlockPos()));
        } else {
            for (int i = 0; i < geometry.collisionCount(); i++) {
                AABB box = geometry.collision(i);
                // Only boxes reaching outside the owner cell are added.
                if (!inside(box)) list.add(box.move(tile.getBlockPos()));
            }
        }
        AABB[] boxes = list.toArray(AABB[]::new);
        VoxelShape[] shapes = new VoxelShape[boxes.length];
        for (int i = 0; i < boxes.length; i++) shapes[i] = Shapes.create(boxes[i]);
        // Estimate: a geometry retaining 1000 bytes with two boxes costs 256 + 1000 + 2 * 512 =
        // 2280.
        int amount = 256 + geometry.retainedBytes() + boxes.length * 512;
        hit = new Collision(boxes, shapes, amount);
        // An over-budget collision is rebuilt on every call.
        if (amount <= BUDGET) {
            COLLISIONS.put(key, hit);
            retained += amount;
            var iterator = COLLISIONS.values().iterator();
            // The new entry sits last and fits the budget on its own, so eviction stops before
            // reaching it.
            while (retained > BUDGET && iterator.hasNext()) {
                retained -= iterator.next().bytes();
                iterator.remove();
            }
        }
        return hit;
    }

    /**
     * Captures the geometry and collision seen while the iterator was being built, so current can
     * detect later changes.
     */
    private record Source(NativeTrapdoorEntity tile, NativeTrapdoorGeometry.Snapshot geometry, Collision collision) {}

    /**
     * Current only while the tile is not inert or removed, still holds the same geometry instance,
     * and is still the tile the level maps its position to.
     */
    private static boolean current(Source source) {
        NativeTrapdoorEntity tile = source.tile();
        return !tile.inert() && !tile.isRemoved() && tile.geometry() == source.geometry()
                && NativeTrapdoorEntity.at(tile.getLevel(), tile.getBlockPos()) == tile;
    }

    /** Appends nearby trapdoor collision boxes after the vanilla shapes. */
    @SuppressWarnings("deprecation")
    public static Iterable<VoxelShape> blockCollisions(Level level, AABB query, Iterable<VoxelShape> vanilla) {
        // Returns the vanilla iterable unchanged when no index bucket lies within REACH of the
        // query.
        if (!INDEX.hasNearbyBuckets(level, query, REACH)) return vanilla;
        // Each iterator() call visits the index anew, so sources reflect the state when iteration
        // starts.
        return () -> {
            ArrayList<Source> sources = new ArrayList<>();
            INDEX.visit(level, query.inflate(REACH), null, tile -> {
                NativeTrapdoorGeometry.Snapshot geometry = tile.geometry();
                // Cheap bounds test before building or fetching the collision.
                if (tile.inert() || geometry == null
                        || !geometry.bounds().move(tile.getBlockPos()).intersects(query)) return;
                Collision collision = collision(tile, geometry);
                if (collision.boxes().length != 0) sources.add(new Source(tile, geometry, collision));
            });
            // Vanilla shapes are all yielded before any trapdoor shape.
            Iterator<VoxelShape> base = vanilla.iterator();
            return new Iterator<VoxelShape>() {
                // owner indexes sources, box is the next box within that source, and pending holds
                // a shape found by advance but not yet returned.
                int owner;
                int box;
                VoxelShape pending;

                @Override
                public boolean hasNext() {
                    // May compute pending; the following next returns it instead of searching
                    // again.
                    if (base.hasNext()) return true;
                    advance();
                    return pending != null;
                }

                @Override
                public VoxelShape next() {
                    if (base.hasNext()) return base.next();
                    advance();
                    // Thrown past the end, as Iterator requires.
                    if (pending == null) throw new NoSuchElementException();
                    VoxelShape hit = pending;
                    pending = null;
                    return hit;
                }

                private void advance() {
                    // A shape found during an earlier hasNext is dropped if its source went stale
                    // since, and the search moves on to the next source.
                    if (pending != null && !current(sources.get(owner))) {
                        pending = null;
                        ++owner;
                        box = 0;
                    }
                    while (pending == null && owner < sources.size()) {
                        Source source = sources.get(owner);
                        if (!current(source)) {
                            ++owner;
                            box = 0;
                            continue;
                        }
                        // Only boxes intersecting the query are yielded; box is advanced first, so
                        // the next search resumes after the yielded box.
                        while (box < source.collision().boxes().length) {
                            int index = box++;
                            if (source.collision().boxes()[index].intersects(query)) {
                                pending = source.collision().shapes()[index];
                                return;
                            }
                        }
                        ++owner;
                        box = 0;
                    }
                }
            };
        };
    }

    /** Current retained collision bytes. */
    public static synchronized int retainedBytes() { return retained; }
}
