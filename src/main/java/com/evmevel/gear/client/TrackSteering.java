package com.evmevel.gear.client;

import com.evmevel.client.VehicleWheelMotion;
import com.evmevel.gear.track.TrackAppearance;
import com.evmevel.gear.track.TrackTile;
import com.evmevel.vehicle.EntityGroundVehicle;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Render-frame bridge from wheel steering state to its paired tracks. */
public final class TrackSteering {
  // Tracks borrow the steering state already computed for the craft's wheels.
  public static float angle(EntityGroundVehicle craft, BlockPos pos) {
    // The craft and its view must be non-null. A position holding no TrackTile, including an empty
    // one, gets zero steering, as does every track the condition below excludes.
    TileEntity raw = craft.view.getTileEntity(pos);
    if (!(raw instanceof TrackTile)) return 0F;
    TrackTile track = (TrackTile) raw;
    TrackAppearance appearance = track.appearance();
    // Only a single top-mounted track without a loaded controller, belts or
    // bridges follows the wheel steering.
    if (track.hasLoadedController() || track.trackMembers().size() > 1
        || appearance.beltMask != 0 || appearance.bridgeMask != 0
        || (appearance.mount != TrackAppearance.Mount.TOP
            && appearance.mount != TrackAppearance.Mount.TOP_HIGH)) return 0F;
    // Tracks turn opposite to the wheel steer angle.
    return -VehicleWheelMotion.steer(craft, pos);
  }

  private TrackSteering() {}
}
