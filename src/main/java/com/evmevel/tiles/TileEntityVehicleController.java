/*
 * Stores and syncs a vehicle controller's design settings, scanned shape, preview thumbnail and
 * measured weight, on top of the pilot seat behaviour it extends. Setters mark the tile dirty and
 * call publishDesign, which pushes a block update so clients refresh. On the server, ticking is
 * held back until the controls are initialized; until then a VehicleScan runs in 256-step slices,
 * with a 200-tick wait between scans. Saving skips default-valued keys, and loading clamps or
 * discards out-of-range values.
 */
package com.evmevel.tiles;

import com.evmevel.programmer.ChipJournal;
import com.evmevel.redstone.ChannelList;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleShape;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.world.World;

public class TileEntityVehicleController extends TileEntityPilotSeat {
  public String vehicleName = "";

  public boolean security;

  public int card;

  public VehicleShape shape;

  public NBTTagCompound preview = new NBTTagCompound();

  /**
   * -1 marks an unknown weight; only finite, non-negative values are saved, and anything else read
   * back becomes -1.
   */
  public double vehicleWeight = -1;

  public int vehicleWeightVersion;

  public boolean vehicleWeightIncomplete;

  public boolean converting;

  private boolean initialized;

  private VehicleScan migration;

  private long retry;

  public void setConverting(boolean value) {
    // Returning on an unchanged value avoids a block update for every redundant call.
    if (converting == value) {
      return;
    }
    converting = value;
    publishDesign();
  }

  public void designSettings(String name, boolean secure, int accessCard) {
    // Valid cards are 0 through 6, the same range that loading clamps to.
    if (accessCard < 0 || accessCard > 6) {
      throw new IllegalArgumentException("Invalid Access Card");
    }
    vehicleName = ChipJournal.bounded(name, 40);
    security = secure;
    card = accessCard;
    func_70296_d();
    publishDesign();
  }

  public void publishDesign() {
    // Runs on the server, or inside a VehicleWorld even when that world is client-side, and only
    // while the position is loaded and this exact tile still occupies it. Old and new state are
    // the same, so flag 2 only resends the tile's data to clients.
    if (field_145850_b != null
        && (!field_145850_b.field_72995_K || field_145850_b instanceof VehicleWorld)
        && field_145850_b.func_175667_e(field_174879_c)
        && field_145850_b.func_175625_s(field_174879_c) == this) {
      field_145850_b.func_184138_a(field_174879_c, field_145850_b.func_180495_p(field_174879_c),
          field_145850_b.func_180495_p(field_174879_c), 2);
    }
  }

  public boolean controlsInitialized() {
    return initialized;
  }

  public void initializeControls() {
    initialized = true;
    func_70296_d();
  }

  @Override
  public void setTaxiMode(boolean value) {
    // Each control setter marks the controls initialized before delegating, so any configuration
    // from a player stops the scan gate in the tick method.
    initializeControls();
    super.setTaxiMode(value);
  }

  @Override
  public void setVehicleChannels(ChannelList value, World real) {
    initializeControls();
    super.setVehicleChannels(value, real);
  }

  @Override
  public void setModeChannels(int mode, ChannelList value) {
    initializeControls();
    super.setModeChannels(mode, value);
  }

  @Override
  public void configure(int autopilot, int hoverLimit, World real) {
    initializeControls();
    super.configure(autopilot, hoverLimit, real);
  }

  @Override
  public void func_73660_a() {
    if (field_145850_b == null || field_145850_b.field_72995_K) {
      return;
    }
    if (!initialized) {
      // Example: a scan finishing at world time 1000 sets retry to 1200, so ticks before 1200
      // return here without scanning.
      if (field_145850_b.func_82737_E() < retry) {
        return;
      }
      if (migration == null) {
        migration = new VehicleScan(field_145850_b, field_174879_c);
      }
      // The scan advances 256 steps per tick and is kept across ticks until step reports
      // completion.
      if (!migration.step(256)) {
        return;
      }
      migration = null;
      retry = field_145850_b.func_82737_E() + 200;
      // Checked again after the scan; while it is still false, the base tick stays skipped until
      // the next retry.
      if (!initialized) {
        return;
      }
    }
    super.func_73660_a();
  }

  @Override
  public NBTTagCompound func_189515_b(NBTTagCompound tag) {
    super.func_189515_b(tag);
    if (!vehicleName.isEmpty()) {
      tag.func_74778_a("VehicleName", vehicleName);
    }
    if (security || card != 0) {
      tag.func_74757_a("VehicleSecurity", security);
      tag.func_74768_a("VehicleCard", card);
    }
    if (shape != null) {
      shape.write(tag);
    }
    if (preview.func_150297_b("VehiclePreview", 7)) {
      tag.func_74773_a("VehiclePreview", preview.func_74770_j("VehiclePreview"));
    }
    // Version and incomplete flag are written only alongside a valid weight.
    if (Double.isFinite(vehicleWeight) && vehicleWeight >= 0.0) {
      tag.func_74780_a("VehicleWeight", vehicleWeight);
      if (vehicleWeightVersion > 0) {
        tag.func_74768_a("VehicleWeightVersion", vehicleWeightVersion);
      }
      if (vehicleWeightIncomplete) {
        tag.func_74757_a("VehicleWeightIncomplete", true);
      }
    }
    // Always written, so a load can tell an initialized controller from one that needs a scan.
    tag.func_74757_a("VehicleControllerControls", initialized);
    return tag;
  }

  @Override
  public NBTTagCompound func_189517_E_() {
    NBTTagCompound tag = super.func_189517_E_();
    // The converting flag travels only in the client sync tag, never in the saved data.
    tag.func_74757_a("VehicleConverting", converting);
    return tag;
  }

  @Override
  public SPacketUpdateTileEntity func_189518_D_() {
    return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_());
  }

  @Override
  public void func_145839_a(NBTTagCompound tag) {
    super.func_145839_a(tag);
    initialized = tag.func_74767_n("VehicleControllerControls");
    vehicleName = ChipJournal.bounded(tag.func_74779_i("VehicleName"), 40);
    security = tag.func_74767_n("VehicleSecurity");
    // Out-of-range cards are clamped: 9 becomes 6, -3 becomes 0.
    card = Math.max(0, Math.min(6, tag.func_74762_e("VehicleCard")));
    shape = VehicleShape.read(tag);
    // The preview is rebuilt from the shape data plus the thumbnail rather than loaded as a whole.
    preview = new NBTTagCompound();
    if (shape != null) {
      shape.write(preview);
    }
    byte[] thumbnail = tag.func_74770_j("VehiclePreview");
    // Thumbnails that are empty or longer than 12,000 bytes are dropped.
    if (thumbnail.length <= 12_000 && thumbnail.length > 0) {
      preview.func_74773_a("VehiclePreview", thumbnail);
    }
    // Type 99 accepts any numeric tag; a missing, infinite, NaN or negative weight becomes -1.
    vehicleWeight = tag.func_150297_b("VehicleWeight", 99) && Double.isFinite(tag.func_74769_h("VehicleWeight"))
        && tag.func_74769_h("VehicleWeight") >= 0.0 ? tag.func_74769_h("VehicleWeight") : -1.0;
    vehicleWeightVersion = tag.func_74762_e("VehicleWeightVersion");
    vehicleWeightIncomplete = tag.func_74767_n("VehicleWeightIncomplete");
    // Only the client-side copy reads converting, because only the sync tag carries it.
    if (field_145850_b != null && field_145850_b.field_72995_K) {
      converting = tag.func_74767_n("VehicleConverting");
    }
  }
}
