/*
 * Drives a multi-tick check on the integrated server: it builds a closed iron room holding a pilot
 * seat, a controller and an engine, assembles it into a ground vehicle with the player seated,
 * then has the player leave twice and checks where they land each time. Each stage runs its world
 * work as a task on the server thread and blocks on it, so a client tick never sees a
 * half-finished stage. Static fields carry the craft id, the planned seat cell and the interior
 * box from stage 1 into the later stages. stage and ticks only move forward through tick.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.entity.SafeDismount;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleTransfer;

import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/** Server-owned proof for assembly, normal pilot exit, and return-to-Taxi parking. */
final class VehicleParkingExitRuntimeChecks {
   /**
    * BASE is the room's lower corner. SEAT and CONTROL sit two blocks up inside the hollow
    * interior, and the engine goes one block east of the seat.
    */
   private static final BlockPos BASE = new BlockPos(260, 121, 240);
   private static final BlockPos SEAT = BASE.func_177982_a(3, 2, 3);
   private static final BlockPos CONTROL = BASE.func_177982_a(2, 2, 3);
   /**
    * stage runs from 0 to 4, and ticks counts client ticks since the last stage change. Both stay
    * set between calls, so a second run in the same session returns true at once.
    */
   private static int stage;
   private static int ticks;
   private static UUID id;
   private static BlockPos parkedSeat;
   private static AxisAlignedBB interior;

   /**
    * A failed check throws, which aborts the run with the stage's message.
    */
   private static void require(boolean value, String message) {
      if (!value) throw new IllegalStateException("parking exit: " + message);
   }

   private static WorldServer world(Minecraft mc) {
      return mc.func_71401_C().func_71218_a(0);
   }

   /**
    * Finds the server-side player matching the client player's UUID, so mounting and moving act on
    * the server's copy.
    */
   private static EntityPlayerMP actor(Minecraft mc) {
      return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
   }

