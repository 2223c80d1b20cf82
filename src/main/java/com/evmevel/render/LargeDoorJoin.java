package com.evmevel.render;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Neighbour-driven module selection for large-door joins. The component is collected iteratively with a FIFO queue,
 * then tiled into small rectangles.
 */
public final class LargeDoorJoin {
    public static final String TAG = "LargeDoorJoin";
    public static final int PITCH = 3;
    /** Largest component explored before falling back to a single module. */
    public static final int MAX_COMPONENT = 32;

    /** A finite module's continuous placement in its final parent space. */
    public interface Point<T> { T create(double x, double y, double z); }

    private LargeDoorJoin() {}

    public static final class Group<T> {
        public final T anchor;
        public final List<T> members;
        public final int columns, rows, column, row;

        private Group(T anchor, List<T> members, int columns, int rows, int column, int row) {
            this.anchor = anchor;
            this.members = members;
            this.columns = columns;
            this.rows = rows;
            this.column = column;
            this.row = row;
        }

        public boolean joined() {
            return columns != 1 || rows != 1;
        }
    }

    public static <T> Group<T> singleton(T member) {
        return new Group<>(member, Collections.singletonList(member), 1, 1, 0, 0);
    }

    private static long key(int x, int y) {
        return ((long) x << 32) | (y & 0xffff_ffffL);
    }

    /** Collects the cardinal component of {@code start} through {@code lookup} (null where there is no module) and
     *  returns the rectangle of its tiling that contains {@code start}. */
    public static <T> Group<T> resolve(T start, BiFunction<Integer, Integer, T> lookup) {
        Map<Long, T> cells = new HashMap<>();
        ArrayDeque<int[]> open = new ArrayDeque<>();
        cells.put(key(0, 0), start);
        open.add(new int[] { 0, 0 });
        while (!open.isEmpty()) {
            int[] cell = open.removeFirst();
            for (int side = 0; side < 4; side++) {
                int x = cell[0] + (side == 0 ? -1 : side == 1 ? 1 : 0);
                int y = cell[1] + (side == 2 ? -1 : side == 3 ? 1 : 0);
                long k = key(x, y);
                if (cells.containsKey(k)) continue;
                T member = lookup.apply(x, y);
                if (member == null) continue;
                // Components of up to MAX_COMPONENT modules are accepted. One more forces a
                // singleton.
                if (cells.size() >= MAX_COMPONENT) return singleton(start);
                cells.put(k, member);
                open.add(new int[] { x, y });
            }
        }
        if (cells.size() == 1) return singleton(start);

        // Greedily partition the component, in row order, into disjoint 2\u00d72, 2\u00d71, 1\u00d72 or 1\u00d71
        // rectangles.
        List<int[]> order = new ArrayList<>();
        for (long k : cells.keySet()) order.add(new int[] { (int) (k >> 32), (int) k });
        // Row-major order is unchanged by translation, so every module of the same component
        // computes the same tiling.
        order.sort((a, b) -> a[1] != b[1] ? Integer.compare(a[1], b[1]) : Integer.compare(a[0], b[0]));
        Set<Long> used = new HashSet<>();
        // Larger shapes are tried first. 1 x 1 is the fallback.
        int[][] shapes = { { 2, 2 }, { 2, 1 }, { 1, 2 } };
        for (int[] anchor : order) if (!used.contains(key(anchor[0], anchor[1]))) {
            int chosenW = 1, chosenR = 1;
            for (int[] shape : shapes) {
                boolean fits = true;
                for (int c=0; c < shape[0] && fits; c++) for (int r=0; r < shape[1] && fits; r++) {
                    long k = key(anchor[0] + c, anchor[1] + r);
                    fits = cells.containsKey(k) && !used.contains(k);
                }
                if (fits) { chosenW = shape[0]; chosenR = shape[1]; break; }
            }
            for (int c=0; c < chosenW; c++) for (int r=0; r < chosenR; r++)
                used.add(key(anchor[0] + c, anchor[1] + r));
            // Return the rectangle that contains the start module.
            if (0 >= anchor[0] && 0 < anchor[0] + chosenW && 0 >= anchor[1] && 0 < anchor[1] + chosenR) {
                if (chosenW == 1 && chosenR == 1) return singleton(start);
                List<T> members = new ArrayList<>(chosenW * chosenR);
                for (int r=0; r < chosenR; r++) for (int c=0; c < chosenW; c++)
                    members.add(cells.get(key(anchor[0] + c, anchor[1] + r)));
                // column and row give the start's offset within the rectangle. members are listed
                // row-major.
                return new Group<>(cells.get(key(anchor[0], anchor[1])), Collections.unmodifiableList(members),
                        chosenW, chosenR, -anchor[0], -anchor[1]);
            }
        }
        // Every cell, including the start, is covered by some rectangle, so this is reached only
        // if the tiling misses it.
        throw new IllegalStateException("Joined door tiling missed its start module");
    }

    /**
     * Scales a box given in one module's unit space across the joined door's columns and rows, about the facing's
     * origin corner.
     */
    public static <T> T project(SpaceDoorBounds.Factory<T> faces, int facing, boolean horizontal,
            int width, int rows, double x0, double y0, double z0,
            double x1, double y1, double z1) {
        // Facing parity selects whether width scales X or Z. For facing 2 with width 3, x0 = 0.2
        // maps to 1 + (0.2 - 1) * 3 = -1.4.
        double scaleX = (facing & 1) == 0 ? width : horizontal ? rows : 1, scaleY = horizontal ? 1 : rows;
        double scaleZ = (facing & 1) != 0 ? width : horizontal ? rows : 1;
        double originX = facing == 2 || horizontal && facing == 1 ? 1 : 0;
        double originZ = facing == 3 || horizontal && facing == 2 ? 1 : 0;
        return faces.create(originX + (x0 - originX) * scaleX, y0 * scaleY, originZ + (z0 - originZ) * scaleZ,
                originX + (x1 - originX) * scaleX, y1 * scaleY, originZ + (z1 - originZ) * scaleZ);
    }

    /** Inverse of {@link #project} for a single point. */
    public static <T> T unproject(Point<T> point, int facing, boolean horizontal, int width, int rows,
            double x, double y, double z) {
        // The scales must be nonzero for the division below.
        double scaleX = (facing & 1) == 0 ? width : horizontal ? rows : 1, scaleY = horizontal ? 1 : rows;
        double scaleZ = (facing & 1) != 0 ? width : horizontal ? rows : 1;
        double originX = facing == 2 || horizontal && facing == 1 ? 1 : 0;
        double originZ = facing == 3 || horizontal && facing == 2 ? 1 : 0;
        return point.create(originX + (x - originX) / scaleX, y / scaleY, originZ + (z - originZ) / scaleZ);
    }
}
