/*
 * Publishes a new cell list as a craft's structure. It rebases the cells so that no coordinate is
 * negative and builds and validates the new structure, view and collision. It then moves the craft
 * root so unchanged cells keep their world position, and installs in four hooked stages (install,
 * position, signals, broadcast). If any stage throws, it closes signals and restores scope,
 * metadata, structure, position, seats and taxi seat, then reopens signals and rebroadcasts the
 * original. If rollback also fails, the original snapshot is kept in an unavailable state instead.
 * Callers see one `IllegalArgumentException` carrying the cause and any suppressed errors.
 */
package com.evmevel.vehicle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

public final class VehicleStructureEdits {
  // Test hook invoked at each publication stage; it may throw to inject a failure.
  static Consumer<String> testFault;
  private VehicleStructureEdits() {
  }

  /**
   * Reads the field once into a local, so a reset to null between the check and the call cannot
   * cause a null dereference.
   */
  private static void fault(String stage) {
    Consumer<String> callback = testFault;
    if (callback != null) {
      callback.accept(stage);
    }
  }

  private static void broadcast(EntityGroundVehicle craft, VehicleStructure snapshot) {
    for (EntityPlayer player : craft.field_70170_p.field_73010_i) {
      // Only server-side players under the 65536 distance threshold receive the snapshot.
      if (player instanceof EntityPlayerMP && player.func_70068_e(craft) < 65536.0D) {
        VehicleNetwork.send((EntityPlayerMP) player, snapshot, craft.func_145782_y(),
            craft.func_110124_au(), new BlockPos(craft), false, false);
      }
    }
  }

  /**
   * Ordinary path: passes no generation, so the craft keeps its current coupler scope.
   */
  public static void install(
      EntityGroundVehicle craft, List<VehicleStructure.Cell> cells, String reason) {
    install(craft, cells, reason, null);
  }

  static void installFirstCouplerScope(
      EntityGroundVehicle craft,
      List<VehicleStructure.Cell> cells,
      String reason,
      UUID generation) {
    // Null would select the ordinary path in the private `install`, so an explicit generation is
    // required here.
    if (generation == null) {
      throw new IllegalArgumentException("Chosen generation required");
    }
    install(craft, cells, reason, generation);
  }

