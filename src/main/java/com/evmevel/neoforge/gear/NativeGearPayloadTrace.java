/*
 * Finds where a line segment first strikes an attachment carried by a moving arm. trace turns the
 * segment into the payload's frame with the inverse of the transform from the view's reference to
 * the given phase. It clips every box of every cell, then maps the closest hit point and its face
 * normal back to world space. nearest runs trace on each gear that NativeGearTargets.visit reports
 * around the segment and keeps the closest hit.
 */
package com.evmevel.neoforge.gear;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

// Ray casts against the collision boxes of an attachment captured on a moving
// arm, transformed to the arm's current phase.
public final class NativeGearPayloadTrace {
    /**
     * cell is the cell's index in view.cells() order; distanceSquared is measured from the segment
     * start in world space.
     */
    public record Hit(NativeGearEntity owner, int cell, Vec3 point, Direction face, double distanceSquared) {
        public Hit {
            Objects.requireNonNull(owner);
            Objects.requireNonNull(point);
            Objects.requireNonNull(face);
        }
    }

    public static Hit trace(NativeGearEntity owner, Vec3 start, Vec3 end, double phase) {
        NativeGearPayloadView view = owner.payloadView();
        // No hit for a missing or materialized view, an inert or non-controller gear, or a phase
        // that is NaN, infinite or outside 0 to 1.
        if (view == null || view.materialized() || owner.inert() || !owner.controller()
            || !Double.isFinite(phase) || phase < 0 || phase > 1) {
            return null;
        }
        // Transform from the view's reference frame to the given phase.
        NativeGearPayload.Transform transform = NativeGearPayload.relativeTransform(
            owner, phase, view.reference());
        NativeGearPayload.Transform inverse = transform.inverse();
        // Coordinates are made relative to the gear block's lower corner before the inverse
        // transform and restored after it.
        Vec3 origin = Vec3.atLowerCornerOf(owner.getBlockPos());
        Vec3 a = start.subtract(origin);
        Vec3 b = end.subtract(origin);
        Vec3 localStart = inverse.point(a.x, a.y, a.z);
        Vec3 localEnd = inverse.point(b.x, b.y, b.z);
        Hit best = null;
        int index = 0;
        for (NativeGearPayloadView.Cell cell : view.cells()) {
            for (AABB box : cell.boxes()) {
                // Each box is shifted by its cell's source offset, so clipping against
                // BlockPos.ZERO adds no further offset.
                BlockHitResult local = Shapes.create(box.move(cell.source()))
                    .clip(localStart, localEnd, BlockPos.ZERO);
                if (local == null) {
                    continue;
                }
                Vec3 p = local.getLocation();
                Vec3 point = transform.point(p.x, p.y, p.z).add(origin);
                double distance = start.distanceToSqr(point);
                // Only a strictly closer hit replaces the best one, so on a tie the earlier cell
                // or box wins.
                if (best != null && distance >= best.distanceSquared) {
                    continue;
                }
                Vec3i normal = local.getDirection().getNormal();
                Vec3 rotated = transform.vector(normal.getX(), normal.getY(), normal.getZ());
                // The rotated normal need not be axis-aligned, so it is snapped to the nearest
                // Direction.
                Direction face = Direction.getNearest(rotated.x, rotated.y, rotated.z);
                best = new Hit(owner, index, point, face, distance);
            }
            // The index advances for every cell, even those without a hit, so it stays aligned
            // with view.cells().
            index++;
        }
        return best;
    }

    public static Hit nearest(
        net.minecraft.world.level.Level world, Vec3 start, Vec3 end, java.util.function.ToDoubleFunction<NativeGearEntity> phase) {
        // A one-element array lets the lambda update the running best.
        Hit[] best = {null};
        NativeGearTargets.visit(
            world, new AABB(start, end).inflate(0.001),
            owner -> {
                Hit hit = trace(owner, start, end, phase.applyAsDouble(owner));
                if (hit != null && (best[0] == null || hit.distanceSquared < best[0].distanceSquared)) {
                    best[0] = hit;
                }
            });
        return best[0];
    }

    private NativeGearPayloadTrace() {
    }
}
