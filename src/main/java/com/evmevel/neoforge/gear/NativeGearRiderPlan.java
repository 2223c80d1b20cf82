/*
 * Works out, then applies, how entities around a moving arm follow its collision boxes as they
 * change from the before list to the after list. prepare runs on the server thread and gathers
 * entities near all boxes. It gives each entity a single delta: entities standing on a box ride
 * its top face, and others caught in a box's path are shifted and pushed out. It then tests every
 * path against blocks and entities that stay still. It returns null to refuse the whole arm move
 * when chunks are unloaded, a size limit is exceeded or any path is blocked. commit moves
 * everything or restores it, and only then sends queued packets and teleports.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.ramp.NativeRampMotionPayload;
import com.evmevel.neoforge.ramp.NativeRampRiders;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

// Entity motion caused by one arm move: checked and planned in prepare, applied in the same tick by commit.
final class NativeGearRiderPlan {

    /**
     * One planned move. position, body and velocity are the values commit compares against.
     * supportDy is how far the supporting top face shifted for riders, and delta.y for pushed
     * entities. rider is true when the entity stood on a box.
     */
    private record Step(Entity actor, Vec3 position, AABB body, Vec3 velocity, Vec3 delta,
                        double supportDy, boolean rider) {
    }

    /**
     * State taken just before any move, so that every stepped entity can be rolled back if one
     * move throws.
     */
    private record Original(Entity actor, Vec3 position, AABB body, Vec3 velocity, float fall,
                            boolean grounded, boolean impulse) {
    }

    /**
     * A motion packet queued by a rider move; it is sent only after all moves have succeeded.
     */
    private record Delivery(ServerPlayer actor, NativeRampMotionPayload packet) {
    }

    private final ServerLevel world;
    /**
     * Game time when the plan was built; commit refuses in any other tick.
     */
    private final long tick;
    private final List<Step> steps;

    private NativeGearRiderPlan(ServerLevel world, List<Step> steps) {
        this.world = world;
        this.tick = world.getGameTime();
        this.steps = List.copyOf(steps);
    }

    static NativeGearRiderPlan prepare(NativeGearEntity owner, List<AABB> before,
                                       List<AABB> after) {
        // Preconditions: a server level, the server thread, and paired lists of equal length in
        // which index n names the same box before and after the move.
        if (!(owner.getLevel() instanceof ServerLevel world)
                || !world.getServer().isSameThread() || before.size() != after.size()) {
            throw new IllegalArgumentException("Arm rider world/geometry");
        }
        if (before.isEmpty()) {
            // With no boxes the plan is empty, and commit then only checks the tick.
            return new NativeGearRiderPlan(world, List.of());
        }
        // Union of all old and new boxes, with vertical slack so standing riders are found too.
        AABB bounds = before.getFirst().minmax(after.getFirst());
        for (int n = 1; n < before.size(); n++) {
            bounds = bounds.minmax(before.get(n)).minmax(after.get(n));
        }
        bounds = bounds.inflate(0.001, 0.5, 0.001);
        // An arithmetic shift by 4 turns block coordinates into chunk coordinates, flooring for
        // negatives; for example floor(-0.5) = -1, and -1 >> 4 gives chunk -1.
        int x0 = (int) Math.floor(bounds.minX) >> 4;
        int x1 = (int) Math.floor(bounds.maxX) >> 4;
        int z0 = (int) Math.floor(bounds.minZ) >> 4;
        int z1 = (int) Math.floor(bounds.maxZ) >> 4;
        // Refuses areas above 256 chunks, for example 17 by 16; the long product cannot overflow.
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 256L) {
            return null;
        }
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // getChunkNow does not load chunks, so an unloaded chunk refuses the plan instead
                // of moving entities beside missing terrain.
                if (world.getChunkSource().getChunkNow(x, z) == null) {
                    return null;
                }
            }
        }

        List<Entity> actors = new ArrayList<>();
        // Collects at most 257 entities, just enough to find out whether the cap of 256 is
        // exceeded.
        world.getEntities(EntityTypeTest.forClass(Entity.class), bounds,
                candidate -> !candidate.isSpectator() && available(candidate), actors,
                257);
        if (actors.size() > 256
                || (long) actors.size() * before.size() > 2097152L) {
            return null;
        }

        // moves holds the chosen delta for each entity, tops the highest old top face it stands
        // on, and support that face's vertical shift. All three are keyed by object identity.
        IdentityHashMap<Entity, Vec3> moves = new IdentityHashMap<>();
        IdentityHashMap<Entity, Double> tops = new IdentityHashMap<>();
        IdentityHashMap<Entity, Double> support = new IdentityHashMap<>();
        for (int n = 0; n < before.size(); n++) {
            AABB old = before.get(n);
            AABB next = after.get(n);
            if (old.equals(next)) {
                continue;
            }
            // The horizontal shift of the box centre is (sum of new bounds minus sum of old
            // bounds) / 2; an old X span of 0..1 moving to 0.5..1.5 gives (0.5 + 1.5 - 0 - 1) / 2
            // = 0.5.
            double dx = (next.minX + next.maxX - old.minX - old.maxX) / 2;
            double dz = (next.minZ + next.maxZ - old.minZ - old.maxZ) / 2;
            for (Entity actor : actors) {
                AABB body = actor.getBoundingBox();
                // Standing means the feet are within 0.5 (players) or 0.15 (other entities) of the
                // old top face, with strict horizontal overlap, so a body that only touches an
                // edge does not count.
                boolean standing = Math.abs(body.minY - old.maxY)
                        < (actor instanceof Player ? 0.5 : 0.15)
                        && body.maxX > old.minX && body.minX < old.maxX
                        && body.maxZ > old.minZ && body.minZ < old.maxZ;
                if (standing) {
                    if (!NativeRampRiders.eligible(actor)) {
                        continue;
                    }
                    Double previous = tops.get(actor);
                    // A box whose top is no higher than the one already recorded is ignored, so
                    // the highest support wins.
                    if (previous != null && previous >= old.maxY) {
                        continue;
                    }
                    // The highest supporting box carries the rider: horizontally with the box,
                    // vertically onto its new top face.
                    tops.put(actor, old.maxY);
                    support.put(actor, next.maxY - old.maxY);
                    // The vertical delta puts the feet exactly on the new top; feet at 64.1 with a
                    // new top at 65 give dy = 0.9. This also overwrites any push recorded earlier
                    // for this entity.
                    moves.put(actor, new Vec3(dx, next.maxY - body.minY, dz));
                    continue;
                }
                // Entities already riding are not pushed by later boxes, and entities outside the
                // space the box sweeps through are left alone.
                if (tops.containsKey(actor) || !body.intersects(old.minmax(next))) {
                    continue;
                }
                double dy = (next.minY + next.maxY - old.minY - old.maxY) / 2;
                AABB shifted = body.move(dx, dy, dz);
                double mx = dx;
                double mz = dz;
                if (shifted.intersects(next)) {
                    // Still overlapping after the shift: push out along the box's dominant
                    // direction of motion.
                    if (Math.abs(dy) >= Math.abs(mx) && Math.abs(dy) >= Math.abs(mz)) {
                        // Puts the body 0.001 past the far face; rising with dy 0.5 and a shifted
                        // minY of 64.2 under a top at 65 adds 0.801. On ties the vertical axis
                        // wins, so a box that only resizes (all shifts 0) pushes up.
                        dy += dy >= 0 ? next.maxY - shifted.minY + 0.001
                                : next.minY - shifted.maxY - 0.001;
                    } else if (Math.abs(mx) >= Math.abs(mz)) {
                        mx += mx >= 0 ? next.maxX - shifted.minX + 0.001
                                : next.minX - shifted.maxX - 0.001;
                    } else {
                        mz += mz >= 0 ? next.maxZ - shifted.minZ + 0.001
                                : next.minZ - shifted.maxZ - 0.001;
                    }
                }
                Vec3 delta = new Vec3(mx, dy, mz);
                Vec3 previous = moves.get(actor);
                // When several boxes push one entity, the longest delta is kept.
                if (previous == null || delta.lengthSqr() > previous.lengthSqr()) {
                    moves.put(actor, delta);
                }
            }
        }

        List<Step> result = new ArrayList<>();
        for (Entity actor : actors) {
            Vec3 move = moves.get(actor);
            if (move == null) {
                continue;
            }
            boolean clear = NativeGearTargets.excluding(owner, Set.of(), () -> {
                List<AABB> obstacles = new ArrayList<>();
                // The swept box spans both the start and end positions; the 1e-7 inflation catches
                // surfaces that just touch.
                AABB swept = actor.getBoundingBox().expandTowards(move).inflate(1.0E-7);
                for (VoxelShape shape : world.getBlockCollisions(actor, swept)) {
                    for (AABB box : shape.toAabbs()) {
                        if (obstacles.size() >= 131072) {
                            // More than 131072 obstacle boxes makes the check fail, which refuses
                            // the plan.
                            return false;
                        }
                        obstacles.add(box);
                    }
                }
                List<Entity> otherActors = new ArrayList<>();
                world.getEntities(EntityTypeTest.forClass(Entity.class), swept,
                        entity -> entity != actor && !moves.containsKey(entity)
                                && actor.canCollideWith(entity), otherActors,
                        257);
                if (otherActors.size() > 256) {
                    return false;
                }
                for (Entity other : otherActors) {
                    obstacles.add(other.getBoundingBox());
                }
                // Blocks and non-moving entities along the swept path must leave room for the move.
                return NativeRampRiders.clear(actor, move, obstacles);
            });
            if (!clear) {
                // A single blocked path refuses the whole plan, so either every entity moves or
                // none does.
                return null;
            }
            result.add(new Step(actor, actor.position(), actor.getBoundingBox(),
                    actor.getDeltaMovement(), move,
                    support.getOrDefault(actor, move.y).doubleValue(), tops.containsKey(actor)));
        }
        return new NativeGearRiderPlan(world, result);
    }

    /**
     * Items held in drop escrow are left out both when planning and when committing.
     */
    private static boolean available(Entity actor) {
        return NativeRampRiders.available(actor) && (!(actor instanceof ItemEntity item)
                || !NativeGearDropEscrow.held(item));
    }

    boolean commit() {
        if (tick != world.getGameTime()) {
            return false;
        }
        for (Step step : steps) {
            // Refuse the plan if any actor changed since it was prepared.
            if (step.actor.level() != world || !available(step.actor)
                    || !step.actor.position().equals(step.position)
                    || !step.actor.getBoundingBox().equals(step.body)
                    || !step.actor.getDeltaMovement().equals(step.velocity)) {
                return false;
            }
        }
        // Originals are taken only after every check has passed and before the first move.
        List<Original> original = new ArrayList<>();
        List<Delivery> deliveries = new ArrayList<>();
        for (Step step : steps) {
            Entity actor = step.actor;
            original.add(new Original(actor, actor.position(), actor.getBoundingBox(),
                    actor.getDeltaMovement(), actor.fallDistance, actor.onGround(),
                    actor.hasImpulse));
        }
        try {
            for (Step step : steps) {
                Entity actor = step.actor;
                if (step.rider) {
                    // Riders move through the shared ramp rider logic, which hands back packets;
                    // these are queued rather than sent, so nothing reaches clients if a later
                    // move throws.
                    NativeRampRiders.move(actor, step.delta.x, step.delta.y, step.delta.z,
                            step.supportDy, (recipient, packet) ->
                                    deliveries.add(new Delivery(recipient, packet)));
                } else {
                    // Pushed entities are placed directly, their fall distance is cleared, and
                    // hasImpulse marks the changed motion.
                    actor.setPos(actor.position().add(step.delta));
                    actor.fallDistance = 0;
                    actor.hasImpulse = true;
                }
            }
        } catch (RuntimeException failure) {
            // Restores every stepped entity, including ones not yet moved, with raw setters so the
            // exact saved box comes back, and then rethrows the failure.
            for (Original old : original) {
                old.actor.setPosRaw(old.position.x, old.position.y, old.position.z);
                old.actor.setBoundingBox(old.body);
                old.actor.setDeltaMovement(old.velocity);
                old.actor.fallDistance = old.fall;
                old.actor.setOnGround(old.grounded);
                old.actor.hasImpulse = old.impulse;
                NativeRampRiders.supported(old.actor);
            }
            throw failure;
        }
        for (Delivery delivery : deliveries) {
            try {
                PacketDistributor.sendToPlayer(delivery.actor, delivery.packet);
            } catch (RuntimeException notificationFailure) {
                // If the motion packet can't be sent, resync the player's position with a teleport.
                if (delivery.actor.connection != null) {
                    delivery.actor.connection.teleport(delivery.actor.getX(),
                            delivery.actor.getY(), delivery.actor.getZ(),
                            delivery.actor.getYRot(), delivery.actor.getXRot());
                }
            }
        }
        // Players that were pushed rather than carried are resynced with a teleport.
        for (Step step : steps) {
            // Players without a network connection are skipped.
            if (!step.rider && step.actor instanceof ServerPlayer player
                    && player.connection != null) {
                player.connection.teleport(player.getX(), player.getY(), player.getZ(),
                        player.getYRot(), player.getXRot());
            }
        }
        return true;
    }
}
