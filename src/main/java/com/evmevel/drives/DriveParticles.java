/*
 * Finds where a drive structure's exhaust leaves it and, on the client, emits exhaust particles
 * while the drive is fully activated. The centre point and the facing it points away from feed
 * emit. For a drive carried on a vehicle, emit first maps both into the parent world through the
 * vehicle pose, then spawns particles there.
 */
package com.evmevel.drives;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

public final class DriveParticles {
  private DriveParticles() {}

  public static Vec3d center(TileEntityConstructor tile) {
    int width = tile.structureWidth(), depth = tile.structureDepth();
    // The point is centred on width and height and sits 0.05 inside the far depth face.
    Vec3d local = new Vec3d(width * .5, tile.structureHeight() * .5, depth - .05);
    // The rotated point is then shifted by the tile position minus the pivot, so it is measured
    // from the pivot's frame.
    return MachineMountSurface.rotate(local, tile.facing(), width, depth)
        .func_178787_e(new Vec3d(tile.func_174877_v().func_177973_b(tile.pivot())));
  }

  public static EnumFacing direction(TileEntityConstructor tile) {
    // Exhaust leaves opposite the structure's facing.
    return tile.facing().func_176734_d();
  }

  public static void emit(TileEntityConstructor tile) {
    World host = tile.func_145831_w();
    // Particles appear only in a client-side world, once rendering is ready, and only at the full
    // activation of 15.
    if (host == null || !host.field_72995_K || !tile.renderReady() || tile.maxwellActiveLevel() != 15) return;
    EntityGroundVehicle vehicle = host instanceof VehicleWorld ? ((VehicleWorld) host).craft : null;
    // Inside a vehicle world, nothing is emitted while ownership is blocked, a transfer runs, or
    // this cell is inactive in the structure.
    if (host instanceof VehicleWorld && (vehicle == null || vehicle.ownershipBlocked
        || vehicle.transferInProgress || !vehicle.structure.isActive(tile.func_174877_v()))) return;
    Vec3d point = center(tile); EnumFacing facing = direction(tile); Vec3d carried = null;
    if (vehicle != null) {
      // Carried drives emit in the parent world, so map point and axis through the vehicle pose.
      Vec3d origin = vehicle.toWorld(point, tile.func_174877_v());
      // The axis is the mapped point plus one facing step minus the mapped point, normalised, so
      // it keeps the vehicle's rotation but not its translation.
      carried = vehicle.toWorld(point.func_178787_e(new Vec3d(facing.func_176730_m())), tile.func_174877_v())
          .func_178788_d(origin).func_72432_b();
      point = origin;
      host = vehicle.field_70170_p;
    }
    Vec3d exhaust = carried == null ? new Vec3d(facing.func_176730_m()) : carried;
    // Each call spawns four exhaust puffs, sized by the structure width.
    for (int i = 0; i < 4; i++)
      EvmeVel.proxy.spawnMaxwellExhaust(host, point, exhaust, tile.structureWidth());
  }
}
