/*
 * Builds one VoxelShape from a list of boxes and prices shapes for a caching budget, both through
 * gridCost. union first collects the distinct coordinates on each axis, snaps every box onto them,
 * and then either joins the boxes or, when the priced grid is over budget, falls back to their
 * bounding box. retainedCost prices an already built shape from its coordinate lists and the
 * number of boxes it came from.
 */
package com.evmevel.neoforge;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unions of many boxes with a memory budget, and the retained size the shape caches charge for a
 * shape. A union's grid grows with the product of its distinct coordinates on each axis.
 */
public final class NativeVoxelShapes {
    /** Coordinates closer than this are taken as one, as the game's shapes treat them. */
    public static final double EPSILON = 1.0E-7;

    private NativeVoxelShapes() {
    }

    public static VoxelShape union(List<AABB> boxes, int budget) {
        return union(boxes, budget, EPSILON);
    }

    /**
     * Snaps coordinates within epsilon of each other together, drops boxes that become flat and
     * joins the rest. A grid that would cost more than budget bytes is replaced by the bounding box
     * of the boxes, so a shape never fails to build and never lets anything pass where a box stood.
     */
    public static VoxelShape union(List<AABB> boxes, int budget, double epsilon) {
        // No boxes, no shape.
        if (boxes.isEmpty()) return Shapes.empty();
        double[][] cuts = new double[3][];
        // Cuts come from all boxes, including ones later dropped as flat, so the budget check
        // counts their coordinates too.
        for (int axis = 0; axis < 3; axis++) cuts[axis] = cuts(boxes, axis, epsilon);
        List<VoxelShape> pieces = new ArrayList<>(boxes.size());
        AABB bounds = null;
        for (AABB box : boxes) {
            double x0 = snap(cuts[0], box.minX, epsilon), x1 = snap(cuts[0], box.maxX, epsilon);
            double y0 = snap(cuts[1], box.minY, epsilon), y1 = snap(cuts[1], box.maxY, epsilon);
            double z0 = snap(cuts[2], box.minZ, epsilon), z1 = snap(cuts[2], box.maxZ, epsilon);
            // A box thinner than epsilon on any axis after snapping adds no volume and is skipped.
            if (x1 - x0 <= epsilon || y1 - y0 <= epsilon || z1 - z0 <= epsilon) continue;
            AABB snapped = new AABB(x0, y0, z0, x1, y1, z1);
            pieces.add(Shapes.create(snapped));
            bounds = bounds == null ? snapped : bounds.minmax(snapped);
        }
        // Every box was flat.
        if (pieces.isEmpty()) return Shapes.empty();
        // Priced before any join, so an oversized union never builds its grid.
        if (gridCost(cuts[0].length, cuts[1].length, cuts[2].length, pieces.size()) > budget) {
            return Shapes.create(bounds);
        }
        // Joined pairwise as a balanced tree, so each join works on grids of similar size.
        while (pieces.size() > 1) {
            List<VoxelShape> next = new ArrayList<>((pieces.size() + 1) / 2);
            for (int i = 0; i < pieces.size(); i += 2) {
                next.add(i + 1 < pieces.size() ? Shapes.join(pieces.get(i), pieces.get(i + 1), BooleanOp.OR) : pieces.get(i));
            }
            pieces = next;
        }
        return pieces.getFirst();
    }

    /** Bytes a cached shape keeps: its coordinate lists, its cell bits and a share per source box. */
    public static int retainedCost(VoxelShape shape, int boxes) {
        // An empty shape still costs 16 plus 16 per box: 3 boxes give 64.
        if (shape.isEmpty()) return 16 + 16 * Math.max(0, boxes);
        long cost = gridCost(shape.getCoords(Direction.Axis.X).size(), shape.getCoords(Direction.Axis.Y).size(),
                shape.getCoords(Direction.Axis.Z).size(), boxes);
        // Clamped because the long cost can exceed an int.
        return (int) Math.min(Integer.MAX_VALUE, cost);
    }

    private static long gridCost(int xs, int ys, int zs, int boxes) {
        // Cells are the gaps between cuts, so two cuts per axis make one cell. For 2, 2, 2 cuts
        // and one box: 96 + 72 + 48 + one 8-byte word of bits + 16 = 240.
        long cells = (long) Math.max(0, xs - 1) * Math.max(0, ys - 1) * Math.max(0, zs - 1);
        return 96L + 3 * 24L + 8L * ((long) xs + ys + zs) + (cells + 63) / 64 * 8 + 16L * Math.max(0, boxes);
    }

    private static double[] cuts(List<AABB> boxes, int axis, double epsilon) {
        double[] all = new double[boxes.size() * 2];
        int n = 0;
        for (AABB box : boxes) {
            all[n++] = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
            all[n++] = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
        }
        Arrays.sort(all);
        int count = 0;
        for (double value : all) {
            // Each value is compared with the last kept one, so 0, 0.6e-7, 1.2e-7 keep 0 and
            // 1.2e-7.
            if (count == 0 || value - all[count - 1] > epsilon) all[count++] = value;
        }
        return Arrays.copyOf(all, count);
    }

    /** The first kept coordinate within epsilon of value. */
    private static double snap(double[] cuts, double value, double epsilon) {
        int index = Arrays.binarySearch(cuts, value);
        if (index >= 0) return cuts[index];
        int above = -index - 1;
        // The lower neighbour is tried first; a coordinate dropped as a duplicate lies within
        // epsilon above a kept cut, so box coordinates snap here.
        if (above > 0 && value - cuts[above - 1] <= epsilon) return cuts[above - 1];
        if (above < cuts.length && cuts[above] - value <= epsilon) return cuts[above];
        return value;
    }
}
