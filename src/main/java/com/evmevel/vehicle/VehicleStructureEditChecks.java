/*
 * Runs a self-check that pushes structure publication through each injected failure stage and
 * verifies the craft comes back exactly as it was. There are two modes (plain, and a seeded native
 * receipt with a submitted attach plan) and five fault stages, giving ten fixture runs. Each run
 * boards the actor and records position, hover, seats, taxi seat, ownership metadata, generation
 * and the written snapshot. It then installs a structure with one extra cell while `testFault`
 * throws at the chosen stage, and checks every recorded value afterwards. Stages that roll back
 * cleanly are then retried without faults. The outer `finally` clears the hook and returns the
 * actor to where it started.
 */
package com.evmevel.vehicle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

public final class VehicleStructureEditChecks {
  /**
   * Counts `need` calls for the current `run`; it is reset at the start and printed in the pass
   * line, and it is shared static state.
   */
  private static int checks;

  /**
   * Increments before testing, so the printed count includes every assertion reached, and a
   * failing one throws with the reason appended.
   */
  private static void need(boolean value, String why) {
    checks++;
    if (!value) {
      throw new AssertionError("Structure publication rollback: " + why);
    }
  }

  public static void run(WorldServer world, EntityPlayerMP actor) throws Exception {
    checks = 0;
    // Captured so the outer `finally` can put the actor back after every fixture has moved them.
    Vec3d position = actor.func_174791_d();
    BlockPos base = new BlockPos(1070, 150, 400);
    try {
      // `false` runs with no coupler receipt; `true` seeds a native receipt and submits an attach
      // plan first, so the carried chest can be checked after rollback.
      for (boolean scoped : new boolean[] {false, true}) {
        for (String stage : new String[] {"installed", "positioned", "signals", "broadcast", "rollback-installed"}) {
          try (VehicleCouplingRuntimeChecks.Fixture fixture =
              new VehicleCouplingRuntimeChecks.Fixture(world, actor, base)) {
            if (scoped) {
              fixture.seedNativeReceipt();
              fixture.submit(fixture.attachPlan());
            }
            EntityGroundVehicle craft = fixture.craft;
            need(craft.board(actor), "actual occupied Pilot Seat");
            // Non-default taxi seat and hover values (current y plus 12.5), so the restore checks
            // compare values that a reset would change.
            craft.taxiReturnSeat = craft.structure.seat;
            craft.hoverTarget = craft.field_70163_u + 12.5D;
            craft.signals.persist();
            VehicleStructure before = craft.structure;
            NBTTagCompound original = before.write();
            NBTTagCompound seats = craft.occupiedSeatAssignments();
            NBTTagCompound metadata = new NBTTagCompound();
            craft.writeCouplerOwnershipMetadata(metadata);
            double x = craft.field_70165_t;
            double y = craft.field_70163_u;
            double z = craft.field_70161_v;
            double hover = craft.hoverTarget;
            BlockPos taxi = craft.taxiReturnSeat;
            UUID generation = craft.couplerAssociationGeneration();
            List<VehicleStructure.Cell> expanded = new ArrayList<VehicleStructure.Cell>(before.cells);
            // A cell at x = -1 makes the minimum x negative, so `install` rebases by (1, 0, 0),
            // moving every cell and seat by +1 and shifting the root to compensate; the checks
            // prove all of this is undone.
            expanded.add(new VehicleStructure.Cell(new BlockPos(-1, 0, 0), Blocks.field_150348_b.func_176223_P(), null));
            Set<String> fired = new HashSet<String>();
            // Injects a failure at the stage under test; the last stage also fails the first install.
            VehicleStructureEdits.testFault = point -> {
              // For the last stage the hook fires on "installed", failing the publication, and
              // again inside rollback, failing that too; `fired` records both points.
              if (stage.equals("rollback-installed") && (point.equals("installed") || point.equals("rollback-installed"))) {
                fired.add(point);
                throw new IllegalStateException("injected " + point);
              }
              if (point.equals(stage)) {
                fired.add(point);
                throw new IllegalStateException("injected " + point);
              }
            };
            boolean refused = false;
            try {
              VehicleStructureEdits.install(craft, expanded, "Fixture expansion");
            } catch (IllegalArgumentException expected) {
              refused = true;
            } finally {
              // Cleared in `finally` so the retry below runs without injected faults, even when
              // `install` did not throw.
              VehicleStructureEdits.testFault = null;
            }
            // `refused` alone could come from validation; `fired` containing the stage proves the
            // exception came from the injected stage.
            need(refused && fired.contains(stage), "real " + stage + " failure boundary");
            need(craft.field_70165_t == x && craft.field_70163_u == y && craft.field_70161_v == z
                && craft.hoverTarget == hover, "exact physical root and hover restored");
            need(craft.occupiedSeatAssignments().equals(seats) && taxi.equals(craft.taxiReturnSeat),
                "occupied and return seats restored after rebasing");
            need(Objects.equals(generation, craft.couplerAssociationGeneration()),
                "same-generation scope restored");
            NBTTagCompound restoredMetadata = new NBTTagCompound();
            craft.writeCouplerOwnershipMetadata(restoredMetadata);
            need(restoredMetadata.equals(metadata), "original ownership and body-pose metadata retained");
            // When rollback itself failed, the craft must hold no structure, view or collision,
            // yet still save the original snapshot under "Craft".
            if (stage.equals("rollback-installed")) {
              need(fired.contains("installed")
                  && craft.structure == null && craft.view == null && craft.collision == null,
                  "failed rollback becomes inert");
              need(craft.func_189511_e(new NBTTagCompound()).func_74775_l("Craft").equals(original),
                  "failed rollback saves exact original full snapshot");
            } else {
              // The restored structure must match the original write and be the very object the
              // view refers to.
              need(craft.structure.write().equals(original) && craft.view.structure == craft.structure,
                  "original usable immutable owner restored");
              need(craft.couplerScopeReady() && craft.generalPoseReady(), "restored scope and pose installed");
              if (scoped) {
                TileEntityChest cargo = null;
                // Keeps the last chest found among the view's tiles; the cargo check expects one.
                for (TileEntity tile : craft.view.tiles.values()) {
                  if (tile instanceof TileEntityChest) {
                    cargo = (TileEntityChest) tile;
                  }
                }
                // The chest slot must keep its count and its "NativePreimage" tag, and the
                // fixture's chest position in the world must be empty, so cargo was neither lost
                // nor duplicated.
                need(cargo != null && cargo.func_70301_a(0).func_190916_E() == 7
                    && cargo.func_70301_a(0).func_77978_p().func_74770_j("NativePreimage").length == 5,
                    "seven opaque diamonds remain one carried owner");
                need(world.func_175623_d(fixture.chest), "no duplicate native cargo");
              }
              // Without faults the same expansion must now succeed, adding exactly one cell and
              // leaving the scope ready.
              VehicleStructureEdits.install(craft, expanded, "Fixture retry");
              need(craft.structure.cells.size() == before.cells.size() + 1
                  && craft.couplerScopeReady(), "same-owner retry publishes once");
            }
            // Dismounts at the end of each run so the next fixture's `board` starts with a free
            // actor.
            actor.func_184210_p();
          }
        }
      }
    } finally {
      // Repeated here so an assertion thrown mid-run cannot leave the hook set or the actor
      // mounted.
      VehicleStructureEdits.testFault = null;
      actor.func_184210_p();
      actor.func_70634_a(position.field_72450_a, position.field_72448_b, position.field_72449_c);
    }
    System.out.println("[kestrelworks][reprolab] structure-publication-rollback PASS checks="
        + checks + " ten actual publications scoped/legacy four caught stages failed-rollback inert"
        + " exact source/cargo/seat/pose retry");
  }

  private VehicleStructureEditChecks() {
  }
}
