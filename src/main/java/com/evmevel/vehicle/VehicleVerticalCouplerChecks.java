/*
 * Checks a vehicle built from two stacked sections joined by a vertical articulated coupler, using
 * a live server world and a real player. run loads terrain, builds the structure, and checks hover
 * and coupler topology. For each seed yaw and turn, it installs the structure in a vehicle entity,
 * seeds the joint pose, round-trips it through NBT, turns the parent, and checks the child
 * heading, pivot coincidence and collision. A player then boards and drives for eight ticks. Every
 * assertion goes through need, so the first failure throws and the PASS line prints only when all
 * pass.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.vehicle.VehicleStructure.Cell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

public final class VehicleVerticalCouplerChecks {
   /**
    * Counts assertions made by need; it is static and not reset here, so repeated runs keep adding
    * to it.
    */
   private static int checks;
   private static final BlockPos LOWER = new BlockPos(1, 1, 1);
   /**
    * The second coupler cell, one block above LOWER; the heads at these two cells face each other.
    */
   private static final BlockPos UPPER = LOWER.func_177984_a();

   /**
    * Counts the check before testing it, so the printed total includes every assertion reached.
    */
   private static void need(boolean value, String why) {
      ++checks;
      if (!value) {
         throw new IllegalStateException("vertical coupler: " + why);
      }
   }

   /**
    * Builds two 3x3 floor layers at y=0 and y=3. Each layer gets three downward repulsors one
    * block above it at (0,1), (2,1) and (1,2). The two coupler heads fill (1,1,1) and (1,2,1)
    * between the sections, and the controller and seat sit in the lower section.
    */
   private static VehicleStructure structure(WorldServer world) {
      List<Cell> cells = new ArrayList<>();
      for (int y : new int[]{0, 3}) {
         for (int x = 0; x < 3; ++x) {
            for (int z = 0; z < 3; ++z) {
               cells.add(new Cell(new BlockPos(x, y, z), Blocks.field_150348_b.func_176223_P(), null));
            }
         }
      }
      for (int y : new int[]{1, 4}) {
         for (int[] xz : new int[][]{{0, 1}, {2, 1}, {1, 2}}) {
            cells.add(new Cell(new BlockPos(xz[0], y, xz[1]),
               Block.func_149684_b("evmevel:repulsor_array").func_176223_P().func_177226_a((IProperty) BlockPropulsionLight.FACING, EnumFacing.DOWN), null));
         }
      }
      IBlockState head = Block.func_149684_b("evmevel:square_coupler")
         .func_176223_P()
         .func_177226_a((IProperty) BlockCoupler.LOCKED, true);
      // Starts from a default coupler tile's saved NBT, then sets the request, receive and
      // articulation flags so both heads load as an already locked articulated pair.
      NBTTagCompound data = new TileCoupler().func_189515_b(new NBTTagCompound());
      data.func_74757_a("CouplerRequested", true);
      data.func_74757_a("CouplerReceived", true);
      data.func_74757_a("CouplerArticulation", true);
      cells.add(new Cell(LOWER, head.func_177226_a((IProperty) BlockCoupler.FACING, EnumFacing.UP), data));
      cells.add(new Cell(UPPER, head.func_177226_a((IProperty) BlockCoupler.FACING, EnumFacing.DOWN), data));
      cells.add(new Cell(new BlockPos(0, 1, 0), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), null));
      BlockPos seat = new BlockPos(1, 1, 0);
      cells.add(new Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null));
      VehicleStructure result = new VehicleStructure(cells, seat, EnumFacing.NORTH, 3);
      new VehicleWorld(world, result);
      return result;
   }

   /**
    * Writes a version-1 CouplerJointPose with a single joint between the packed LOWER and UPPER
    * positions, at the given yaw and zero pitch, and feeds it straight into the articulation
    * reader.
    */
   private static void seed(EntityGroundVehicle craft, double yaw) {
      net.minecraft.nbt.NBTTagCompound root = new net.minecraft.nbt.NBTTagCompound();
      net.minecraft.nbt.NBTTagCompound pose = new net.minecraft.nbt.NBTTagCompound();
      net.minecraft.nbt.NBTTagCompound joint = new net.minecraft.nbt.NBTTagCompound();
      pose.func_74768_a("Version", 1);
      joint.func_74772_a("A", LOWER.func_177986_g());
      joint.func_74772_a("B", UPPER.func_177986_g());
      joint.func_74780_a("Yaw", yaw);
      joint.func_74780_a("Pitch", 0.0D);
      net.minecraft.nbt.NBTTagList joints = new net.minecraft.nbt.NBTTagList();
      joints.func_74742_a(joint);
      pose.func_74782_a("Joints", joints);
      root.func_74782_a("CouplerJointPose", pose);
      craft.articulation.read(root);
   }

   public static void run(WorldServer world, EntityPlayerMP player) throws Exception {
      BlockPos origin = new BlockPos(1700, 120, 1700);
      // Loads the 5x5 chunks around the origin so the vehicle entities have terrain while they
      // tick.
      for (int x = -2; x <= 2; ++x) {
         for (int z = -2; z <= 2; ++z) {
            world.func_175726_f(origin.func_177982_a(x * 16, 0, z * 16));
         }
      }
      VehicleStructure original = structure(world);
      need(VehicleFlight.canHover(original), "three lift sources on both vertical sections");
      VehicleCouplerTopology topology = VehicleCouplerTopology.of(original);
      need(topology.sections.size() == 2 && topology.links.size() == 1 && topology.links.get(0).articulation,
         "opposing UP/DOWN heads create two sections and one articulated connection");

      // Four cases: seed yaws of -20 and 20, each with a parent turn of -4 and 4.
      for (double seed : new double[]{-20.0D, 20.0D}) {
         for (float turn : new float[]{-4.0F, 4.0F}) {
            EntityGroundVehicle craft = new EntityGroundVehicle(world);
            EntityGroundVehicle loaded = new EntityGroundVehicle(world);
            try {
               craft.install(original);
               craft.func_70107_b((double)origin.func_177958_n() + 0.25D, origin.func_177956_o(), (double)origin.func_177952_p() + 0.75D);
               craft.hover = true;
               craft.hoverTarget = craft.field_70163_u;
               seed(craft, seed);
               need(craft.articulation.jointCount() == 1 && craft.articulation.validPose(), "saved seeded vertical joint remains valid yaw=" + seed);
               net.minecraft.nbt.NBTTagCompound saved = craft.func_189511_e(new net.minecraft.nbt.NBTTagCompound());
               loaded.func_70020_e(saved);
               // Exact equality holds because the yaw is read back from the same saved double.
               need(loaded.structure != null && loaded.structure.write().equals(craft.structure.write()) && loaded.articulation.jointYaw(0) == seed,
                  "version-one vertical pose roundtrip retains exact snapshot and yaw");
               need(craft.articulation.begin(), "begin real articulated frame");
               craft.field_70177_z += turn;
               craft.articulation.end();
               // The joint yaw must drop by the parent's turn so the child keeps its world
               // heading. For example, seed 20 with turn 4 expects 16, and seed -20 with turn -4
               // expects -16.
               double expected = seed - (double)turn;
               double actual = craft.articulation.jointYaw(0);
               need(Math.abs(actual - expected) < 1.0E-5D, "centered vertical axle preserves child heading under parent turn seed=" + seed
                  + " turn=" + turn + " expected=" + expected + " actual=" + actual);
               // (1.5, 2.0, 1.5) is the centre of the face shared by the two coupler cells. Both
               // bodies must map it to the same world point.
               double[] a = craft.articulation.body(0, 1.0F).point(1.5D, 2.0D, 1.5D);
               double[] b = craft.articulation.body(1, 1.0F).point(1.5D, 2.0D, 1.5D);
               need(Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) + Math.abs(a[2] - b[2]) < 1.0E-8D, "locked vertical connection centers remain coincident");
               need(craft.articulation.validPose(), "turned vertical body remains collision safe");
            } finally {
               craft.func_70106_y();
               loaded.func_70106_y();
            }
         }
      }

      EntityGroundVehicle driven = new EntityGroundVehicle(world);
      try {
         driven.install(original);
         driven.func_70107_b(origin.func_177958_n(), origin.func_177956_o(), origin.func_177952_p());
         driven.hover = true;
         driven.hoverTarget = driven.field_70163_u;
         world.func_72838_d(driven);
         // Boarding must succeed, and the player must become the controlling passenger.
         need(driven.board(player) && driven.func_184179_bs() == player, "actual integrated-server player occupies pilot seat");
         // Feeds the same input on eight successive ticks, checking collision safety after each
         // one.
         for (int n = 1; n <= 8; ++n) {
            driven.input(player, n, (byte)1, (byte)1, false);
            driven.func_70071_h_();
            need(driven.articulation.validPose(), "actual driver movement collision safe step=" + n);
         }
         // After eight driven ticks, the owner's yaw must have moved by more than 0.1 degrees.
         need(Math.abs(driven.field_70177_z) > 0.1D, "actual driver callback turns vertical articulated owner");
      } finally {
         // Dismounts the player before removing the vehicle, whatever the outcome.
         player.func_184210_p();
         driven.func_70106_y();
      }
      System.out.println("[evmevel][reprolab] vertical-coupler PASS checks=" + checks
         + " actual topology/version1/centered heading/pivot/collision/server-driver callbacks; packet/arm coverage separate");
   }

   private VehicleVerticalCouplerChecks() {
   }
}
