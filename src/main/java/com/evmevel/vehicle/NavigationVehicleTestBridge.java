/*
 * Hands vehicle assembly and parking on a server world to VehicleTransfer.submit, with callbacks
 * for success and failure. assemble passes the structure and anchor along with a task that builds
 * the vehicle and hands it to done. park submits a task that parks the vehicle and then runs done.
 * busy passes through VehicleTransfer.busy.
 */
package com.evmevel.vehicle;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

public final class NavigationVehicleTestBridge {
  private NavigationVehicleTestBridge() {}

  public static void assemble(final WorldServer world, final VehicleStructure structure, final BlockPos anchor,
      final EntityPlayerMP actor, final java.util.function.Consumer<EntityGroundVehicle> done,
      final java.util.function.Consumer<Exception> failed) {
    VehicleTransfer.submit(world, structure, anchor,
        () -> done.accept(VehicleTransfer.assemble(world, structure, anchor, actor)), failed);
  }

  public static void park(final WorldServer world, final EntityGroundVehicle vehicle, final BlockPos anchor,
      final EntityPlayerMP actor, final Runnable done, final java.util.function.Consumer<Exception> failed) {
    VehicleTransfer.submit(world, () -> {
      // done runs only if park returns without throwing.
      VehicleTransfer.park(world, vehicle, anchor, actor, false);
      done.run();
    }, failed);
  }

  public static boolean busy(final WorldServer world) {
    return VehicleTransfer.busy(world);
  }
}
