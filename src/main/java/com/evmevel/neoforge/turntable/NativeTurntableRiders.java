/*
 * Moves a batch of entities one tick along a turntable as a single unit. apply records each
 * entity's state, rotates it and moves it through NativeRampRiders.move, collecting per-player
 * packets from that call. If any step throws, every recorded entity is restored and the failure is
 * rethrown. Packets go out only after all steps succeed. eligible and destinationReady are
 * separate filters that decide which entities and moves may be turned into steps.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.neoforge.ramp.NativeRampRiders;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Whole-tick carried movement for entities using ordinary user authority. */
final class NativeTurntableRiders {
    static final int MAX_RIDERS = 256;

    /**
     * Ground vehicles answer through their own check. Any other entity must be alive, pass the
     * ramp eligibility test, carry no passengers, not be leashed, and be either a living entity or
     * a dropped item.
     */
    static boolean eligible(Entity actor) {
        if (actor instanceof NativeGroundVehicle craft)
            return craft.canRideTurntable();
        return actor.isAlive()
                && NativeRampRiders.eligible(actor)
                && !actor.isVehicle()
                && (!(actor instanceof Leashable leashed) || !leashed.isLeashed())
                && (actor instanceof LivingEntity || actor instanceof ItemEntity);
    }

    /**
     * The destination block is the current position plus the step delta. Players always pass, a
     * move within the same chunk passes, and otherwise the target chunk needs loaded entities and
     * an entity-ticking position.
     */
    static boolean destinationReady(ServerLevel world, Step step) {
        BlockPos destination = BlockPos.containing(
                step.actor().position().add(step.delta()));
        ChunkPos chunk = new ChunkPos(destination);
        return step.actor() instanceof ServerPlayer
                || step.actor().chunkPosition().equals(chunk)
                || (world.areEntitiesLoaded(chunk.toLong())
                && world.isPositionEntityTicking(destination));
    }

    static void apply(List<Step> steps) {
        if (steps.isEmpty()) return;
        List<Saved> before = new ArrayList<>();
        List<Delivery> deliveries = new ArrayList<>();
        try {
            for (Step item : steps) {
                Entity actor = item.actor();
                // State is saved before the rotation and move, so the rollback also covers the
                // entity whose own step throws.
                before.add(new Saved(actor, actor.position(),
                        actor.getBoundingBox(), actor.getDeltaMovement(),
                        actor.getYRot(), actor.fallDistance, actor.onGround()));
                Vec3 step = item.delta();
                actor.setYRot(actor.getYRot() + item.yaw());
                // The callback wraps each support packet the move produces with this step's yaw.
                // It only queues the packet, so nothing reaches a client during the loop.
                NativeRampRiders.move(actor, step.x, step.y, step.z,
                        (player, packet) -> deliveries.add(new Delivery(player,
                                new NativeTurntableRiderPayload(packet, item.yaw()))));
                // Passengers are placed again after their vehicle has moved, so they follow it
                // within the same step.
                if (actor instanceof NativeGroundVehicle craft)
                    craft.positionTurntablePassengers();
            }
        } catch (RuntimeException failure) {
            // Every saved entry is restored, including steps that had completed, so a failure part
            // way through leaves no entity half moved.
            for (Saved saved : before) {
                Entity actor = saved.actor();
                actor.setPos(saved.position());
                actor.setBoundingBox(saved.box());
                actor.setDeltaMovement(saved.velocity());
                actor.setYRot(saved.yaw());
                actor.fallDistance = saved.fall();
                actor.setOnGround(saved.grounded());
                NativeRampRiders.supported(actor);
                if (actor instanceof NativeGroundVehicle craft)
                    craft.positionTurntablePassengers();
            }
            // Rethrowing skips the send loop, so the queued deliveries for rolled-back moves are
            // dropped.
            throw failure;
        }
        for (Delivery delivery : deliveries) {
            ServerPlayer player = delivery.player();
            // Players without a connection are skipped.
            if (player.connection == null) continue;
            try {
                PacketDistributor.sendToPlayer(player, delivery.packet());
            } catch (RuntimeException failure) {
                // When a send fails, teleporting the player to their current server position
                // resynchronises a client that missed the carried move.
                player.connection.teleport(player.getX(), player.getY(), player.getZ(),
                        player.getYRot(), player.getXRot());
            }
        }
    }

    private NativeTurntableRiders() {}

    private record Saved(Entity actor, Vec3 position, AABB box, Vec3 velocity,
                         float yaw, float fall, boolean grounded) {}

    /**
     * delta is added to the entity's position and yaw to its current yaw, both in one tick.
     */
    record Step(Entity actor, Vec3 delta, float yaw) {}

    private record Delivery(ServerPlayer player, NativeTurntableRiderPayload packet) {}
}
