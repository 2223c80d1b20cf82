/*
 * Builds world-space axis-aligned collision boxes for a door panel. append picks one whole-panel
 * pose or one pose per tread strip, cuts tilted poses into thin slabs, transforms each slab's
 * eight corners and adds their bounds to a Builder. The Builder folds a new box into the previous
 * one when the two line up.
 */
package com.evmevel.segmented;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SegmentedPanelCollision {
    /**
     * Holds boxes as min x, y, z then max x, y, z; merging only compares a new box with the last
     * one stored, and widens that stored array in place.
     */
    public static final class Builder {
        private final List<double[]> boxes = new ArrayList<double[]>();
        public void add(double[] box) {
            if (!boxes.isEmpty()) {
                double[] last = boxes.get(boxes.size() - 1);
                for (int axis = 0; axis < 3; ++axis) {
                    boolean aligned = true;
                    for (int other = 0; other < 3; ++other)
                        if (other != axis && (Math.abs(last[other] - box[other]) > 1.0e-8
                                || Math.abs(last[other + 3] - box[other + 3]) > 1.0e-8))
                            aligned = false;
                    // When the other two axes match within 1e-8 and the ranges on this axis
                    // overlap or touch, the last box grows; x 0..1 and then x 1..2, with equal y
                    // and z, become x 0..2.
                    if (aligned && box[axis] <= last[axis + 3] + 1.0e-8
                            && last[axis] <= box[axis + 3] + 1.0e-8) {
                        last[axis] = Math.min(last[axis], box[axis]);
                        last[axis + 3] = Math.max(last[axis + 3], box[axis + 3]);
                        return;
                    }
                }
            }
            // Only boxes that did not merge count toward the limit, so adding a 513th separate box
            // throws.
            if (boxes.size() >= 512)
                throw new IllegalArgumentException("Segmented collision capacity");
            boxes.add(box);
        }
        /**
         * The view is read-only but live, so later adds show through it.
         */
        public List<double[]> boxes() { return Collections.unmodifiableList(boxes); }
    }

    public static void append(Builder output, int controller, int side, int mode, int rotation,
            int row, int bullseye, int column, int columns, double progress, int limit,
            boolean reduced, int treadHeight, double leading) {
        if (!SegmentedTreads.valid(treadHeight)) throw new IllegalArgumentException("Invalid collision tread");
        // Tread strips are used only for a tread height below 16, a panel that is not reduced, and
        // progress above zero; tread height 4 gives 16 / 4 = 4 strips.
        boolean animated = treadHeight < 16 && !reduced && progress > 0;
        int strips = animated ? 16 / treadHeight : 1;
        double[] system = new double[14];
        double[] pose = new double[6];
        double[] transformed = new double[6];
        float[] vertex = new float[8];
        if (animated) SegmentedTreads.describe(system, row, bullseye, column, columns, progress, limit, treadHeight, leading);
        for (int strip = 0; strip < strips; ++strip) {
            if (animated) SegmentedTreads.pose(system, strip, pose);
            else {
                SegmentedDoorGeometry.panel(row, bullseye, column, columns, progress, limit, reduced, pose);
                pose[2] += leading;
            }
            // Ranges are in sixteenths of the panel: at tread height 4, strip 1 covers 4 to 8, and
            // when tilted its four slabs cover 4-5, 5-6, 6-7 and 7-8.
            double ribbonStart = animated ? strip * treadHeight : 0;
            double ribbonEnd = animated ? (strip + 1) * treadHeight : 16;
            // Axis-aligned poses need one box; tilted ones are split into one-pixel slabs so the boxes stay tight.
            int slabs = Math.abs(pose[3] * pose[4]) < 1.0e-9 ? 1
                : (int) (ribbonEnd - ribbonStart);
            for (int slab = 0; slab < slabs; ++slab) {
                double start = ribbonStart + (ribbonEnd - ribbonStart) * slab / slabs;
                double end = ribbonStart + (ribbonEnd - ribbonStart) * (slab + 1) / slabs;
                double[] aggregate = {
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                    Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY,
                    Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
                for (int corner = 0; corner < 8; ++corner) {
                    vertex[0] = cornerX(corner, limit, start, end);
                    vertex[1] = cornerY(corner, limit, start, end);
                    vertex[2] = (corner & 4) == 0 ? -1 : 1;
                    // Only the first three slots of vertex are set, and only the first three of
                    // transformed are read as the corner's world position.
                    SegmentedPanelTransform.vertex(vertex, 0, pose, rotation, controller, side, mode, transformed);
                    for (int item = 0; item < 3; ++item) {
                        aggregate[item] = Math.min(aggregate[item], transformed[item]);
                        aggregate[item + 3] = Math.max(aggregate[item + 3], transformed[item]);
                    }
                }
                output.add(aggregate);
            }
        }
    }

    /**
     * Below limit 2 the strip range runs along y, and x spans the full 0..16; otherwise the range
     * runs along x and y spans the full height.
     */
    private static float cornerX(int corner, int limit, double start, double end) {
        return limit < 2 ? ((corner & 1) == 0 ? 0 : 16) : ((corner & 1) == 0 ? (float) start : (float) end);
    }

    private static float cornerY(int corner, int limit, double start, double end) {
        return limit < 2 ? ((corner & 2) == 0 ? (float) start : (float) end) : ((corner & 2) == 0 ? 0 : 16);
    }

    private SegmentedPanelCollision() {}
}
