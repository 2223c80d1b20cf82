/*
 * Reads and writes a taxi-mode flag kept in the tile data of a structure's seat cell. Reading
 * defaults to on, but is always off for an absent structure or for active non-wheeled gear other
 * than skis only. Writing rebuilds the structure with the flag set in the seat cell, and `apply`
 * installs the result and updates the live seat tile.
 */
package com.evmevel.vehicle;

import com.evmevel.tiles.TileEntityPilotSeat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

public final class VehicleTaxiMode {
  private VehicleTaxiMode() {
  }

  public static boolean enabled(VehicleStructure structure) {
    return enabled(structure, structure == null ? null : structure.seat);
  }

  /**
   * A null `selected` falls back to the structure's seat. A missing cell gives false, while
   * missing data or no `TaxiMode` entry of type 1 gives true.
   */
  public static boolean enabled(VehicleStructure structure, BlockPos selected) {
    if (structure == null
        || (structure.activeNonWheeledGear()
        && !structure.activeSkisOnly())) {
      return false;
    }
    VehicleStructure.Cell cell =
        structure.at(selected == null ? structure.seat : selected);
    if (cell == null) {
      return false;
    }
    NBTTagCompound data = cell.tileData();
    return data == null
        || !data.func_150297_b("TaxiMode", 1)
        || data.func_74767_n("TaxiMode");
  }

  public static VehicleStructure withSetting(
      VehicleStructure structure, boolean enabled) {
    // Migration runs first, so the rebuilt structure uses the migrated cells and seat.
    structure = VehicleControlSettings.migrate(structure);
    List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>();
    for (VehicleStructure.Cell cell : structure.cells) {
      if (!cell.pos.equals(structure.seat)) {
        cells.add(cell);
        continue;
      }
      NBTTagCompound data = cell.tileData();
      if (data == null) {
        // A seat cell without data gets the default pilot-seat data at that position, so the flag
        // has somewhere to live.
        TileEntityPilotSeat seat = new TileEntityPilotSeat();
        seat.func_174878_a(cell.pos);
        data = seat.func_189515_b(new NBTTagCompound());
      }
      data.func_74757_a("TaxiMode", enabled);
      cells.add(new VehicleStructure.Cell(cell.pos, cell.state, data));
    }
    return new VehicleStructure(cells, structure.seat, structure.facing,
        structure.gearCount);
  }

  public static void apply(EntityGroundVehicle craft, boolean enabled) {
    craft.install(withSetting(craft.structure, enabled));
    // The live seat tile is updated as well, since installing only replaces the structure.
    if (craft.view.func_175625_s(craft.structure.seat) instanceof TileEntityPilotSeat) {
      ((TileEntityPilotSeat) craft.view.func_175625_s(craft.structure.seat))
          .setTaxiMode(enabled);
    }
  }
}
