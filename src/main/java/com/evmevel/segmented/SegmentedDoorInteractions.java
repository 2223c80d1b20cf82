/*
 * Ray targeting and selection boxes for segmented doors, driven by each root's current selection
 * pose. trace gathers nearby roots from the loaded-tile index, walks every part below each one,
 * and keeps the nearest hit. For each part, hit either maps the ray into the panel's rigid
 * transform and intersects a thin box, or, for curved doors with narrow treads, clips the ray
 * against each tread strip first. hitTransformed adds the exact gate trace where the texture has a
 * gate, and lets the fixed header win when it is nearer.
 */
package com.evmevel.segmented;

import com.evmevel.EvmeVel;
import com.evmevel.physics.RigidTransform;
import com.evmevel.render.LegacyBoxTrace;
import com.evmevel.world.LoadedTileIndex;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/** Ray targeting and selection bounds for segmented door parts. */
public final class SegmentedDoorInteractions {
    /**
     * Loaded segmented door tiles, queried by region in trace.
     */
    public static final LoadedTileIndex<SegmentedDoorTile> INDEX = new LoadedTileIndex<>(SegmentedDoorTile.class);
    /**
     * Per-thread mask buffer read by row index, so it covers rows 0 to 31.
     */
    private static final ThreadLocal<int[]> GATE_MASKS = ThreadLocal.withInitial(() -> new int[32]);
    private static final ThreadLocal<SegmentedGateShape.Hit> GATE_HIT = ThreadLocal.withInitial(SegmentedGateShape.Hit::new);
    /**
     * Panel one unit wide and one tall, centred on its row vertically and 2 * HALF_THICKNESS deep,
     * in the transform's local space.
     */
    private static final AxisAlignedBB PANEL = new AxisAlignedBB(0, -0.5, -SegmentedDoorGeometry.HALF_THICKNESS, 1, 0.5, SegmentedDoorGeometry.HALF_THICKNESS);

    public static RigidTransform transform(SegmentedDoorTile tile) {
        return transform(tile, EvmeVel.proxy.segmentedSelectionPose(tile.root()));
    }

    public static RigidTransform transform(SegmentedDoorTile tile, double pose) {
        SegmentedDoorTile root = tile.root();
        // The facing angle becomes a quarter-turn count, e.g. 90 gives 1 and 270 gives 3 after the
        // & 3.
        int xZ = (int) (180.0F - tile.facing().func_185119_l()) / 90 & 3;
        return SegmentedHitGeometry.transform(root.func_174877_v().func_177958_n(),
                root.func_174877_v().func_177956_o(), root.func_174877_v().func_177952_p(), xZ,
                tile.topOffset, tile.height, tile.column, tile.columns, pose, root.settings.direction,
                root.settings.straight, root.settings.depthOffset());
    }

