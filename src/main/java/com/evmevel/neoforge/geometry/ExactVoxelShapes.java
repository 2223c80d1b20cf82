/*
 * Turns a list of axis-aligned boxes into one collision shape whose grid lines sit exactly on the
 * box faces, not on a uniform subdivision. build gathers the distinct face coordinates on each
 * axis and sizes a bit grid with one cell between each pair of neighbouring coordinates. It then
 * marks the cells each box spans and wraps grid and coordinates in ExactShape, so getCoords
 * reports those same planes. Built pairs the shape with a rough estimate of its memory.
 */
package com.evmevel.neoforge.geometry;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import it.unimi.dsi.fastutil.doubles.DoubleLists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ExactVoxelShapes {
    /**
     * Upper bound on grid cells; build throws rather than allocate a larger bit grid.
     */
    private static final long MAX_CELLS = 8_388_608L;

    private ExactVoxelShapes() {}

    public record Built(VoxelShape shape, int retainedBytes) {}

    public static VoxelShape boxes(List<AABB> input) { return build(input).shape(); }

    public static Built build(List<AABB> input) {
        List<AABB> boxes = new ArrayList<>();
        for (AABB box : input) {
            // An infinite or NaN coordinate rejects the whole list, even on a box that would
            // otherwise be dropped as empty.
            if (!Double.isFinite(box.minX) || !Double.isFinite(box.minY)
                    || !Double.isFinite(box.minZ) || !Double.isFinite(box.maxX)
                    || !Double.isFinite(box.maxY) || !Double.isFinite(box.maxZ)) {
                throw new IllegalArgumentException("Non-finite collision box");
            }
            // Boxes with zero or negative extent on any axis are skipped and add no cut planes; if
            // none remain, the empty shape is reported as costing 0 bytes.
            if (box.minX < box.maxX && box.minY < box.maxY && box.minZ < box.maxZ) boxes.add(box);
        }
        if (boxes.isEmpty()) return new Built(Shapes.empty(), 0);
        double[][] coordinates = new double[3][];
        for (int axis = 0; axis < 3; axis++) {
            TreeSet<Double> cuts = new TreeSet<>();
            for (AABB box : boxes) {
                cuts.add(min(box, axis));
                cuts.add(max(box, axis));
            }
            // TreeSet both sorts and removes duplicates: x faces 0, 0.5 and 0.25, 1 give cuts [0,
            // 0.25, 0.5, 1], which is three x cells.
            coordinates[axis] = cuts.stream().mapToDouble(Double::doubleValue).toArray();
        }
        // n coordinates on an axis give n - 1 cells, and the long cast on the first factor keeps
        // the product from overflowing int.
        long cells = (long) (coordinates[0].length - 1) * (coordinates[1].length - 1)
                * (coordinates[2].length - 1);
        if (cells > MAX_CELLS) {
            throw new IllegalArgumentException(
                    "Exact collision grid exceeds 8388608 cells: " + cells);
        }
        BitSetDiscreteVoxelShape grid = new BitSetDiscreteVoxelShape(
                coordinates[0].length - 1, coordinates[1].length - 1, coordinates[2].length - 1);
        for (AABB box : boxes) {
            // Every face value was put into the cut arrays, so each search finds it and returns a
            // non-negative index; the half-open range from min index to max index covers exactly
            // the cells inside the box.
            int x0 = Arrays.binarySearch(coordinates[0], box.minX);
            int x1 = Arrays.binarySearch(coordinates[0], box.maxX);
            int y0 = Arrays.binarySearch(coordinates[1], box.minY);
            int y1 = Arrays.binarySearch(coordinates[1], box.maxY);
            int z0 = Arrays.binarySearch(coordinates[2], box.minZ);
            int z1 = Arrays.binarySearch(coordinates[2], box.maxZ);
            for (int x = x0; x < x1; x++)
                for (int y = y0; y < y1; y++)
                    for (int z = z0; z < z1; z++) grid.fill(x, y, z);
        }
        // Estimate is 512 fixed bytes, 8 per coordinate and 8 per 64-bit word of cells; cuts of 4,
        // 3 and 2 coordinates (6 cells) give 512 + 72 + 8 = 592.
        return new Built(new ExactShape(grid, coordinates),
                Math.toIntExact(512L + 8L * (coordinates[0].length + coordinates[1].length
                        + coordinates[2].length) + 8L * ((cells + 63L) / 64L)));
    }

    private static double min(AABB box, int axis) {
        return axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
    }

    private static double max(AABB box, int axis) {
        return axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
    }

    private static final class ExactShape extends VoxelShape {
        /**
         * Indexed by Direction.Axis ordinal, which runs X, Y, Z in the same order as build's axis
         * 0, 1, 2.
         */
        private final DoubleList[] coordinates = new DoubleList[3];

        ExactShape(BitSetDiscreteVoxelShape grid, double[][] points) {
            super(grid);
            for (int i = 0; i < 3; i++) {
                // Read-only view over the cut array; grid cell i on this axis spans coordinates i
                // to i + 1.
                coordinates[i] = DoubleLists.unmodifiable(DoubleArrayList.wrap(points[i]));
            }
        }

        @Override
        public DoubleList getCoords(Direction.Axis axis) {
            return coordinates[axis.ordinal()];
        }
    }
}
