/*
 * Holds one free-form NBT compound, data, as world saved data under the fixed NAME; the load
 * method replaces data from the incoming tag, and the save method merges data into the outgoing
 * tag and returns it.
 */
package com.evmevel.vehicle;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.storage.WorldSavedData;

public final class NavigationVehicleTestData extends WorldSavedData {
  public static final String NAME = "evmevel_navigation_vehicle_fixture";
  public NBTTagCompound data = new NBTTagCompound();

  public NavigationVehicleTestData() {
    super(NAME);
  }

  /**
   * Uses the given name instead of NAME.
   */
  public NavigationVehicleTestData(String name) {
    super(name);
  }

  public void func_76184_a(NBTTagCompound tag) {
    data = tag.func_74737_b();
  }

  public NBTTagCompound func_189551_b(NBTTagCompound tag) {
    tag.func_179237_a(data.func_74737_b());
    return tag;
  }
}
