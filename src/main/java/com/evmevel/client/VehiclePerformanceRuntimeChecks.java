/*
 * Runs one server-thread task that times collision queries on four generated hull shapes. It then
 * checks that the vehicle lookup registry follows one craft through spawn, movement, chunk
 * removal, re-adding and death. The timed crafts get their hulls installed but are never spawned,
 * and they rest on a stone floor. The caller waits on the task through get, so any failed check
 * comes back out there.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Profiles collision queries on bounded hull workloads and checks the vehicle registry lifecycle. */
final class VehiclePerformanceRuntimeChecks {
   private static void require(boolean value, String message) {
      if (!value) throw new IllegalStateException("vehicle performance: " + message);
   }

   static void run(final Minecraft mc) throws Exception {
      mc.func_71401_C().func_152344_a(() -> {
         WorldServer world = mc.func_71401_C().func_71218_a(0);
         // Loads chunks -3..2 on each axis, covering blocks -48 to 47, which takes in the stone
         // floor laid at y 100 from -24 to 24.
         for (int x = -3; x <= 2; x++)
            for (int z = -3; z <= 2; z++) world.func_72964_e(x, z);
         for (BlockPos at : BlockPos.func_177980_a(new BlockPos(-24, 100, -24),
            new BlockPos(24, 100, 24)))
            world.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
         // Builds four workloads. Kind 0 is 8x1x4 (32 cells), kind 1 is a solid 16x8x16 (2048),
         // kind 2 is a hollow 16-cube shell (4096 minus 14^3 = 1352), and kind 3 is a 16x16 plate
         // (256) with slabs where x+z is even. The cell at the origin is always the pilot seat.
         for (int kind = 0; kind < 4; kind++) {
            List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
            int width = kind == 0 ? 8 : 16;
            int height = kind == 1 ? 8 : (kind == 2 ? 16 : 1);
            int depth = kind == 0 ? 4 : 16;
            for (int x = 0; x < width; x++)
               for (int y = 0; y < height; y++)
                  for (int z = 0; z < depth; z++) {
                     // Skips cells whose coordinates all lie between 1 and 14, which leaves only
                     // the outer faces for kind 2.
                     if (kind == 2 && x > 0 && x < 15 && y > 0 && y < 15
                        && z > 0 && z < 15) continue;
                     cells.add(new VehicleStructure.Cell(new BlockPos(x, y, z),
                        x == 0 && y == 0 && z == 0
                           ? ModBlocks.PILOT_SEAT.func_176223_P()
                           : (kind == 3 && ((x + z) % 2) == 0
                              ? Blocks.field_150333_U.func_176223_P()
                              : Blocks.field_150348_b.func_176223_P()),
                        null));
                  }
            VehicleStructure hull = new VehicleStructure(cells, BlockPos.field_177992_a,
               EnumFacing.NORTH, 1);
            EntityGroundVehicle craft = new EntityGroundVehicle(world);
            craft.install(hull);
            // At y 101, the hull's lowest layer sits on top of the stone floor at y 100.
            craft.func_70107_b(-8.0, 101.0, -8.0);
            List<VehicleCollision.OrientedBox> accepted =
               craft.collision.pose(0.0F);
            craft.collision.pose(45.0F);
            craft.collision.pose(90.0F);
            // pose must return the same list instance for heading 0 after the trial headings of 45
            // and 90, so those queries must not replace the accepted geometry.
            require(craft.collision.pose(0.0F) == accepted,
               "accepted hull geometry survives angular trial queries");
            long[] samples = new long[24];
            int queries = 0;
            // Each sample times begin, a turn toward 0 or 45 in alternation, a small downward
            // clip, a sideways clip, and end. The downward clip must come back as zero because the
            // floor holds the hull. end runs in finally even when a check throws.
            for (int n = 0; n < samples.length; n++) {
               long start = System.nanoTime();
               craft.collision.begin(world, craft);
               try {
                  float yaw = craft.collision.turn(world, craft, -8.0, 101.0, -8.0,
                     n % 2 == 0 ? 0.0F : 45.0F, 1.0F);
                  double down = craft.collision.clip(world, craft, -8.0, 101.0, -8.0,
                     -0.04, 1, yaw);
                  require(Math.abs(down) < 1.0E-6, "floor support retained at both headings");
                  craft.collision.clip(world, craft, -8.0, 101.0, -8.0, 0.28, 0, yaw);
                  // terrainQueries is read before end and summed over all 24 samples.
                  queries += craft.collision.terrainQueries;
               } finally {
                  craft.collision.end();
               }
               samples[n] = System.nanoTime() - start;
            }
            // After sorting, index 12 is the upper median, index 22 of 24 is reported as p95, and
            // index 23, the slowest, as p99. The per-step query count uses integer division.
            Arrays.sort(samples);
            System.out.println("[evmevel][reprolab] vehicle-profile cells=" + cells.size()
               + " boxes=" + craft.collision.boxes.size()
               + " samples=24 median-us=" + samples[12] / 1000L
               + " p95-us=" + samples[22] / 1000L
               + " p99-us=" + samples[23] / 1000L
               + " terrain-queries/step=" + (queries / 24));
         }
         // The two-cell hull reaches from the seat at the origin to a stone cell 40,20,40 away. At
         // -64,110,-64 its far cell therefore lies near -24,130,-24, inside the first query box.
         EntityGroundVehicle indexed = new EntityGroundVehicle(world);
         List<VehicleStructure.Cell> cells = Arrays.asList(
            new VehicleStructure.Cell(BlockPos.field_177992_a,
               ModBlocks.PILOT_SEAT.func_176223_P(), null),
            new VehicleStructure.Cell(new BlockPos(40, 20, 40),
               Blocks.field_150348_b.func_176223_P(), null));
         indexed.install(new VehicleStructure(cells, BlockPos.field_177992_a,
            EnumFacing.NORTH, 1));
         indexed.func_70107_b(-64.0, 110.0, -64.0);
         // Nothing should be registered yet, since neither this craft nor the timed crafts were
         // spawned.
         require(VehicleLookup.loaded(world).isEmpty(),
            "temporary validation craft excluded from registry");
         // Chunks -4,-4 and 4,4 hold the craft's start and end positions at -64 and 64.
         world.func_72964_e(-4, -4);
         world.func_72964_e(4, 4);
         require(world.func_72838_d(indexed), "index fixture spawn");
         require(VehicleLookup.near(world, new AxisAlignedBB(
               -24.0, 130.0, -24.0, -23.0, 131.0, -23.0)).contains(indexed),
            "negative coordinates and distant hull sections indexed");
         // After the move to 64,110,64, the far cell lies near 104,130,104, so only the second
         // query box should find it.
         indexed.func_70107_b(64.0, 110.0, 64.0);
         require(!VehicleLookup.near(world, new AxisAlignedBB(
               -24.0, 130.0, -24.0, -23.0, 131.0, -23.0)).contains(indexed),
            "moving craft removes old buckets");
         require(VehicleLookup.near(world, new AxisAlignedBB(
               104.0, 130.0, 104.0, 105.0, 131.0, 105.0)).contains(indexed),
            "moving craft updates far buckets");
         // Calls the removal and add hooks directly, as a chunk unload and reload would, then
         // kills the craft; each step must update the registry.
         indexed.onRemovedFromWorld();
         require(!VehicleLookup.loaded(world).contains(indexed),
            "chunk removal unregisters craft");
         indexed.onAddedToWorld();
         require(VehicleLookup.loaded(world).contains(indexed),
            "chunk re-add registers craft");
         indexed.func_70106_y();
         require(!VehicleLookup.loaded(world).contains(indexed),
            "death unregisters craft");
         VehicleDoorMatrixChecks.run(world);
         System.out.println("[evmevel][reprolab] vehicle-performance PASS bounded-2048-workloads"
            + " registry-lifecycle negative-coordinates far-hull support");
      }).get();
   }
}
