/*
 * Answers box-overlap and segment-hit queries over a fixed list of boxes, using a bounding-box
 * tree when one is built. The tree lives in flat arrays in depth-first preorder. Each node covers
 * a contiguous index range, halved at the middle until a range holds at most LEAF_BOXES.
 * addIntersecting and trace walk the nodes in order without a stack: they step into a node whose
 * bounds meet the query and otherwise jump past its subtree. Short or unsuitable lists, and
 * queries whose box encloses everything, fall back to scanning every box.
 */
package com.evmevel.blocks;

import java.util.List;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;

public final class DoorCollisionIndex {
    /**
     * Below this many boxes no tree is built, and every query scans linearly.
     */
    private static final int MIN_BOXES = 32;
    private static final int LEAF_BOXES = 8;

    /**
     * Kept in source order; the tree splits this order by index and never sorts boxes in space.
     */
    private final AxisAlignedBB[] boxes;
    // Per node: min x/y/z, max x/y/z of the boxes in its range.
    private final double[] bounds;
    // Per node: first box, end box (exclusive), index of the node after its subtree.
    private final int[] ranges;

    public DoorCollisionIndex(List<AxisAlignedBB> source) {
        boxes = source.toArray(new AxisAlignedBB[0]);
        // The tree is built only when every box is exactly AxisAlignedBB with all six coordinates
        // finite; otherwise bounds and ranges stay null.
        boolean nativeBoxes = boxes.length >= MIN_BOXES;
        for (AxisAlignedBB box : boxes) {
            nativeBoxes &= box.getClass() == AxisAlignedBB.class
                    && Double.isFinite(box.field_72340_a) && Double.isFinite(box.field_72338_b)
                    && Double.isFinite(box.field_72339_c) && Double.isFinite(box.field_72336_d)
                    && Double.isFinite(box.field_72337_e) && Double.isFinite(box.field_72334_f);
        }
        if (!nativeBoxes) {
            bounds = null;
            ranges = null;
            return;
        }
        // nodes mirrors build's split exactly, so the arrays fit; for example, 32 boxes give 1 + 3
        // + 3 = 7 nodes.
        int nodes = nodes(boxes.length);
        bounds = new double[nodes * 6];
        ranges = new int[nodes * 3];
        build(0, 0, boxes.length);
    }

    private static int nodes(int count) {
        if (count <= LEAF_BOXES) {
            return 1;
        }
        return 1 + nodes(count / 2) + nodes(count - count / 2);
    }

    /**
     * Fills node and its subtree for boxes first..end-1 and returns the next free node index. The
     * left child is node + 1, and the right child follows the left subtree. For example, 20 boxes
     * at node 0 give node 1 = [0,10) with leaves 2 and 3, and node 4 = [10,20) with leaves 5 and
     * 6. The skip indexes are 4 for node 1 and 7 for node 0.
     */
    private int build(int node, int first, int end) {
        AxisAlignedBB firstBox = boxes[first];
        int b = node * 6;
        int r = node * 3;
        double minX = firstBox.field_72340_a;
        double minY = firstBox.field_72338_b;
        double minZ = firstBox.field_72339_c;
        double maxX = firstBox.field_72336_d;
        double maxY = firstBox.field_72337_e;
        double maxZ = firstBox.field_72334_f;
        for (int i = first + 1; i < end; i++) {
            AxisAlignedBB box = boxes[i];
            minX = Math.min(minX, box.field_72340_a);
            minY = Math.min(minY, box.field_72338_b);
            minZ = Math.min(minZ, box.field_72339_c);
            maxX = Math.max(maxX, box.field_72336_d);
            maxY = Math.max(maxY, box.field_72337_e);
            maxZ = Math.max(maxZ, box.field_72334_f);
        }
        bounds[b] = minX;
        bounds[b + 1] = minY;
        bounds[b + 2] = minZ;
        bounds[b + 3] = maxX;
        bounds[b + 4] = maxY;
        bounds[b + 5] = maxZ;
        ranges[r] = first;
        ranges[r + 1] = end;

        int next = node + 1;
        if (end - first > LEAF_BOXES) {
            int middle = (first + end) >>> 1;
            next = build(next, first, middle);
            next = build(next, middle, end);
        }
        ranges[r + 2] = next;
        return next;
    }

