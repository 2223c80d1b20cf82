/*
 * Dismounts a rider and, for a player leaving a ground vehicle, keeps their pre-dismount
 * coordinates and releases them through the network layer. If the departing player was the pilot
 * and the craft has no new controller, no transfer in progress and no ownership block, `land`
 * tries an automatic landing. `land` turns off autopilot and parks the craft, and returns at once
 * if the craft is grounded and not flying, hovering or on a takeoff roll. Otherwise it checks the
 * world border, starts just above the highest chunk height under the hull, and clips the hull
 * downward until it hits a surface.
 */
package com.evmevel.vehicle;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

public final class VehicleTeleport {
  public static void detach(Entity rider) {
    // Riders that are not players, or are not on a ground vehicle, simply dismount.
    if (!(rider instanceof EntityPlayerMP)
        || !(rider.func_184187_bx() instanceof EntityGroundVehicle)) {
      rider.func_184210_p();
      return;
    }
    EntityGroundVehicle craft = (EntityGroundVehicle) rider.func_184187_bx();
    boolean pilot = craft.func_184179_bs() == rider;
    double x = rider.field_70165_t;
    double y = rider.field_70163_u;
    double z = rider.field_70161_v;
    // Marks the rider as teleporting only for the dismount call; `finally` clears the mark even if
    // dismounting throws.
    craft.teleportingPassenger = rider;
    try {
      rider.func_184210_p();
    } finally {
      craft.teleportingPassenger = null;
    }
    // Dismounting may be refused, leaving the rider aboard; then nothing else happens.
    if (rider.func_184187_bx() == craft) {
      return;
    }
    VehicleNetwork.releaseTeleportedRider((EntityPlayerMP) rider, craft);
    // Puts the rider back at the coordinates captured before dismounting.
    rider.func_70107_b(x, y, z);
    if (pilot
        && craft.func_184179_bs() == null
        && !craft.transferInProgress
        && !craft.ownershipBlocked) {
      land(craft, (EntityPlayerMP) rider);
    }
  }

  private static void land(EntityGroundVehicle craft, EntityPlayerMP departing) {
    if (craft.collision == null || craft.field_70128_L) {
      return;
    }
    if (craft.autopilot.enabled()) {
      craft.autopilot.toggle();
    }
    craft.stopForParking();
    // A grounded craft that is not flying, hovering or rolling for takeoff needs no landing.
    if (!craft.flying() && !craft.hover && !craft.takeoffRoll()) {
      if (craft.field_70122_E) {
        return;
      }
    }
    WorldServer world = (WorldServer) craft.field_70170_p;
    double x = craft.cruise.x();
    double z = craft.cruise.z();
    // The hull is placed at the cruise x and z, with y 0, so later heights are offsets from its
    // bottom.
    AxisAlignedBB hull = craft.articulation.active()
        ? craft.articulation.worldBounds(x, 0.0D, z, craft.field_70177_z)
        : craft.collision.bounds(craft.field_70177_z).func_72317_d(x, 0.0D, z);
    // Both horizontal corners of the hull must pass the border check.
    if (!world.func_175723_af().func_177746_a(
        new BlockPos(hull.field_72340_a, 64.0D, hull.field_72339_c))
        || !world.func_175723_af().func_177746_a(
            new BlockPos(hull.field_72336_d, 64.0D, hull.field_72334_f))) {
      VehicleNetwork.error(departing,
          "The aircraft is too close to the world border for automatic landing.");
      return;
    }
    int top = 0;
    // Scans every chunk under the hull plus a one-block margin. For x 10..30, 9 >> 4 = 0 and 31 >>
    // 4 = 1, so chunks 0..1 are scanned.
    for (int cx = MathHelper.func_76128_c(hull.field_72340_a - 1.0D) >> 4;
        cx <= MathHelper.func_76128_c(hull.field_72336_d + 1.0D) >> 4;
        ++cx) {
      for (int cz = MathHelper.func_76128_c(hull.field_72339_c - 1.0D) >> 4;
          cz <= MathHelper.func_76128_c(hull.field_72334_f + 1.0D) >> 4;
          ++cz) {
        Chunk chunk = world.func_72863_F().func_186025_d(cx, cz);
        top = Math.max(top, chunk.func_76625_h() + 16);
      }
    }
    // Starts the hull bottom two blocks above the highest scanned value.
    double y = top + 2 - hull.field_72338_b;
    craft.collision.begin(world, craft);
    boolean articulated = craft.articulation.begin();
    try {
      while (y + hull.field_72338_b > 0.0D) {
        // Steps down by at most 16, and by the bottom height plus one when that is smaller, so the
        // final step can reach below zero. A bottom at 40 steps -16; a bottom at 5 steps -6.
        double step = -Math.min(16.0D, y + hull.field_72338_b + 1.0D);
        double allowed = craft.collision.clip(world, craft, x, y, z, step, 1,
            craft.field_70177_z);
        y += allowed;
        // `clip` returned less movement than asked for, within 1e-6, so the hull met a surface
        // here.
        if (allowed > step + 1.0E-6D) {
          craft.landAfterTeleport(x, y, z);
          return;
        }
      }
    } finally {
      // Articulation is ended only if it began, and collision is always ended.
      if (articulated) {
        craft.articulation.end();
      }
      craft.collision.end();
    }
    // Reached when the hull bottom passed zero without hitting anything.
    VehicleNetwork.error(departing, "No solid surface below the aircraft for automatic landing.");
  }

  private VehicleTeleport() {
  }
}