   /** Advances the staged check by one client tick; returns true once every stage has passed. */
   static boolean tick(final Minecraft mc) throws Exception {
      if (stage == 4) return true;
      // ticks is reset at each stage change, so each stage gets 179 ticks before this throws.
      // Stages 1 and 3 wait 30 ticks before acting, and stage 2 waits 5.
      require(++ticks < 180, "normal-tick parking timed out stage=" + stage);
      if (stage == 0) {
         mc.func_147108_a(null);
         // The task is scheduled on the server, and get blocks this tick until setup finishes; an
         // exception inside the task comes back out of get.
         mc.func_71401_C().func_152344_a(() -> {
            WorldServer w = VehicleParkingExitRuntimeChecks.world(mc);
            EntityPlayerMP p = VehicleParkingExitRuntimeChecks.actor(mc);
            // Clears riding, sneaking and flight, and sends the ability change, so boarding starts
            // from a plain standing player.
            p.func_184210_p();
            p.func_70095_a(false);
            p.field_71075_bZ.field_75100_b = false;
            p.func_71016_p();
            // Clears a cube from three blocks below and north-west of BASE to nine blocks past it.
            // It then lays stone one layer under BASE across the same span, so the gear rests on
            // solid ground.
            for (BlockPos at : BlockPos.func_177980_a(
               VehicleParkingExitRuntimeChecks.BASE.func_177982_a(-3, -1, -3),
               VehicleParkingExitRuntimeChecks.BASE.func_177982_a(9, 9, 9))) w.func_175698_g(at);
            for (BlockPos at : BlockPos.func_177980_a(
               VehicleParkingExitRuntimeChecks.BASE.func_177982_a(-3, -1, -3),
               VehicleParkingExitRuntimeChecks.BASE.func_177982_a(9, -1, 9)))
               w.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
            // From BASE+1 to BASE+6 on each axis, a cell becomes iron when its offset is 1 or 6 in
            // y, or 0 or 6 in x or z. That leaves a hollow interior of x 1..5, y 2..5, z 1..5. For
            // example, offset (3,2,3), the seat, stays empty.
            for (BlockPos at : BlockPos.func_177980_a(VehicleParkingExitRuntimeChecks.BASE.func_177984_a(),
               VehicleParkingExitRuntimeChecks.BASE.func_177982_a(6, 6, 6))) {
               BlockPos local = at.func_177973_b(VehicleParkingExitRuntimeChecks.BASE);
               if (local.func_177956_o() == 1 || local.func_177956_o() == 6
                  || local.func_177958_n() == 0 || local.func_177958_n() == 6
                  || local.func_177952_p() == 0 || local.func_177952_p() == 6)
                  w.func_180501_a(at, Blocks.field_150339_S.func_176223_P(), 2);
            }
            // Takes the first registered block that is telescopic gear but not non-wheeled gear;
            // if several match, registry order decides which one is used.
            Block gear = null;
            for (Block b : Block.field_149771_c)
               if (b instanceof BlockTelescopicLandingGear
                  && !(b instanceof BlockNonWheeledLandingGear)) {
                  gear = b;
                  break;
               }
            VehicleParkingExitRuntimeChecks.require(gear != null, "landing gear registered");
            // Places three gear blocks at y 0, under three corners of the room, and configures
            // each with all zeros before the scan.
            BlockPos[] gearCells = new BlockPos[] {
               VehicleParkingExitRuntimeChecks.BASE,
               VehicleParkingExitRuntimeChecks.BASE.func_177965_g(6),
               VehicleParkingExitRuntimeChecks.BASE.func_177970_e(6)
            };
            for (BlockPos at : gearCells) {
               w.func_180501_a(at, gear.func_176223_P(), 2);
               ((TileEntityLandingGear)w.func_175625_s(at)).configure(0, 0, 0, 0);
            }
            // The seat is placed and then given the placement callback with the player, so its
            // tile entity is set up as if placed by hand before Taxi mode is turned on.
            w.func_180501_a(VehicleParkingExitRuntimeChecks.SEAT,
               ModBlocks.PILOT_SEAT.func_176223_P(), 3);
            ModBlocks.PILOT_SEAT.func_180633_a(w, VehicleParkingExitRuntimeChecks.SEAT,
               w.func_180495_p(VehicleParkingExitRuntimeChecks.SEAT), p,
               new ItemStack(ModBlocks.PILOT_SEAT));
            ((TileEntityPilotSeat)w.func_175625_s(VehicleParkingExitRuntimeChecks.SEAT)).setTaxiMode(true);
            w.func_180501_a(VehicleParkingExitRuntimeChecks.CONTROL,
               Block.func_149684_b("evmevel:vehicle_controller").func_176223_P(), 2);
            w.func_180501_a(VehicleParkingExitRuntimeChecks.BASE.func_177982_a(4, 2, 3),
               Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), 2);
            // Each scan step gets a budget of 256, for at most 100 steps. A null result after that
            // means the scan failed or did not finish, and its error is reported.
            VehicleScan scan = new VehicleScan(w, VehicleParkingExitRuntimeChecks.CONTROL);
            for (int step = 0; step < 100 && !scan.step(256); step++) { }
            VehicleParkingExitRuntimeChecks.require(scan.result != null, "enclosed craft scan: " + scan.error);
            // Checked exceptions from assembly are wrapped so that the lambda can rethrow them.
            try {
               EntityGroundVehicle craft = VehicleTransfer.assemble(w, scan.result, scan.origin, p);
               VehicleParkingExitRuntimeChecks.id = craft.func_110124_au();
               // board must succeed before the craft updates the pilot's position.
               VehicleParkingExitRuntimeChecks.require(craft.board(p), "pilot boards enclosed craft");
               craft.func_184232_k(p);
            } catch (Exception failure) {
               throw new IllegalStateException(failure);
            }
         }).get();
         stage = 1;
         ticks = 0;
         return false;
      }
      // Waits 30 ticks so that the craft and the seated pilot run through ordinary ticks before
      // the check.
      if (stage == 1 && ticks >= 30) {
         mc.func_71401_C().func_152344_a(() -> {
            EntityGroundVehicle craft =
               (EntityGroundVehicle)VehicleParkingExitRuntimeChecks.world(mc).func_175733_a(
                  VehicleParkingExitRuntimeChecks.id);
            VehicleParkingExitRuntimeChecks.require(
               craft != null && VehicleParkingExitRuntimeChecks.actor(mc).func_184187_bx() == craft,
               "normal ticks preserve seated pilot");
            // The craft is stopped and its rotation plan read while the pilot is still aboard. The
            // seat cell and interior box are kept in the plan's world coordinates for stages 2 and
            // 3.
            craft.stopForParking();
            VehicleRotation.Plan plan = VehicleRotation.plan(craft);
            VehicleParkingExitRuntimeChecks.parkedSeat = plan.origin.func_177971_a(plan.structure.seat);
            VehicleParkingExitRuntimeChecks.interior = new AxisAlignedBB(
               plan.origin.func_177982_a(1, 1, 1), plan.origin.func_177982_a(6, 6, 6));
            // Clearing taxiReturnPending after this first exit makes it a plain manual exit rather
            // than automatic parking, so stage 2 can still find the craft.
            VehicleParkingExitRuntimeChecks.actor(mc).func_184210_p();
            craft.taxiReturnPending = false;
         }).get();
         stage = 2;
         ticks = 0;
         return false;
      }
      if (stage == 2 && ticks >= 5) {
         mc.func_71401_C().func_152344_a(() -> {
            WorldServer w = VehicleParkingExitRuntimeChecks.world(mc);
            EntityGroundVehicle craft =
               (EntityGroundVehicle)w.func_175733_a(VehicleParkingExitRuntimeChecks.id);
            EntityPlayerMP p = VehicleParkingExitRuntimeChecks.actor(mc);
            VehicleParkingExitRuntimeChecks.require(craft != null && !craft.field_70128_L,
               "manual exit keeps craft available for verification");
            // The pilot who left in stage 1 must stand inside the interior box, and no collision
            // boxes may overlap their body.
            VehicleParkingExitRuntimeChecks.require(VehicleParkingExitRuntimeChecks.interior.func_72318_a(p.func_174791_d()),
               "normal player ticks prefer a supported interior near the seat: " + p.func_174791_d());
            VehicleParkingExitRuntimeChecks.require(w.func_184144_a(p, p.func_174813_aQ()).isEmpty(),
               "interior dismount has full body clearance");
            // Boarding and leaving again must this time set taxiReturnPending; stage 3 then
            // expects the craft to have parked.
            VehicleParkingExitRuntimeChecks.require(craft.board(p),
               "reboard for ordinary automatic parking");
            craft.func_184232_k(p);
            p.func_184210_p();
            VehicleParkingExitRuntimeChecks.require(craft.taxiReturnPending,
               "second exit requests real automatic Taxi parking");
         }).get();
         stage = 3;
         ticks = 0;
         return false;
      }
      if (stage == 3 && ticks >= 30) {
         mc.func_71401_C().func_152344_a(() -> {
            WorldServer w = VehicleParkingExitRuntimeChecks.world(mc);
            EntityPlayerMP p = VehicleParkingExitRuntimeChecks.actor(mc);
            Entity craft = w.func_175733_a(VehicleParkingExitRuntimeChecks.id);
            // The craft entity must be gone or dead, and the seat block must be back at the
            // planned cell.
            VehicleParkingExitRuntimeChecks.require(craft == null || craft.field_70128_L,
               "ordinary Taxi return parks the craft");
            VehicleParkingExitRuntimeChecks.require(
               w.func_180495_p(VehicleParkingExitRuntimeChecks.parkedSeat).func_177230_c()
                  == ModBlocks.PILOT_SEAT, "parked seat restored");
            VehicleParkingExitRuntimeChecks.require(!p.func_184218_aH()
               && VehicleParkingExitRuntimeChecks.interior.func_72318_a(p.func_174791_d()),
               "parking keeps the pilot inside the room");
            // A squared distance under 9 means the player is within three blocks of the seat cell.
            VehicleParkingExitRuntimeChecks.require(
               p.func_174831_c(VehicleParkingExitRuntimeChecks.parkedSeat) < 9.0,
               "parked pilot stays near their own seat");
            VehicleParkingExitRuntimeChecks.require(w.func_184144_a(p, p.func_174813_aQ()).isEmpty(),
               "parked pilot has full body clearance");
            // Fills the room's interior, offsets (1,2,1) to (5,5,5), with stone, so no free
            // interior space is left and the search near the seat must return null.
            for (BlockPos at : BlockPos.func_177980_a(VehicleParkingExitRuntimeChecks.BASE.func_177982_a(1, 2, 1),
               VehicleParkingExitRuntimeChecks.BASE.func_177982_a(5, 5, 5)))
               w.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
            Vec3d near = new Vec3d(VehicleParkingExitRuntimeChecks.parkedSeat).func_72441_c(0.5, 0.0, 0.5);
            Vec3d blocked = SafeDismount.findNear(w, p,
               new AxisAlignedBB(VehicleParkingExitRuntimeChecks.parkedSeat).func_72321_a(0.0, 1.0, 0.0),
               near);
            VehicleParkingExitRuntimeChecks.require(blocked == null,
               "enclosed solid room never supplies a false interior candidate");
            // With the interior blocked, a wider search over the interior grown by one block must
            // still find a spot outside the interior box.
            Vec3d fallback = SafeDismount.find(w, p, VehicleParkingExitRuntimeChecks.interior.func_186662_g(1.0));
            VehicleParkingExitRuntimeChecks.require(fallback != null
               && !VehicleParkingExitRuntimeChecks.interior.func_72318_a(fallback),
               "blocked interior still permits a safe exterior fallback");
            // Builds a box with the player's width and height, standing at the fallback point and
            // centred on it in x and z.
            AxisAlignedBB body = new AxisAlignedBB(
               fallback.field_72450_a - p.field_70130_N / 2.0F, fallback.field_72448_b,
               fallback.field_72449_c - p.field_70130_N / 2.0F,
               fallback.field_72450_a + p.field_70130_N / 2.0F, fallback.field_72448_b + p.field_70131_O,
               fallback.field_72449_c + p.field_70130_N / 2.0F);
            VehicleParkingExitRuntimeChecks.require(w.func_184144_a(p, body).isEmpty(),
               "fallback respects full body collision");
            // Moves the player out to two blocks north-west of BASE. It then clears offsets -1..7
            // from y 0 up, which leaves the stone floor below.
            p.func_70634_a(VehicleParkingExitRuntimeChecks.BASE.func_177958_n() - 2,
               VehicleParkingExitRuntimeChecks.BASE.func_177956_o(),
               VehicleParkingExitRuntimeChecks.BASE.func_177952_p() - 2);
            for (BlockPos at : BlockPos.func_177980_a(VehicleParkingExitRuntimeChecks.BASE.func_177982_a(-1, 0, -1),
               VehicleParkingExitRuntimeChecks.BASE.func_177982_a(7, 7, 7))) w.func_175698_g(at);
         }).get();
         // Setting stage to 4 makes every later call return true at once.
         stage = 4;
         System.out.println(
            "[evmevel][reprolab] vehicle-parking-exit PASS actual-assembly ordinary-ticks"
               + " Taxi-return interior-seat-preference full-body-clearance"
               + " blocked-interior exterior-fallback");
         return true;
      }
      return false;
   }
}
