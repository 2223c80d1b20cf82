package com.evmevel.neoforge.ramp;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Moves a batch of riders as one unit. Every step is validated and its entity state (position,
 * body, velocity, fall, ground, physics and impulse flags, and support) is snapshotted before any
 * movement; if a move fails, all snapshots are restored and the failure is rethrown. Player
 * correction packets are collected during the moves and sent only afterwards, so a failed send
 * does not undo the completed movement.
 */
final class NativeRampRiderBatch {
  private static final Logger LOG = LogUtils.getLogger();

  /** The support offset defaults to the step's vertical delta. */
  record Step(Entity entity, net.minecraft.world.phys.Vec3 delta,
              boolean beltItem, double supportDy) {
    Step(Entity entity, net.minecraft.world.phys.Vec3 delta, boolean beltItem) {
      this(entity, delta, beltItem, delta.y);
    }
  }

  private record Delivery(ServerPlayer player, NativeRampMotionPayload packet) {}

  private record Before(
      Entity entity,
      Vec3 position,
      AABB body,
      Vec3 velocity,
      float fall,
      boolean grounded,
      boolean noPhysics,
      boolean impulse,
      NativeRampRiders.SupportState support
  ) {}

  static int commit(
      ServerLevel level,
      List<Step> steps,
      NativeRampRiders.Sync sync
  ) {
    NativeRampRiders.requireThread(level);
    // A batch holds at most 8,192 steps.
    if (steps.size() > 8_192) throw new IllegalArgumentException("Ramp rider batch count");
    // Identity set: each entity may appear only once, so each entity has exactly one snapshot to
    // restore. equals overrides are ignored.
    Set<Entity> unique = Collections.newSetFromMap(new IdentityHashMap<>());
    ArrayList<Before> before = new ArrayList<>(steps.size());
    ArrayList<Delivery> packets = new ArrayList<>();
    // Validate every step before the first movement rather than after a partial batch.
    for (Step step : steps) {
      Entity entity = step.entity();
      if (entity == null || entity.level() != level || !unique.add(entity)
          || !Double.isFinite(step.delta().x)
          || !Double.isFinite(step.delta().y)
          || !Double.isFinite(step.delta().z)
          || !Double.isFinite(step.supportDy())) {
        throw new IllegalArgumentException("Ramp rider batch identity or delta");
      }
      if (entity instanceof ServerPlayer) {
        // A sender is only required when the batch contains a player.
        Objects.requireNonNull(sync, "Ramp player correction sender");
      }
      before.add(new Before(
          entity,
          entity.position(),
          entity.getBoundingBox(),
          entity.getDeltaMovement(),
          entity.fallDistance,
          entity.onGround(),
          entity.noPhysics,
          entity.hasImpulse,
          NativeRampRiders.captureSupport(entity)));
    }
    // Packets are buffered here, so none is sent before every move has succeeded.
    NativeRampRiders.Sync collect = (player, packet) -> packets.add(new Delivery(player, packet));
    try {
      for (Step step : steps) {
        var delta = step.delta();
        NativeRampRiders.move(
            step.entity(), delta.x, delta.y, delta.z, step.supportDy(), collect);
        if (step.beltItem()) NativeRampRiders.beltItemState(step.entity());
      }
    } catch (RuntimeException failure) {
      // Every snapshot is restored, including entities not yet moved. A failed restore is added as
      // suppressed, and the remaining entities are still restored.
      for (Before old : before) {
        try {
          Entity entity = old.entity();
          // An entity that is now in another level is not rolled back.
          if (entity.level() != level) {
            throw new IllegalStateException("Rider changed world during physical transport");
          }
          entity.setPosRaw(old.position().x, old.position().y, old.position().z);
          entity.setBoundingBox(old.body());
          entity.setDeltaMovement(old.velocity());
          entity.fallDistance = old.fall();
          entity.setOnGround(old.grounded());
          entity.noPhysics = old.noPhysics();
          entity.hasImpulse = old.impulse();
          NativeRampRiders.restoreSupport(entity, old.support());
        } catch (RuntimeException rollback) {
          failure.addSuppressed(rollback);
        }
      }
      throw failure;
    }
    // Movement is committed. A failed correction packet is counted and answered with an absolute
    // position resend instead of undoing the move.
    int failures = 0;
    for (Delivery delivery : packets) {
      try {
        sync.send(delivery.player(), delivery.packet());
      } catch (RuntimeException failure) {
        failures++;
        LOG.warn("Ramp rider correction failed for {}; authoritative endpoint retained",
            delivery.player().getUUID(), failure);
        try {
          ServerPlayer player = delivery.player();
          // Resend the player's current position as an absolute correction.
          if (player.connection != null) {
            player.connection.teleport(
                player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot());
          }
        } catch (RuntimeException resync) {
          LOG.warn("Ramp rider absolute resynchronization failed for {}",
              delivery.player().getUUID(), resync);
        }
      }
    }
    // Belt tracking runs only after all packets have gone out. Its failures are counted with
    // failed deliveries.
    for (Step step : steps) {
      if (step.beltItem()) {
        try {
          NativeRampRiders.beltItemTracking(step.entity());
        } catch (RuntimeException failure) {
          failures++;
          LOG.warn("Ramp belt tracking failed for {}; authoritative endpoint retained",
              step.entity().getUUID(), failure);
        }
      }
    }
    // The count of failed deliveries plus failed belt tracking. 0 means every follow-up succeeded.
    return failures;
  }

  private NativeRampRiderBatch() {}
}
