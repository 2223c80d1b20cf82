/*
 * Holds the cells and payload tag of an attached structure after placement.
 */
package com.evmevel.gear;

import com.evmevel.vehicle.VehicleStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;

/** Placed cells and payload tag of an attached structure. */
public final class ArmGridPlacement {
  public final List<VehicleStructure.Cell> cells;
  private final NBTTagCompound payload;

  ArmGridPlacement(List<VehicleStructure.Cell> cells, NBTTagCompound payload) {
    // The list is a read-only snapshot; later edits to the caller's list do not show here.
    this.cells = Collections.unmodifiableList(new ArrayList<>(cells));
    this.payload = payload.func_74737_b();
  }

  public NBTTagCompound payloadTag() {
    return payload.func_74737_b();
  }
}
