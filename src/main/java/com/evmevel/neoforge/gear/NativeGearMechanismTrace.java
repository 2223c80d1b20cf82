/*
 * Ray-casts a segment against arms' interaction boxes and returns the hit nearest the segment's
 * start, or null. trace tests one arm at one progress value. recent also tests the arm at each
 * recorded recent phase and the box swept between consecutive phases, so an arm that moved between
 * frames can still be hit. nearest runs trace on each arm NativeGearTargets.visit reports inside
 * the segment's bounding box.
 */
package com.evmevel.neoforge.gear;

import java.util.List;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

/** Ray traces against the interaction boxes of arms. */
public final class NativeGearMechanismTrace {
    /**
     * source is the block position owning the hit box; distanceSq is the squared distance from the
     * ray start to worldPoint.
     */
    public record Hit(
            NativeGearEntity owner, BlockPos source, Vec3 worldPoint,
            Direction worldFace, double distanceSq) {
        /**
         * Uses the owner's own position as the source.
         */
        public Hit(NativeGearEntity owner, Vec3 worldPoint, Direction worldFace,
                   double distanceSq) {
            this(owner, owner.getBlockPos(), worldPoint, worldFace, distanceSq);
        }
    }

    private NativeGearMechanismTrace() {
    }

    /**
     * boxes and sources are parallel lists, with box i belonging to source i, so different sizes
     * are a state error. The BlockPos.ZERO offset means the boxes are clipped as world
     * coordinates.
     */
    public static Hit trace(NativeGearEntity entity, Vec3 from, Vec3 to, double progress) {
        Hit best = null;
        List<AABB> boxes = entity.interactionBoxes(progress);
        List<BlockPos> sources = entity.interactionSources();
        if (sources.size() != boxes.size()) {
            throw new IllegalStateException("Arm interaction geometry/source correspondence");
        }
        for (int index = 0; index < boxes.size(); index++) {
            BlockHitResult hit = Shapes.create(boxes.get(index)).clip(
                    from, to, BlockPos.ZERO);
            if (hit == null) {
                continue;
            }
            double distance = from.distanceToSqr(hit.getLocation());
            // The strict comparison keeps the earlier box when two hits are equally far.
            if (best == null || distance < best.distanceSq) {
                best = new Hit(entity, sources.get(index), hit.getLocation(),
                        hit.getDirection(), distance);
            }
        }
        return best;
    }

    /** Traces the recent interaction phases and the boxes swept between them. */
    public static Hit recent(NativeGearEntity entity, Vec3 from, Vec3 to) {
        double[] phases = entity.recentInteractionPhases();
        Hit best = null;
        for (int frame = 0; frame < phases.length; frame++) {
            Hit direct = trace(entity, from, to, phases[frame]);
            if (direct != null && (best == null || direct.distanceSq < best.distanceSq)) {
                best = direct;
            }
            // The first phase has no predecessor to sweep from.
            if (frame == 0) {
                continue;
            }
            List<AABB> previous = entity.interactionBoxes(phases[frame - 1]);
            List<AABB> current = entity.interactionBoxes(phases[frame]);
            // When the box count changed between phases, boxes cannot be paired by index, so this
            // frame's sweeps are skipped.
            if (previous.size() != current.size()) {
                continue;
            }
            for (int index = 0; index < previous.size(); index++) {
                // Each swept box is grown by 2.0e-4 on every side before clipping.
                AABB sweep = NativeGearGeometry.swept(entity, previous.get(index),
                        current.get(index), phases[frame - 1], phases[frame])
                        .inflate(2.0e-4);
                BlockHitResult hit = Shapes.create(sweep).clip(from, to, BlockPos.ZERO);
                if (hit == null) {
                    continue;
                }
                double distance = from.distanceToSqr(hit.getLocation());
                if (best == null || distance < best.distanceSq) {
                    best = new Hit(entity, entity.interactionSources().get(index),
                            hit.getLocation(), hit.getDirection(), distance);
                }
            }
        }
        return best;
    }

    public static Hit nearest(Level level, Vec3 from, Vec3 to, ToDoubleFunction<NativeGearEntity> progress) {
        // A one-element array lets the visitor lambda replace the best hit.
        Hit[] best = {null};
        NativeGearTargets.visit(level, new AABB(from.x, from.y, from.z, to.x, to.y, to.z),
                entity -> {
                    Hit hit = trace(entity, from, to, progress.applyAsDouble(entity));
                    if (hit != null && (best[0] == null || hit.distanceSq < best[0].distanceSq)) {
                        best[0] = hit;
                    }
                });
        return best[0];
    }
}
