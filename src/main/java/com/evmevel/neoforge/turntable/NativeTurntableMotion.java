/*
 * Builds a rotating collision body from a turntable capture and decides whether a turn from one
 * angle to another can go ahead. The constructor turns each non-air captured block into collision
 * boxes around the layout's pivot and face, and prepare then samples that body at roughly
 * one-degree steps across the turn. An upward-facing turntable carries the actors standing on it,
 * and each rider's own path is checked. The body's swept volume must also stay clear of loaded
 * terrain, other turntable bodies and every actor that is not a rider. prepare returns a Frame
 * holding either the rider steps to apply or the reason the turn is blocked.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.neoforge.ramp.NativeRampRiders;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.surface.core.SurfaceLayout;
import com.evmevel.turntable.TurntableCollisionGeometry;
import com.evmevel.turntable.TurntableGeometry;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

@SuppressWarnings("deprecation")
final class NativeTurntableMotion {
    /**
     * Cap on collision boxes per body; add throws once the list already holds this many, so
     * building the body fails instead of growing without bound.
     */
    private static final int MAX_BOXES = 16384;

    private final NativeTurntableCollisions.Body body;
    private final SurfaceLayout layout;
    private final int height;

    /**
     * Air cells are skipped; every other captured block contributes its collision boxes, and the
     * body rotates about the layout's pivot and face.
     */
    NativeTurntableMotion(NativeTurntableCapture capture) {
        layout = capture.surface().geometry;
        height = capture.depth();
        ArrayList<TurntableCollisionGeometry.Box> boxes = new ArrayList<>();
        for (NativeRawCell cell : capture.blocks().cells())
            if (!cell.state.isAir()) add(boxes, cell.pos, cell.state);
        body = new NativeTurntableCollisions.Body(boxes, layout.pivotX, layout.pivotY, layout.pivotZ,
                layout.face);
    }

    NativeTurntableCollisions.Body body() {
        return body;
    }

    /**
     * The shape is read at BlockPos.ZERO against an empty block getter, so it depends only on the
     * state and never on neighbours, then each box is shifted to pos. The limit is checked before
     * each add.
     */
    static void add(List<TurntableCollisionGeometry.Box> boxes, BlockPos pos, BlockState state) {
        for (AABB part : state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs()) {
            if (boxes.size() >= MAX_BOXES) throw new IllegalArgumentException("Turntable collision box limit");
            boxes.add(box(part.move(pos)));
        }
    }

    /**
     * A null obstacle means the turn is clear; a blocked frame always carries no rider steps.
     */
    record Frame(List<NativeTurntableRiders.Step> riders, String obstacle) {
        private static Frame blocked(String reason) {
            return new Frame(List.of(), reason);
        }
    }

    Frame prepare(ServerLevel world, double from, double delta) {
        // One sample per started degree, e.g. delta 2.5 gives 3 steps. angular is half a step, and
        // radial bounds how far a corner can bulge outward between samples: with width 5 and
        // height 2 it is 7 × (1 − cos 0.4167°) ≈ 0.000185.
        int steps = Math.max(1, (int) Math.ceil(Math.abs(delta)));
        double angular = Math.abs(delta) / steps / 2.0;
        double radial = (layout.width + height) * (1.0 - Math.cos(Math.toRadians(angular)));
        // The bulge margin is applied only across the axes of the rotation plane; an axis whose
        // face component has magnitude 1 gets none.
        double mx = radial * (1 - Math.abs(layout.face.x)), my = radial * (1 - Math.abs(layout.face.y)),
                mz = radial * (1 - Math.abs(layout.face.z));
        // The search area covers the body at every sample angle from start to end.
        AABB extent = bounds(body.extent(), from).minmax(bounds(body.extent(), from + delta));
        for (int step = 1; step < steps; step++)
            extent = extent.minmax(bounds(body.extent(), from + delta * step / steps));
        // A flat square at pivot height is added for an upward face, so actors standing on the
        // disc beyond the body's boxes are still found.
        if (layout.face == TurntableGeometry.Face.UP) {
            double disc = layout.width * 0.43;
            extent = extent.minmax(new AABB(layout.pivotX - disc, layout.pivotY, layout.pivotZ - disc,
                    layout.pivotX + disc, layout.pivotY, layout.pivotZ + disc));
        }
        ArrayList<Entity> actors = new ArrayList<>();
        // Collecting at most 257 lets the next check tell that more than 256 actors are present.
        world.getEntities(EntityTypeTest.forClass(Entity.class), extent.inflate(mx + 0.02, my + 0.15, mz + 0.02),
                entity -> !entity.isSpectator(), actors, 257);
        // Caps both the actor count and the actor-by-box work before any per-box testing.
        if (actors.size() > 256 || (long) actors.size() * body.boxes().size() > 500000L)
            return Frame.blocked("Too many actors in the Turntable sweep");
        IdentityHashMap<Entity, NativeTurntableRiders.Step> riders = new IdentityHashMap<>();
        // Only an upward face carries riders. A supported ground vehicle that is not an eligible
        // rider blocks the whole turn, and each eligible rider gets its orbit displacement plus a
        // yaw turn equal to delta.
        if (layout.face == TurntableGeometry.Face.UP) {
            for (Entity actor : actors) {
                boolean rider = NativeTurntableRiders.eligible(actor);
                NativeGroundVehicle craft = actor instanceof NativeGroundVehicle value ? value : null;
                if ((rider || craft != null) && supported(actor, from)) {
                    if (!rider) return Frame.blocked("Settle the Taxi vehicle before rotating");
                    Vec3 moved = rotateRider(actor.position(), delta).subtract(actor.position());
                    riders.put(actor, new NativeTurntableRiders.Step(actor, moved, (float) delta));
                }
            }
        }
        // Every rider's path must be clear before the body itself is tested.
        for (NativeTurntableRiders.Step step : riders.values())
            if (!riderClear(world, riders, step, from)) return Frame.blocked("Clear the Turntable rider path");
        // Each box's sweep is the union of its rotated bounds at every sample, widened by the
        // bulge margin.
        for (TurntableCollisionGeometry.Box part : body.boxes()) {
            AABB first = bounds(part, from), last = bounds(part, from + delta), span = first.minmax(last);
            for (int step = 1; step < steps; step++) span = span.minmax(bounds(part, from + delta * step / steps));
            AABB sweep = span.inflate(mx, my, mz);
            if (!loaded(world, sweep)) return Frame.blocked("Load the full Turntable sweep to continue");
            ArrayList<AABB> obstacles = new ArrayList<>();
            // Obstacles are block collisions plus other turntable bodies, with this body excluded
            // so it never collides with itself.
            for (VoxelShape shape : world.getBlockCollisions(null, sweep)) obstacles.addAll(shape.toAabbs());
            for (VoxelShape shape : NativeTurntableCollisions.appendExcept(world, sweep, List.of(), body))
                obstacles.addAll(shape.toAabbs());
            for (AABB obstacle : obstacles) {
                // Shrinking by 0.0001 keeps faces that only touch from counting. The exact rotated
                // box is tested at every sample, including both ends.
                TurntableCollisionGeometry.Box candidate = box(obstacle.inflate(mx, my, mz).deflate(0.0001));
                for (int step = 0; step <= steps; step++)
                    if (intersects(part, candidate, from + delta * step / steps))
                        return Frame.blocked("Turntable sweep blocked by terrain");
            }
            // Actors are matched by root vehicle, so passengers of a rider are exempt; anyone else
            // touching the widened sweep blocks the turn.
            AABB clearance = sweep.inflate(0.02);
            for (Entity actor : actors)
                if (!riders.containsKey(actor.getRootVehicle()) && clearance.intersects(actor.getBoundingBox()))
                    return Frame.blocked("Clear actors from the Turntable sweep");
        }
        return new Frame(List.copyOf(riders.values()), null);
    }

    // An actor is carried when it stands on the disc surface or on top of a rotating box.
    private boolean supported(Entity actor, double angle) {
        // Ground vehicles are judged by their box centre and their own support height; other
        // actors use their position and feet.
        AABB feet = actor.getBoundingBox();
        NativeGroundVehicle craft = actor instanceof NativeGroundVehicle value ? value : null;
        Vec3 center = craft == null ? actor.position() : feet.getCenter();
        double supportY = craft == null ? feet.minY : craft.turntableSupportY();
        // Support height must be within 0.12 of the pivot, and the horizontal offset must lie on
        // the disc.
        if (Math.abs(supportY - layout.pivotY) < 0.12 && TurntableGeometry.onDisc(center.x - layout.pivotX, 0,
                center.z - layout.pivotZ, layout.face, layout.width)) return true;
        for (TurntableCollisionGeometry.Box part : body.boxes()) {
            if (!(Math.abs(supportY - part.maxY) < 0.12)) continue;
            // A slab 0.001 thick just under the box top, its footprint inset 0.001 per side, is
            // tested against the box rotated to angle.
            TurntableCollisionGeometry.Box top = new TurntableCollisionGeometry.Box(feet.minX + 0.001,
                    part.maxY - 0.001, feet.minZ + 0.001, feet.maxX - 0.001, part.maxY, feet.maxZ - 0.001);
            if (intersects(part, top, angle)) return true;
        }
        return false;
    }

    /**
     * Only the horizontal offset from the pivot is rotated; the rider keeps its own y.
     */
    private Vec3 rotateRider(Vec3 position, double delta) {
        double[] offset = TurntableGeometry.rotate(position.x - layout.pivotX, 0, position.z - layout.pivotZ,
                layout.face, delta);
        return new Vec3(layout.pivotX + offset[0], position.y, layout.pivotZ + offset[2]);
    }

    /**
     * The destination must be ready first, and taxis get a sampled check. Other actors sweep their
     * box along the step and gather blocks, other bodies and collidable non-rider entities for
     * NativeRampRiders.clear to decide.
     */
    private boolean riderClear(ServerLevel world, Map<Entity, NativeTurntableRiders.Step> riders,
            NativeTurntableRiders.Step step, double from) {
        Entity actor = step.actor();
        if (!NativeTurntableRiders.destinationReady(world, step)) return false;
        if (actor instanceof NativeGroundVehicle craft) return taxiClear(world, riders, step, craft, from);
        AABB sweep = actor.getBoundingBox().expandTowards(step.delta()).inflate(0.0001);
        if (!loaded(world, sweep)) return false;
        ArrayList<AABB> boxes = new ArrayList<>();
        for (VoxelShape collision : world.getBlockCollisions(actor, sweep)) boxes.addAll(collision.toAabbs());
        for (VoxelShape collision : NativeTurntableCollisions.appendExcept(world, sweep, List.of(), body))
            boxes.addAll(collision.toAabbs());
        for (Entity other : world.getEntities(actor, sweep, entity -> !riders.containsKey(entity.getRootVehicle())
                && !entity.isSpectator() && actor.canCollideWith(entity))) boxes.add(other.getBoundingBox());
        return NativeRampRiders.clear(actor, step.delta(), boxes);
    }

    /**
     * Samples the taxi per started degree of its yaw. Every sampled pose must yield bounds, and
     * each passenger seat must be loaded, free of block collisions and outside every body box at
     * that angle. The union of all poses must then be loaded and free of other bodies and
     * non-rider entities.
     */
    private boolean taxiClear(ServerLevel world, Map<Entity, NativeTurntableRiders.Step> riders,
            NativeTurntableRiders.Step step, NativeGroundVehicle craft, double from) {
        AABB sweep = craft.getBoundingBox();
        int samples = Math.max(1, (int) Math.ceil(Math.abs(step.yaw())));
        for (int sample = 1; sample <= samples; sample++) {
            float turn = step.yaw() * sample / samples;
            Vec3 position = rotateRider(craft.position(), turn);
            float yaw = craft.getYRot() + turn;
            AABB bounds = craft.turntableBounds(position, yaw);
            if (bounds == null) return false;
            sweep = sweep.minmax(bounds);
            for (Entity passenger : craft.getPassengers()) {
                AABB seatBounds = craft.turntablePassengerBounds(passenger, position, yaw);
                if (seatBounds == null || !loaded(world, seatBounds) || world.getBlockCollisions(passenger,
                        seatBounds.deflate(0.001)).iterator().hasNext()) return false;
                TurntableCollisionGeometry.Box inside = box(seatBounds.deflate(0.001));
                for (TurntableCollisionGeometry.Box part : body.boxes())
                    if (intersects(part, inside, from + turn)) return false;
                sweep = sweep.minmax(seatBounds);
            }
        }
        return loaded(world, sweep) && NativeTurntableCollisions.appendExcept(world, sweep, List.of(), body).isEmpty()
                && world.getEntities(craft, sweep, other -> !other.isSpectator()
                && !riders.containsKey(other.getRootVehicle())).isEmpty();
    }

    private boolean intersects(TurntableCollisionGeometry.Box part, TurntableCollisionGeometry.Box candidate,
            double angle) {
        return TurntableCollisionGeometry.intersects(part, layout.pivotX, layout.pivotY, layout.pivotZ,
                layout.face, angle, candidate);
    }

    /**
     * Axis-aligned bounds of the part rotated to angle about the pivot.
     */
    AABB bounds(TurntableCollisionGeometry.Box part, double angle) {
        TurntableCollisionGeometry.Box b = TurntableCollisionGeometry.bounds(part, layout.pivotX, layout.pivotY,
                layout.pivotZ, layout.face, angle);
        return new AABB(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }

    /**
     * Both corners must lie inside build height and the world border, and every chunk column
     * between them must already be loaded; getChunkNow never loads one. For example, x from −1 to
     * 17 spans chunk columns −1 to 1.
     */
    static boolean loaded(ServerLevel world, AABB box) {
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ),
                max = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        if (world.isOutsideBuildHeight(min) || world.isOutsideBuildHeight(max)
                || !world.getWorldBorder().isWithinBounds(min) || !world.getWorldBorder().isWithinBounds(max))
            return false;
        for (int x = min.getX() >> 4; x <= max.getX() >> 4; x++)
            for (int z = min.getZ() >> 4; z <= max.getZ() >> 4; z++)
                if (world.getChunkSource().getChunkNow(x, z) == null) return false;
        return true;
    }

    static TurntableCollisionGeometry.Box box(AABB b) {
        return new TurntableCollisionGeometry.Box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }
}