    public static AxisAlignedBB bounds(SegmentedDoorTile tile) {
        if (tile.root().settings.treadPixels < 16 && !tile.root().settings.straight) {
            SegmentedDoorTile root = tile.root(); AxisAlignedBB result = null;
            // There is one strip per tread, 16 / treadPixels of them, e.g. 4 strips for 4 pixels;
            // the result is the union of their boxes.
            for (int part = 0; part < 16 / root.settings.treadPixels; part++) {
                double[] b = new double[6];
                SegmentedHitGeometry.bounds(SegmentedHitGeometry.treadTransform(root.func_174877_v().func_177958_n(),
                        root.func_174877_v().func_177956_o(), root.func_174877_v().func_177952_p(),
                        (int) (180.0F - tile.facing().func_185119_l()) / 90 & 3, tile.topOffset, tile.height,
                        tile.column, tile.columns, EvmeVel.proxy.segmentedSelectionPose(root),
                        root.settings.direction, root.settings.treadPixels, root.settings.depthOffset(), part), b);
                AxisAlignedBB next = new AxisAlignedBB(b[0], b[1], b[2], b[3], b[4], b[5]);
                result = result == null ? next : result.func_111270_a(next);
            }
            return result;
        }
        // Straight or full-tread doors use the single panel transform at the current selection
        // pose.
        double[] b = new double[6]; SegmentedHitGeometry.bounds(transform(tile), b);
        return new AxisAlignedBB(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    public static RayTraceResult hit(SegmentedDoorTile tile, Vec3d start, Vec3d end) {
        return hit(tile, start, end, EvmeVel.proxy.segmentedSelectionPose(tile.root()));
    }

    public static RayTraceResult hit(SegmentedDoorTile tile, Vec3d start, Vec3d end, double pose) {
        SegmentedDoorTile root = tile.root();
        if (root.settings.treadPixels < 16 && !root.settings.straight) {
            // Curved doors with treads under 16 pixels are tested strip by strip, each strip with
            // its own transform.
            RayTraceResult best = null; int parts = 16 / root.settings.treadPixels;
            for (int part = 0; part < parts; part++) {
                RigidTransform local = SegmentedHitGeometry.treadTransform(root.func_174877_v().func_177958_n(),
                        root.func_174877_v().func_177956_o(), root.func_174877_v().func_177952_p(),
                        (int) (180.0F - tile.facing().func_185119_l()) / 90 & 3, tile.topOffset, tile.height,
                        tile.column, tile.columns, pose, root.settings.direction, root.settings.treadPixels,
                        root.settings.depthOffset(), part);
                // This is the strip's slice of the panel, e.g. part 1 of 4 spans 0.25 to 0.5. Row
                // directions slice along local y, shifted by -0.5; column directions slice along
                // local x.
                double lo = (double) part / parts, hi = (part + 1.0) / parts;
                AxisAlignedBB localPanel = root.settings.direction < 2
                        ? new AxisAlignedBB(0, lo - 0.5, -SegmentedDoorGeometry.HALF_THICKNESS, 1, hi - 0.5, SegmentedDoorGeometry.HALF_THICKNESS)
                        : new AxisAlignedBB(lo, -0.5, -SegmentedDoorGeometry.HALF_THICKNESS, hi, 0.5, SegmentedDoorGeometry.HALF_THICKNESS);
                double[] ls = local.inverse(start.field_72450_a, start.field_72448_b, start.field_72449_c), le = local.inverse(end.field_72450_a, end.field_72448_b, end.field_72449_c);
                double t0 = 0, t1 = 1; boolean ok = true;
                double[] mn = {localPanel.field_72340_a, localPanel.field_72338_b, localPanel.field_72339_c},
                        mx = {localPanel.field_72336_d, localPanel.field_72337_e, localPanel.field_72334_f};
                // Slab test in the strip's local space: t0 and t1 narrow to the part of the
                // segment inside the box, where 0 and 1 are the segment's ends.
                for (int axis = 0; axis < 3; axis++) {
                    double delta = le[axis] - ls[axis];
                    // A ray parallel to this axis misses unless its start already lies between the
                    // two faces.
                    if (Math.abs(delta) < 1e-12) { if (ls[axis] < mn[axis] || ls[axis] > mx[axis]) ok = false; }
                    else {
                        double a = (mn[axis] - ls[axis]) / delta, b = (mx[axis] - ls[axis]) / delta;
                        t0 = Math.max(t0, Math.min(a, b)); t1 = Math.min(t1, Math.max(a, b));
                    }
                }
                if (!ok || t0 > t1) continue;
                // The clipped entry and exit are widened by 1e-7 and clamped to 0..1 before the
                // exact test in hitTransformed.
                Vec3d ws = start.func_178787_e(end.func_178788_d(start).func_186678_a(Math.max(0, t0 - 1e-7)));
                Vec3d we = start.func_178787_e(end.func_178788_d(start).func_186678_a(Math.min(1, t1 + 1e-7)));
                RayTraceResult candidate = hitTransformed(tile, ws, we, pose, local, localPanel);
                // Candidates are ranked by squared distance from start; the strict less-than keeps
                // the earlier strip on ties.
                if (candidate != null && (best == null || start.func_72436_e(candidate.field_72307_f) < start.func_72436_e(best.field_72307_f))) best = candidate;
            }
            AxisAlignedBB headerBounds = SegmentedDoorBlock.headerBounds(tile);
            RayTraceResult header = headerBounds == null ? null : headerBounds.func_72327_a(start, end);
            // The header is tested once over the whole segment and reported at this tile's
            // position.
            if (header != null && (best == null || start.func_72436_e(header.field_72307_f) < start.func_72436_e(best.field_72307_f)))
                best = new RayTraceResult(header.field_72307_f, header.field_178784_b, tile.func_174877_v());
            return best;
        }
        return hitTransformed(tile, start, end, pose, transform(tile, pose), PANEL);
    }

    private static RayTraceResult hitTransformed(SegmentedDoorTile tile, Vec3d start, Vec3d end,
                                                 double pose, RigidTransform transform, AxisAlignedBB panel) {
        // Both ends go into the panel's local space, where the panel is an axis-aligned box.
        double[] a = transform.inverse(start.field_72450_a, start.field_72448_b, start.field_72449_c);
        double[] b = transform.inverse(end.field_72450_a, end.field_72448_b, end.field_72449_c);
        RayTraceResult local = panel.func_72327_a(new Vec3d(a[0], a[1], a[2]), new Vec3d(b[0], b[1], b[2]));
        RayTraceResult panelHit = null;
        int gate = SegmentedArtwork.gate(tile.effectiveTexture());
        if (gate >= 0) {
            // Masks for every row of the root are computed at the same pose. This part reads its
            // own row and the rows directly above and below, with 0 past either end.
            int[] mask = GATE_MASKS.get(); EvmeVel.proxy.segmentedGateMasks(tile.root(), pose, mask);
            int row = tile.topOffset, m = mask[row];
            LegacyBoxTrace.Hit exact = SegmentedHitGeometry.traceGate(transform, SegmentedGateModels.model(gate, m),
                    SegmentedGateModels.connectors(gate, m, row + 1 < tile.height ? mask[row + 1] : 0, false),
                    SegmentedGateModels.connectors(gate, m, row > 0 ? mask[row - 1] : 0, true), GATE_HIT.get(),
                    start.field_72450_a, start.field_72448_b, start.field_72449_c, end.field_72450_a, end.field_72448_b, end.field_72449_c);
            // With a gate, the flat box hit survives only at pose 0 or below and only on its UP or
            // DOWN face; all other hits come from the exact gate trace.
            if (pose > 0 || local == null || (local.field_178784_b != EnumFacing.UP && local.field_178784_b != EnumFacing.DOWN)) local = null;
            if (exact != null) panelHit = new RayTraceResult(new Vec3d(exact.x, exact.y, exact.z),
                    EnumFacing.func_82600_a(exact.face), tile.func_174877_v());
        }
        if (local != null) {
            // A surviving box hit is mapped back to world space, takes its face from the rotated
            // normal, and replaces the gate hit only when nearer.
            double[] p = transform.point(local.field_72307_f.field_72450_a, local.field_72307_f.field_72448_b, local.field_72307_f.field_72449_c);
            double[] n = transform.vector(local.field_178784_b.func_82601_c(), local.field_178784_b.func_96559_d(), local.field_178784_b.func_82599_e());
            RayTraceResult mapped = new RayTraceResult(new Vec3d(p[0], p[1], p[2]),
                    EnumFacing.func_176737_a((float) n[0], (float) n[1], (float) n[2]), tile.func_174877_v());
            if (panelHit == null || start.func_72436_e(mapped.field_72307_f) < start.func_72436_e(panelHit.field_72307_f)) panelHit = mapped;
        }
        // The fixed header wins when it is nearer than the panel or gate hit.
        AxisAlignedBB headerBounds = SegmentedDoorBlock.headerBounds(tile);
        RayTraceResult header = headerBounds == null ? null : headerBounds.func_72327_a(start, end);
        RayTraceResult result = (header != null && (panelHit == null
                || start.func_72436_e(header.field_72307_f) < start.func_72436_e(panelHit.field_72307_f)))
                ? new RayTraceResult(header.field_72307_f, header.field_178784_b, tile.func_174877_v()) : panelHit;
        return result;
    }

    private static boolean nearRay(SegmentedDoorTile tile, AxisAlignedBB ray) {
        // Only ready roots whose render box touches the segment's box are kept; other parts are
        // reached through their root in trace.
        if (!tile.isRoot() || !tile.ready() || !tile.getRenderBoundingBox().func_72326_a(ray)) return false;
        if (EvmeVel.proxy.segmentedSelectionPose(tile) <= 0) return false;
        if (tile.settings.direction >= 2 && tile.settings.treadPixels == 16) {
            // Column-travel doors with full treads test the union of the bounds and a copy moved
            // by 1 - height on y, which covers the top part through the bottom part.
            AxisAlignedBB header = bounds(tile); return header.func_111270_a(header.func_72317_d(0, 1 - tile.height, 0)).func_72326_a(ray);
        }
        return true;
    }

    public static RayTraceResult trace(World world, Vec3d start, Vec3d end) {
        // Axis-aligned box around the ray segment, grown by 0.001 so an axis-parallel ray still
        // has some thickness.
        AxisAlignedBB segment = new AxisAlignedBB(Math.min(start.field_72450_a, end.field_72450_a),
                Math.min(start.field_72448_b, end.field_72448_b), Math.min(start.field_72449_c, end.field_72449_c),
                Math.max(start.field_72450_a, end.field_72450_a), Math.max(start.field_72448_b, end.field_72448_b),
                Math.max(start.field_72449_c, end.field_72449_c)).func_186662_g(0.001);
        RayTraceResult best = null; double distance = Double.POSITIVE_INFINITY;
        // The index is searched in that box widened by 34, and nearRay then filters the results
        // against the tight box.
        for (SegmentedDoorTile root : INDEX.query(world, segment.func_186662_g(34), tile -> nearRay(tile, segment))) {
            // Parts lie below the root at offsets 0 to height - 1; missing ones are skipped.
            for (int part = 0; part < root.height; part++) {
                SegmentedDoorTile current = SegmentedDoorTile.at(world, root.func_174877_v().func_177979_c(part));
                if (current == null) continue;
                RayTraceResult candidate = hit(current, start, end);
                if (candidate != null && start.func_72436_e(candidate.field_72307_f) < distance) {
                    best = candidate; distance = start.func_72436_e(candidate.field_72307_f);
                }
            }
        }
        return best;
    }
}