    public void addIntersecting(AxisAlignedBB query, List<AxisAlignedBB> out) {
        // With no tree, or with a query enclosing the root bounds, every box is tested directly.
        if (bounds == null
                || covers(query.field_72340_a, query.field_72338_b, query.field_72339_c,
                query.field_72336_d, query.field_72337_e, query.field_72334_f)) {
            add(0, boxes.length, query, out);
            return;
        }

        for (int node = 0, end = ranges.length / 3; node < end; ) {
            int r = node * 3;
            int b = node * 6;
            // The comparisons are strict, so a node whose bounds only touch the query is skipped
            // along with its whole subtree.
            if (bounds[b] < query.field_72336_d && bounds[b + 3] > query.field_72340_a
                    && bounds[b + 1] < query.field_72337_e && bounds[b + 4] > query.field_72338_b
                    && bounds[b + 2] < query.field_72334_f && bounds[b + 5] > query.field_72339_c) {
                if (ranges[r + 1] - ranges[r] <= LEAF_BOXES) {
                    add(ranges[r], ranges[r + 1], query, out);
                }
                // node++ enters the first child, or after a leaf moves to the next node in
                // preorder; inner nodes add nothing themselves.
                node++;
            } else {
                node = ranges[r + 2];
            }
        }
    }

    private void add(int first, int end, AxisAlignedBB query, List<AxisAlignedBB> out) {
        for (int i = first; i < end; i++) {
            AxisAlignedBB box = boxes[i];
            // Boxes already in out, however they got there, are not added again; this check is
            // linear in out's size.
            if (box.func_72326_a(query) && !out.contains(box)) {
                out.add(box);
            }
        }
    }

    public RayTraceResult trace(Vec3d start, Vec3d end) {
        RayTraceResult nearest = null;
        double distance = Double.MAX_VALUE;
        if (bounds == null || !finite(start) || !finite(end)) {
            return traceLinear(start, end);
        }
        // Each axis of the segment's box is widened before culling; for coordinates near 100 this
        // is 1e-7 plus 8 * ulp(100), roughly 1.0000001e-7.
        double px = padding(start.field_72450_a, end.field_72450_a);
        double py = padding(start.field_72448_b, end.field_72448_b);
        double pz = padding(start.field_72449_c, end.field_72449_c);
        double minX = Math.min(start.field_72450_a, end.field_72450_a) - px;
        double maxX = Math.max(start.field_72450_a, end.field_72450_a) + px;
        double minY = Math.min(start.field_72448_b, end.field_72448_b) - py;
        double maxY = Math.max(start.field_72448_b, end.field_72448_b) + py;
        double minZ = Math.min(start.field_72449_c, end.field_72449_c) - pz;
        double maxZ = Math.max(start.field_72449_c, end.field_72449_c) + pz;
        if (covers(minX, minY, minZ, maxX, maxY, maxZ)) {
            return traceLinear(start, end);
        }
        for (int node = 0, limit = ranges.length / 3; node < limit; ) {
            int r = node * 3;
            int b = node * 6;
            // Unlike addIntersecting, culling here is inclusive, so a node that only touches the
            // padded box is still visited.
            if (bounds[b + 3] < minX || bounds[b] > maxX || bounds[b + 4] < minY
                    || bounds[b + 1] > maxY || bounds[b + 5] < minZ || bounds[b + 2] > maxZ) {
                node = ranges[r + 2];
                continue;
            }
            if (ranges[r + 1] - ranges[r] <= LEAF_BOXES) {
                for (int i = ranges[r]; i < ranges[r + 1]; i++) {
                    RayTraceResult hit = boxes[i].func_72327_a(start, end);
                    // Leaves are reached in ascending index order, so among visited boxes the
                    // lowest index wins a tie, as in traceLinear.
                    if (hit != null && start.func_72436_e(hit.field_72307_f) < distance) {
                        nearest = hit;
                        distance = start.func_72436_e(hit.field_72307_f);
                    }
                }
            }
            node++;
        }
        return nearest;
    }

    private RayTraceResult traceLinear(Vec3d start, Vec3d end) {
        RayTraceResult nearest = null;
        double distance = Double.MAX_VALUE;
        for (AxisAlignedBB box : boxes) {
            RayTraceResult hit = box.func_72327_a(start, end);
            if (hit != null && start.func_72436_e(hit.field_72307_f) < distance) {
                nearest = hit;
                distance = start.func_72436_e(hit.field_72307_f);
            }
        }
        return nearest;
    }

    /**
     * Tests whether the given box encloses the root node's bounds, which cover all boxes; callers
     * reach it only when bounds is non-null.
     */
    private boolean covers(double minX, double minY, double minZ,
                           double maxX, double maxY, double maxZ) {
        return minX <= bounds[0] && minY <= bounds[1] && minZ <= bounds[2]
                && maxX >= bounds[3] && maxY >= bounds[4] && maxZ >= bounds[5];
    }

    private static boolean finite(Vec3d value) {
        return Double.isFinite(value.field_72450_a) && Double.isFinite(value.field_72448_b)
                && Double.isFinite(value.field_72449_c);
    }

    private static double padding(double a, double b) {
        return 1.0E-7D + 8 * Math.ulp(Math.max(Math.abs(a), Math.abs(b)));
    }
}
