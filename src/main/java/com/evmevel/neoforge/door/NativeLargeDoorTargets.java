/*
 * Answers ray picks and collision queries against large doors. Anchor entities are kept in a
 * per-level loaded-tile index through add and remove. trace, appendCollisions and blockCollisions
 * visit the index over an inflated area, skip any entry that is no longer the lifecycle root at
 * its own position, and then test that root's geometry snapshot. The trace and appendCollisions
 * visitors are reused per thread and reset in finally blocks, and a nested call on the same thread
 * gets a fresh visitor so it does not overwrite the one in use.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.gear.NativeGearTargets;
import com.evmevel.neoforge.world.NativeLoadedTileIndex;
import com.evmevel.render.LegacyBoxTrace;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeLargeDoorTargets {
    /**
     * Blocks added around a collision query before visiting the index, so anchors outside the
     * query whose boxes reach into it are still found.
     */
    private static final int SEARCH_MARGIN = 10;
    /**
     * Wider margin for rays, applied around the segment's bounding box.
     */
    private static final int RAY_SEARCH_MARGIN = 16;
    private static final NativeLoadedTileIndex<NativeLargeDoorEntity> INDEX =
            new NativeLoadedTileIndex<>(NativeLargeDoorEntity.class);
    /**
     * One reusable visitor per thread avoids allocating on every query; the active flag detects
     * reentry.
     */
    private static final ThreadLocal<Finder> FINDER = ThreadLocal.withInitial(Finder::new);
    private static final ThreadLocal<CollisionFinder> COLLISIONS =
            ThreadLocal.withInitial(CollisionFinder::new);

    public record Target(BlockPos root, BlockHitResult hit) {
    }

    private NativeLargeDoorTargets() {
    }

    /**
     * Only anchor parts are indexed. Calling add on a part that is no longer an anchor removes it,
     * so add can be called again whenever a part's anchor status changes.
     */
    public static void add(NativeLargeDoorEntity part) {
        if (part.isAnchor()) {
            INDEX.add(part);
        } else {
            INDEX.remove(part);
        }
    }

    public static void remove(NativeLargeDoorEntity part) {
        INDEX.remove(part);
    }

    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x)
                && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Returns the nearest door hit on the segment, or null when the level is not open, an endpoint
     * is null or non-finite, the segment is longer than 64 blocks (squared length above 4096) or
     * the level has no indexed door.
     */
    public static Target trace(Level level, Vec3 start, Vec3 end) {
        if (!NativeFluidWorld.open(level) || !finite(start) || !finite(end)
                || start.distanceToSqr(end) > 64.0 * 64.0 || !INDEX.hasMembers(level)) {
            return null;
        }
        Finder finder = FINDER.get();
        // Reentry from inside a visit would overwrite the outer trace's start, end and best, so a
        // fresh finder is used instead.
        if (finder.active) {
            finder = new Finder();
        }
        finder.active = true;
        finder.level = level;
        finder.start = start;
        finder.end = end;
        // Starting at infinity means the first accepted hit always becomes best.
        finder.distance = Double.POSITIVE_INFINITY;
        try {
            INDEX.visit(level, new AABB(start, end).inflate(RAY_SEARCH_MARGIN), null, finder);
            // best is read here, before the finally block clears it.
            return finder.best;
        } finally {
            // Runs even when a visit throws, so the thread's finder is not left marked active and
            // does not keep the level or the last target reachable.
            finder.active = false;
            finder.level = null;
            finder.end = null;
            finder.start = null;
            finder.best = null;
        }
    }

    /**
     * Delegates to NativeDoorTargets.pick and repackages its root and hit; a null viewer returns
     * null before delegating.
     */
    public static Target pick(Level level, Entity viewer, Vec3 start, Vec3 end) {
        if (viewer == null) {
            return null;
        }
        NativeDoorTargets.Target picked = NativeDoorTargets.pick(level, viewer, start, end);
        return picked == null ? null : new Target(picked.root(), picked.hit());
    }

    /**
     * Appends the collision boxes of nearby door roots to output. The bucket check skips the visit
     * entirely when no indexed door lies within the margin.
     */
    public static void appendCollisions(Level level, AABB query, List<AABB> output) {
        if (!INDEX.hasNearbyBuckets(level, query, SEARCH_MARGIN)) {
            return;
        }
        CollisionFinder visitor = COLLISIONS.get();
        if (visitor.active) {
            visitor = new CollisionFinder();
        }
        visitor.active = true;
        visitor.level = level;
        visitor.query = query;
        visitor.output = output;
        try {
            INDEX.visit(level, query.inflate(SEARCH_MARGIN), null, visitor);
        } finally {
            visitor.active = false;
            visitor.level = null;
            visitor.query = null;
            visitor.output = null;
        }
    }

    /**
     * When no doors are near, the vanilla iterable is returned unchanged. Otherwise the door
     * sources are collected each time iterator() is called, not when this method runs, so every
     * iteration sees the doors as they are at that moment.
     */
    public static Iterable<VoxelShape> blockCollisions(
            Level level, AABB query, Iterable<VoxelShape> vanilla) {
        if (!INDEX.hasNearbyBuckets(level, query, SEARCH_MARGIN)) {
            return vanilla;
        }
        return () -> {
            ArrayList<CollisionSource> sources = new ArrayList<>();
            INDEX.visit(level, query.inflate(SEARCH_MARGIN), null, root -> {
                // A door is kept only if it is still the root at its position and either open-door
                // passage is disallowed or this door is not an open passage. When passage is
                // allowed, open doors contribute no shapes.
                if (NativeLargeDoorLifecycle.root(level, root.getBlockPos()) == root
                        && (!NativeGearTargets.allowsOpenDoorPassage(level)
                        || !NativeLargeDoorLifecycle.isOpenPassage(
                        level, root.getBlockPos(), root.getBlockState()))) {
                    NativeLargeDoorGeometry.Snapshot geometry = root.rootGeometrySnapshot();
                    if (geometry != null && geometry.bounds().intersects(query)) {
                        sources.add(new CollisionSource(root, geometry));
                    }
                }
            });
            // Vanilla shapes are returned first; door shapes follow only after base is exhausted.
            Iterator<VoxelShape> base = vanilla.iterator();
            return new Iterator<>() {
                // owner indexes sources, box is the next box to test in that source, and pending
                // holds a shape found by advance but not yet returned by next.
                int owner;
                int box;
                VoxelShape pending;

                // Skips doors whose root or geometry changed since the sources were collected.
                private void advance() {
                    // hasNext can find a shape well before next returns it. If that door's root or
                    // snapshot was replaced in between, the pending shape is dropped and the
                    // search moves to the next source.
                    if (pending != null) {
                        CollisionSource source = sources.get(owner);
                        if (NativeLargeDoorLifecycle.root(level, source.root().getBlockPos())
                                != source.root()
                                || source.root().rootGeometrySnapshot() != source.geometry()) {
                            pending = null;
                            owner++;
                            box = 0;
                        }
                    }
                    while (pending == null && owner < sources.size()) {
                        CollisionSource source = sources.get(owner);
                        if (NativeLargeDoorLifecycle.root(level, source.root().getBlockPos())
                                != source.root()
                                || source.root().rootGeometrySnapshot() != source.geometry()) {
                            ++owner;
                            box = 0;
                            continue;
                        }
                        NativeLargeDoorGeometry.Snapshot geometry = source.geometry();
                        // box advances before the test, so the following search resumes after the
                        // returned box. For example, with three boxes where only box 1 intersects,
                        // box is 2 on return and the next call tests box 2.
                        while (box < geometry.boxes().size()) {
                            int index = box++;
                            if (geometry.boxes().get(index).intersects(query)) {
                                // worldShapes and boxes are parallel lists, so the same index
                                // selects the matching shape.
                                pending = geometry.worldShapes().get(index);
                                return;
                            }
                        }
                        ++owner;
                        box = 0;
                    }
                }

                @Override
                public boolean hasNext() {
                    if (base.hasNext()) {
                        return true;
                    }
                    advance();
                    return pending != null;
                }

                @Override
                public VoxelShape next() {
                    if (base.hasNext()) {
                        return base.next();
                    }
                    advance();
                    // Required by the Iterator contract once both the vanilla and the door shapes
                    // are used up.
                    if (pending == null) {
                        throw new NoSuchElementException();
                    }
                    VoxelShape result = pending;
                    // Clearing pending lets the next advance search on from owner and box.
                    pending = null;
                    return result;
                }
            };
        };
    }

    /**
     * Holds the snapshot taken at collection time; the iterator compares it by identity to detect
     * a replaced geometry.
     */
    private record CollisionSource(
            NativeLargeDoorEntity root, NativeLargeDoorGeometry.Snapshot geometry) {
    }

    private static final class CollisionFinder implements Consumer<NativeLargeDoorEntity> {
        boolean active;
        Level level;
        AABB query;
        List<AABB> output;

        @Override
        public void accept(NativeLargeDoorEntity root) {
            if (NativeLargeDoorLifecycle.root(level, root.getBlockPos()) != root) {
                return;
            }
            NativeLargeDoorGeometry.Snapshot geometry = root.rootGeometrySnapshot();
            if (geometry != null) {
                NativeLargeDoorGeometry.appendCollisions(geometry, query, output);
            }
        }
    }

    private static final class Finder implements Consumer<NativeLargeDoorEntity> {
        boolean active;
        Level level;
        Vec3 start;
        Vec3 end;
        double distance;
        Target best;

        @Override
        public void accept(NativeLargeDoorEntity root) {
            if (NativeLargeDoorLifecycle.root(level, root.getBlockPos()) != root) {
                return;
            }
            NativeLargeDoorGeometry.Snapshot geometry = root.rootGeometrySnapshot();
            if (geometry == null) {
                return;
            }
            LegacyBoxTrace.Hit hit = NativeLargeDoorGeometry.trace(geometry,
                    start.x, start.y, start.z, end.x, end.y, end.z);
            if (hit == null) {
                return;
            }
            // Distance is measured from the segment start, so the smallest value is the first door
            // the ray meets.
            double d = hit.distance(start.x, start.y, start.z);
            if (d < distance) {
                // The cell holding the hit point is resolved to its own root. If it has none, the
                // hit is discarded and distance stays unchanged, so a farther door can still win.
                BlockPos cell = NativeLargeDoorGeometry.owner(geometry, hit.x, hit.y, hit.z);
                NativeLargeDoorEntity owner =
                        NativeLargeDoorLifecycle.root(level, cell);
                if (owner == null) {
                    return;
                }
                distance = d;
                // The target's root is the owning root's position, while the hit result names the
                // struck cell; the face index is converted with Direction.from3DDataValue.
                best = new Target(owner.getBlockPos(), new BlockHitResult(
                        new Vec3(hit.x, hit.y, hit.z), Direction.from3DDataValue(hit.face),
                        cell, false));
            }
        }
    }
}