  private static void install(
      EntityGroundVehicle craft,
      List<VehicleStructure.Cell> cells,
      String reason,
      UUID firstGeneration) {
    VehicleStructure before = craft.structure;
    if (firstGeneration != null) {
      // The first-generation path requires a server-side world on its server thread, a live craft
      // registered under its own id, a ready scope, no generation yet and no general-pose bodies.
      if (craft.field_70170_p.field_72995_K
          || craft.field_70170_p.func_73046_m() == null
          || !craft.field_70170_p.func_73046_m().func_152345_ab()
          || craft.field_70128_L
          || craft.field_70170_p.func_73045_a(craft.func_145782_y()) != craft
          || !craft.couplerScopeReady()
          || craft.couplerAssociationGeneration() != null
          || !craft.currentGeneralPose().bodies.isEmpty()) {
        throw new IllegalArgumentException("Initial unpaired ownership receipt is unavailable");
      }
      before.requireCouplerScope(null);
    }
    try {
      // Minimums start at 0, so the shift is never negative and is zero when all cells are already
      // non-negative. For example, cells spanning x -1..3 give minX -1, shift (1,0,0), and the
      // cells move to 0..4.
      int minX = 0;
      int minY = 0;
      int minZ = 0;
      for (VehicleStructure.Cell cell : cells) {
        minX = Math.min(minX, cell.pos.func_177958_n());
        minY = Math.min(minY, cell.pos.func_177956_o());
        minZ = Math.min(minZ, cell.pos.func_177952_p());
      }
      BlockPos shift = new BlockPos(-minX, -minY, -minZ);
      List<VehicleStructure.Cell> rebased = new ArrayList<VehicleStructure.Cell>();
      for (VehicleStructure.Cell cell : cells) {
        rebased.add(new VehicleStructure.Cell(cell.pos.func_177971_a(shift), cell.state,
            cell.hasTileData() ? VehicleTileData.translated(cell.tileData(), shift) : null));
      }
      VehicleStructure next = new VehicleStructure(rebased,
          craft.structure.seat.func_177971_a(shift), craft.structure.facing, craft.structure.gearCount);
      // Ordinary edits reuse the current scope; the first-generation path builds an external scope
      // from the craft UUID and the chosen generation.
      VehicleWorld.CouplerScope chosenScope = firstGeneration == null ? craft.currentCouplerScope()
          : VehicleWorld.CouplerScope.external(craft.func_110124_au(), firstGeneration);
      VehicleWorld view = new VehicleWorld(craft.field_70170_p, next, chosenScope);
      // Validation, encoding and collision building happen before any craft state changes, so
      // failures here leave the craft untouched.
      VehicleRotation.validate(next, view);
      next.encode();
      VehicleCollision collision = new VehicleCollision(view);
      // Keeps unchanged cells fixed in the world by combining the change in half-extent with the
      // rebase shift, rotated by yaw. At yaw 0 with old max x 4, new max x 5 and shift 1: dx = 2.5
      // - 2 - 1 = -0.5, so x = px + 2 - 2.5 - 0.5 = px - 1, which offsets the +1 rebase.
      double oldX = craft.structure.bounds.field_72336_d / 2.0D;
      double oldZ = craft.structure.bounds.field_72334_f / 2.0D;
      double newX = next.bounds.field_72336_d / 2.0D;
      double newZ = next.bounds.field_72334_f / 2.0D;
      double angle = Math.toRadians(craft.field_70177_z);
      double c = Math.cos(angle);
      double s = Math.sin(angle);
      double dx = newX - oldX - shift.func_177958_n();
      double dz = newZ - oldZ - shift.func_177952_p();
      double x = craft.field_70165_t + oldX - newX + c * dx - s * dz;
      double z = craft.field_70161_v + oldZ - newZ + s * dx + c * dz;
      double y = craft.field_70163_u - shift.func_177956_o();
      // The target pose must lie in loaded terrain inside world bounds before anything is
      // published.
      if (!collision.loaded(craft.field_70170_p, x, y, z, 0.0D, 0.0D, 0.0D, craft.field_70177_z)) {
        throw new IllegalArgumentException(reason + " reaches unloaded terrain or world bounds");
      }
      // Everything rollback restores is captured here, after all validation has passed.
      double oldPX = craft.field_70165_t;
      double oldPY = craft.field_70163_u;
      double oldPZ = craft.field_70161_v;
      double oldHover = craft.hoverTarget;
      double altitudeShift = y - craft.field_70163_u;
      EntityGroundVehicle.CouplerScopeSnapshot scopeBefore =
          craft.captureCouplerAssociationScope();
      UUID publicationGeneration = firstGeneration == null
          ? craft.couplerAssociationGeneration() : firstGeneration;
      NBTTagCompound ownershipBefore = new NBTTagCompound();
      craft.writeCouplerOwnershipMetadata(ownershipBefore);
      NBTTagCompound seatsBefore = craft.occupiedSeatAssignments();
      BlockPos taxiSeatBefore = craft.taxiReturnSeat;
      // Guards against the structure having been replaced since `before` was read.
      if (craft.structure != before) {
        throw new IllegalArgumentException("Source changed during chosen publication");
      }
      if (firstGeneration != null) {
        // Commits the chosen generation before installation; on failure, rollback restores the
        // scope against `publicationGeneration`.
        craft.commitCouplerAssociationGeneration(null, firstGeneration);
      }
      try {
        craft.install(next);
        fault("installed");
        // Hover moves by the same amount as the root, keeping the hover height relative to the
        // craft; with no y shift it is unchanged.
        craft.hoverTarget += altitudeShift;
        craft.func_70107_b(x, y, z);
        fault("positioned");
        craft.signals.open();
        fault("signals");
        broadcast(craft, next);
        fault("broadcast");
      } catch (RuntimeException | LinkageError failure) {
        try {
          // Closing failures are suppressed so that the stage failure stays the primary cause.
          craft.signals.close();
        } catch (RuntimeException | LinkageError close) {
          failure.addSuppressed(close);
        }
        try {
          // Scope and metadata retention come before reinstalling `before`; position, seats, taxi
          // seat and full metadata follow, and signals reopen last.
          craft.restoreCouplerAssociationScope(publicationGeneration, scopeBefore);
          craft.retainCouplerOwnershipMetadata(ownershipBefore);
          craft.install(before);
          fault("rollback-installed");
          craft.hoverTarget = oldHover;
          craft.func_70107_b(oldPX, oldPY, oldPZ);
          craft.restoreSeatAssignments(seatsBefore);
          craft.taxiReturnSeat = taxiSeatBefore;
          craft.restoreCouplerOwnershipMetadata(ownershipBefore);
          craft.signals.open();
        } catch (RuntimeException | LinkageError rollback) {
          // A failed rollback keeps the original only as an unavailable snapshot, but still
          // restores every other recorded value.
          failure.addSuppressed(rollback);
          try {
            craft.retainUnavailableSnapshot(before);
          } catch (RuntimeException | LinkageError quarantine) {
            failure.addSuppressed(quarantine);
          }
          // Restores the scope only if no other generation has replaced the publication one.
          if (Objects.equals(craft.couplerAssociationGeneration(), publicationGeneration)) {
            craft.restoreCouplerAssociationScope(publicationGeneration, scopeBefore);
          }
          craft.retainCouplerOwnershipMetadata(ownershipBefore);
          craft.hoverTarget = oldHover;
          craft.func_70107_b(oldPX, oldPY, oldPZ);
          craft.restoreSeatAssignments(seatsBefore);
          craft.taxiReturnSeat = taxiSeatBefore;
        }
        // Skipped when the craft no longer holds the original object, as after a failed rollback.
        if (craft.structure == before) {
          try {
            broadcast(craft, before);
          } catch (RuntimeException | LinkageError notification) {
            failure.addSuppressed(notification);
          }
        }
        throw new IllegalArgumentException(
            reason + " publication failed; original snapshot retained", failure);
      }
    } catch (IOException error) {
      throw new IllegalArgumentException(reason + " cannot be saved", error);
    } catch (LinkageError unsupported) {
      if (firstGeneration != null) {
        throw new IllegalArgumentException(
            reason + " unsupported; original snapshot retained", unsupported);
      }
      throw unsupported;
    }
  }
}
