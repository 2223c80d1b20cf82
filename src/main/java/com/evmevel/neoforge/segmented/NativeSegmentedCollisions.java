/*
 * Adds collision shapes for segmented door columns to the vanilla block collisions. When no door
 * roots are near the query, blockCollisions returns the vanilla iterable untouched. Otherwise it
 * returns a lazy iterable that first drains the vanilla shapes, then yields one shape per door box
 * that touches the query. Each root's column geometry is built from its pose and settings and held
 * in a weak-keyed cache, and it is rebuilt whenever matches finds that a captured input changed.
 * remove and unload drop cached columns for one root or for every root in a level.
 */
package com.evmevel.neoforge.segmented;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.segmented.SegmentedPanelCollision;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeSegmentedCollisions {
    /** Bounded by an estimated weight per cached column, so large doors cannot grow the cache without limit. */
    private static final Cache<NativeSegmentedDoorEntity, Column> CACHE = CacheBuilder.newBuilder().weakKeys()
            .maximumWeight(8_388_608).<NativeSegmentedDoorEntity, Column>weigher((root, value) -> 512 + value.boxes.size() * 512).build();

    /**
     * Turns a horizontal facing into a quarter-turn count in the order north, west, south, east.
     * Up or down throws, so any root passed here must face horizontally.
     */
    private static int rotation(NativeSegmentedDoorEntity root) {
        return switch (root.facing()) {
            case NORTH -> 0;
            case WEST -> 1;
            case SOUTH -> 2;
            case EAST -> 3;
            default -> throw new IllegalArgumentException("Horizontal facing required");
        };
    }

    public static void remove(NativeSegmentedDoorEntity root) {
        CACHE.invalidate(root);
    }

    public static void unload(Level level) {
        // Removes every cached column whose root reports this level, so columns for an unloaded
        // level are not kept until their keys are collected.
        CACHE.asMap().keySet().removeIf(root -> root.getLevel() == level);
    }

    public static Iterable<VoxelShape> blockCollisions(Level level, AABB query, Iterable<VoxelShape> vanilla) {
        if (!NativeSegmentedTargets.hasCollisionRoots(level, query)) {
            return vanilla;
        }
        // Sources are gathered each time iterator() is called, not when blockCollisions runs, so
        // each pass reflects the roots and poses present at that moment.
        return () -> {
            ArrayList<Source> sources = new ArrayList<>();
            NativeSegmentedTargets.collisionRoots(level, query, root -> {
                Column cached = CACHE.getIfPresent(root);
                if (cached == null || !cached.matches(root)) {
                    // The column is built with pose(0) as its progress, and matches compares that
                    // same value, so a moving door gets a fresh column whenever its pose changes.
                    cached = new Column(root, root.pose(0));
                    CACHE.put(root, cached);
                }
                // Only columns whose overall bounds touch the query contribute shapes.
                if (cached.bounds != null && cached.bounds.intersects(query)) {
                    sources.add(new Source(root, cached));
                }
            });
            Iterator<VoxelShape> base = vanilla.iterator();
            return new Iterator<>() {
                // owner indexes sources and box indexes the boxes of the current column. pending
                // holds a shape that advance found but that has not yet been returned.
                int owner;
                int box;
                VoxelShape pending;

                private void advance() {
                    while (pending == null && owner < sources.size()) {
                        Source source = sources.get(owner);
                        // A source is skipped if the entity loaded at its position is no longer
                        // this root, the root has a nonzero top offset, it is not formed, or its
                        // column went stale after gathering. box resets so the next source starts
                        // at its first box.
                        if (NativeSegmentedTargets.loaded(level, source.root().getBlockPos()) != source.root()
                                || source.root().topOffset() != 0 || !source.root().formed()
                                || !source.column().matches(source.root())) {
                            owner++;
                            box = 0;
                            continue;
                        }
                        while (box < source.column().boxes.size()) {
                            int index = box++;
                            // Test the raw box first so only intersecting shapes are handed out.
                            if (source.column().boxes.get(index).intersects(query)) {
                                pending = source.column().shapes.get(index);
                                return;
                            }
                        }
                        owner++;
                        box = 0;
                    }
                }

                @Override
                public boolean hasNext() {
                    // Vanilla shapes come first, and door shapes are searched only after the base
                    // iterator is exhausted.
                    if (base.hasNext()) {
                        return true;
                    }
                    // advance does nothing while pending is already set, so repeated hasNext calls
                    // never skip a shape.
                    advance();
                    return pending != null;
                }

                @Override
                public VoxelShape next() {
                    if (base.hasNext()) {
                        return base.next();
                    }
                    advance();
                    if (pending == null) {
                        throw new NoSuchElementException();
                    }
                    // Clearing pending lets the next advance resume from the saved owner and box
                    // indices.
                    VoxelShape next = pending;
                    pending = null;
                    return next;
                }
            };
        };
    }

    private NativeSegmentedCollisions() {
    }

    private record Source(NativeSegmentedDoorEntity root, Column column) {
    }

    private static final class Column {
        final int x;
        final int y;
        final int z;
        final int height;
        final int width;
        final int column;
        final int direction;
        final int pixels;
        final int position;
        final int rotation;
        final boolean straight;
        final double progress;
        final List<AABB> boxes;
        final List<VoxelShape> shapes;
        final AABB bounds;

        /**
         * Captures every input that matches later compares, then asks SegmentedPanelCollision for
         * boxes row by row, from row 0 up to height minus 1.
         */
        Column(NativeSegmentedDoorEntity root, double progress) {
            BlockPos pos = root.getBlockPos();
            NativeSegmentedDoorSettings cfg = root.settings();
            x = pos.getX();
            y = pos.getY();
            z = pos.getZ();
            height = root.height();
            width = root.columnsCount();
            column = root.column();
            direction = cfg.direction;
            pixels = cfg.treadPixels;
            position = cfg.position;
            rotation = rotation(root);
            straight = cfg.straight;
            this.progress = progress;
            SegmentedPanelCollision.Builder builder = new SegmentedPanelCollision.Builder();
            for (int row = 0; row < height; row++) {
                SegmentedPanelCollision.append(builder, x, y, z, rotation, row, height, column, width,
                        progress, direction, straight, pixels, cfg.depthOffset());
            }
            ArrayList<AABB> prepared = new ArrayList<>();
            ArrayList<VoxelShape> solid = new ArrayList<>();
            AABB total = null;
            for (double[] b : builder.boxes()) {
                AABB box = new AABB(b[0], b[1], b[2], b[3], b[4], b[5]);
                prepared.add(box);
                solid.add(Shapes.create(box));
                // total grows into the union of all boxes. If the builder gives no boxes, total
                // stays null and blockCollisions never adds this column as a source.
                total = total == null ? box : total.minmax(box);
            }
            boxes = List.copyOf(prepared);
            shapes = List.copyOf(solid);
            bounds = total;
        }

        /**
         * Progress is compared with exact double equality, so any change at all in pose(0) marks
         * the cached column stale.
         */
        boolean matches(NativeSegmentedDoorEntity root) {
            BlockPos pos = root.getBlockPos();
            NativeSegmentedDoorSettings cfg = root.settings();
            return progress == root.pose(0) && x == pos.getX() && y == pos.getY() && z == pos.getZ()
                    && height == root.height() && width == root.columnsCount() && column == root.column()
                    && direction == cfg.direction && pixels == cfg.treadPixels && position == cfg.position
                    && straight == cfg.straight && rotation == rotation(root);
        }
    }
}
