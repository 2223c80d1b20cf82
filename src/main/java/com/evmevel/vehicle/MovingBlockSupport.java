/*
 * Decides which blocks and tile entities may travel with a vehicle structure, and checks that a
 * tile's saved data survives being reloaded. supported is an ordered chain: coupler, missing-tile
 * and port guards come first, then compatibility hooks, then rules for each registry namespace,
 * with simpleState as the fallback for cells that have neither tile nor data. requireExactTileData
 * calls supported to decide whether a capability-serializer linkage error may be tolerated. It
 * then strips and migrates fields on both tags before comparing them, and names the differing keys
 * when it fails. validate and validateCopy only make sure a view belongs to its source before
 * handing off to VehicleRotation.
 */
package com.evmevel.vehicle;

import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.surface.TextureJoinMigration;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Rotation;

public final class MovingBlockSupport {
  private MovingBlockSupport() {
  }

  public static void validate(VehicleStructure source, VehicleWorld view) {
    // The view must hold this exact structure instance, compared by reference; a mismatch fails
    // before the coupler-scope and rotation checks run.
    if (view.structure != source)
      throw new IllegalArgumentException("Matching moving source view required");
    view.requireCouplerScope();
    VehicleRotation.validate(source, view);
  }

  /**
   * Same steps as validate; only the message and the call to VehicleRotation.validateCopy differ.
   */
  public static void validateCopy(VehicleStructure source, VehicleWorld view) {
    if (view.structure != source)
      throw new IllegalArgumentException("Matching copy source view required");
    view.requireCouplerScope();
    VehicleRotation.validateCopy(source, view);
  }

  /** Whether a cell and its tile may be carried along with a vehicle structure. */
  public static boolean supported(VehicleStructure.Cell c, TileEntity t) {
    // A coupler tile blocks the move while it is quarantined or when it refuses the cell's state
    // as a frame; otherwise it falls through to the checks below.
    if (t instanceof com.evmevel.coupler.TileCoupler
        && (((com.evmevel.coupler.TileCoupler) t).quarantined()
            || !((com.evmevel.coupler.TileCoupler) t).acceptFrame(c.state)))
      return false;
    // A cell that carries tile data but has no live tile is refused before any namespace rule can
    // accept it.
    if (c.hasTileData() && t == null)
      return false;
    if (c.state.func_177230_c() instanceof com.evmevel.ports.ResourcePortBlock) {
      com.evmevel.ports.ResourcePortBlock.Kind k = ((com.evmevel.ports.ResourcePortBlock) c.state.func_177230_c()).kind;
      // POWER needs PowerPortTile, FLUID needs FluidPortTile and every other kind needs
      // MatterPortTile; a null tile fails all three instanceof tests.
      return k == com.evmevel.ports.ResourcePortBlock.Kind.POWER ? t instanceof com.evmevel.ports.PowerPortTile
          : k == com.evmevel.ports.ResourcePortBlock.Kind.FLUID
              ? t instanceof com.evmevel.ports.FluidPortTile
              : t instanceof com.evmevel.ports.MatterPortTile;
    }
    String domain = c.state.func_177230_c().getRegistryName().func_110624_b();
    // These hooks accept outright and run before the namespace rules, so they win over the thermal
    // refusal below.
    if (TransferNetworkCompat.onboard(t) || TransferNetworkCompat.galacticraftStorage(t))
      return true;
    if (MachineBlockCompat.supported(t))
      return true;
    if (RFToolsCompat.rftools(t))
      return RFToolsCompat.supported(t);
    if (domain.equals("thermalexpansion") || domain.equals("thermaldynamics"))
      return false;
    // Reactor glass is only accepted when it stands alone.
    if (MekanismTankCompat.reactorGlass(t))
      return MekanismTankCompat.standaloneReactorGlass(t);
    if (domain.equals("mekanism") && MekanismTankCompat.component(t))
      return true;
    if (BuildingBlockCompat.supported(c, t))
      return true;
    // With no tile, n is empty and matches none of the class names compared below.
    String n = t == null ? "" : t.getClass().getName();
    if ((domain.equals("minecraft") || domain.equals("malisisdoors")) && (n
        .equals("net.malisis.doors.tileentity.DoorTileEntity")
        || n.equals("net.malisis.doors.tileentity.TrapDoorTileEntity")))
      return true;
    if ((domain.equals("minecraft") || domain.equals("malisisdoors")) && t == null && upperDoor(c.state)
        && c.state.func_177230_c().getClass().getName().equals("net.malisis.doors.block.Door"))
      return true;
    // Any other block in the minecraft namespace passes only if its class is in the
    // net.minecraft.block package, so other classes registered under that namespace are refused.
    if (domain.equals("minecraft"))
      return c.state.func_177230_c().getClass().getName().startsWith("net.minecraft.block.");
    if (domain.equals("evmevel")) {
      if (t instanceof com.evmevel.gear.GearTileEntity) {
        com.evmevel.gear.GearTileEntity load = (com.evmevel.gear.GearTileEntity) t;
        // A gear tile whose retained payload is currently absent is refused unless its taxi state
        // or its vacant stored sections are valid.
        if (load.hasRetainedPayload() && load.payload() == null && !load.validTaxiState()
            && !load.validVacantStoredSections())
          return false;
        // A payload that has an ownership journal keeps the gear from moving.
        if (load.payload() != null && load.payload().hasOwnershipJournal())
          return false;
      }
      if (t instanceof com.evmevel.surface.SurfaceController
          && ((com.evmevel.surface.SurfaceController) t).surfaceLocked())
        return false;
      if (t instanceof com.evmevel.copier.CopyControllerTile) {
        com.evmevel.copier.CopyControllerTile program = (com.evmevel.copier.CopyControllerTile) t;
        // A copier that has an input, an output or a running job is refused.
        if (program.input != null || program.output != null || program.busy())
          return false;
      }
      if (t instanceof com.evmevel.tiles.TileEntityTurntableController) {
        com.evmevel.tiles.TileEntityTurntableController table = (com.evmevel.tiles.TileEntityTurntableController) t;
        // A turntable controller moves only when it is idle: no capture id, no layout and no open
        // transaction.
        return table.captureId == null && table.layout == null
            && !com.evmevel.turntable.TurntableTransactions.busy(table);
      }
      if (t instanceof com.evmevel.tiles.TileEntityTurntableSurface)
        return ((com.evmevel.tiles.TileEntityTurntableSurface) t).owner == null;
      if (t instanceof com.evmevel.tiles.TileEntityRampController) {
        com.evmevel.tiles.TileEntityRampController ramp = (com.evmevel.tiles.TileEntityRampController) t;
        // The ramp must be stopped with no pending recovery, and must either be frozen for vehicle
        // travel or be detached with no vehicle cells; both flags are read through the cell, not
        // the live tile.
        return !ramp.isMoving() && !c.tileBoolean("RecoveryPending")
            && (c.tileBoolean("VehicleRampFrozen") || (!ramp.attached() && ramp.vehicleCells().isEmpty()));
      }
      // Any other tile, or no tile, in this namespace is accepted.
      return true;
    }
    if (domain.equals("industrialrenewal"))
      return IndustrialRenewalVehicle.supported(c, t);
    if (IndustrialDecorCompat.domain(domain))
      return IndustrialDecorCompat.supported(c, t);
    if (ScienceFictionBuildingCompat.domain(domain))
      return ScienceFictionBuildingCompat.supported(c, t);
    // For immersiveengineering, a refusal here falls through to the IE rules below; for any other
    // decor namespace the refusal is final.
    if (StructuralDecorCompat.domain(domain))
      if (StructuralDecorCompat.supported(c, t))
        return true;
      else if (!domain.equals("immersiveengineering"))
        return false;
    // An IE block whose state calls for a tile but arrives without one is refused.
    if (domain.equals("immersiveengineering") && t == null && c.state.func_177230_c().hasTileEntity(c.state))
      return false;
    // A cell with neither tile nor data passes if it is a known inert decoration or if its state
    // passes the rotation test.
    if (t == null && !c.hasTileData())
      return inertBuilding(c.state) || simpleState(c.state);
    if (domain.equals("immersiveengineering"))
      return n.equals("blusunrize.immersiveengineering.common.blocks.TileEntityIESlab")
          || n.equals("blusunrize.immersiveengineering.common.blocks.metal.TileEntityLantern")
          || n.equals("blusunrize.immersiveengineering.common.blocks.metal.TileEntityStructuralArm")
          || n.equals("blusunrize.immersiveengineering.common.blocks.metal.TileEntityLadder")
          || n.equals("blusunrize.immersiveengineering.common.blocks.metal.TileEntityCapacitorLV")
          || n.equals("blusunrize.immersiveengineering.common.blocks.metal.TileEntityCapacitorMV")
          || n.equals("blusunrize.immersiveengineering.common.blocks.metal.TileEntityCapacitorHV")
          || n.equals("blusunrize.immersiveengineering.common.blocks.wooden.TileEntityWindmill")
          || n.equals("blusunrize.immersiveengineering.common.blocks.wooden.TileEntityWatermill")
          || n.equals("blusunrize.immersiveengineering.common.blocks.wooden.TileEntityWoodenPost")
          || n.equals("blusunrize.immersiveengineering.common.blocks.wooden.TileEntityWallmount")
          || n.equals("blusunrize.immersiveengineering.common.blocks.metal.TileEntityToolbox");
    if (domain.equals("mekanism"))
      return n.equals("mekanism.common.tile.TileEntityEnergyCube")
          || n.equals("mekanism.common.tile.TileEntityGlowPanel")
          || n.equals("mekanism.common.tile.TileEntityFluidTank")
          || n.equals("mekanism.common.tile.TileEntityBin") || n.equals("mekanism.common.tile.TileEntityGasTank")
          || n.equals("mekanism.common.tile.TileEntityPersonalChest");
    // The last rule admits only the tile-less upper half of a malisisdoors door; everything else
    // that reaches this line is refused.
    return domain.equals("malisisdoors") && t == null && upperDoor(c.state);
  }

  /** Known tile-less decoration blocks from Immersive Engineering and Mekanism. */
  static boolean inertBuilding(IBlockState s) {
    Block block = s.func_177230_c();
    ResourceLocation id = block.getRegistryName();
    // A block with no registry name, or whose state has a tile, is never inert.
    if (id == null || block.hasTileEntity(s))
      return false;
    String n = block.getClass().getName();
    if (id.func_110624_b().equals("immersiveengineering")) {
      int m = block.func_176201_c(s);
      // m from 0 to 7 passes for the two metal decoration classes, and 0 to 1 for the wooden one;
      // for example, m = 8 on BlockMetalDecoration0 is refused.
      return (n.equals("blusunrize.immersiveengineering.common.blocks.metal.BlockMetalDecoration1")
          || n.equals("blusunrize.immersiveengineering.common.blocks.metal.BlockMetalDecoration0")) && m >= 0
          && m <= 7
          || n.equals("blusunrize.immersiveengineering.common.blocks.wooden.BlockWoodenDecoration") && m >= 0 && m <= 1;
    }
    // For Mekanism, plastic fences pass, and so do direct subclasses of BlockBasic whose id is
    // basicblock or basicblock2.
    return id.func_110624_b().equals("mekanism")
        && (n.equals("mekanism.common.block.BlockPlasticFence") || block.getClass().getSuperclass().getName()
            .equals("mekanism.common.block.BlockBasic")
            && (id.func_110623_a().equals("basicblock") || id.func_110623_a().equals("basicblock2")));
  }

  /**
   * Accepts a state only if its facing and axis properties rotate as expected,
   * its other properties are from a known position-independent set, and four
   * clockwise rotations return the same state.
   */
  private static boolean simpleState(IBlockState s) {
    boolean directional = false;
    // r is the state after one clockwise quarter turn; each directional property of r must equal
    // the original value turned once.
    IBlockState r = s.func_185907_a(Rotation.CLOCKWISE_90);
    for (IProperty<?> p : s.func_177227_a()) {
      Comparable<?> v = s.func_177229_b(p);
      String name = p.func_177701_a();
      if (v instanceof EnumFacing) {
        directional = true;
        if (r.func_177229_b(p) != Rotation.CLOCKWISE_90.func_185831_a((EnumFacing) v))
          return false;
      } else if (v instanceof EnumFacing.Axis) {
        directional = true;
        // A quarter turn swaps X and Z and leaves Y alone, so a value of X must read Z in r.
        EnumFacing.Axis axis = (EnumFacing.Axis) v, expected = axis == EnumFacing.Axis.X ? EnumFacing.Axis.Z
            : axis == EnumFacing.Axis.Z ? EnumFacing.Axis.X : axis;
        if (r.func_177229_b(p) != expected)
          return false;
      } else {
        // Other properties must have a known name and no value that names a direction or axis.
        if (!java.util.Arrays
            .asList("variant", "variation", "type", "color", "half", "shape", "seamless",
                "wet", "snowy", "decayable", "check_decay")
            .contains(name))
          return false;
        // Every allowed value is scanned, not only the current one, so a property is refused if
        // any of its values has a direction or axis word bounded by underscores or by the ends of
        // the string.
        for (Object allowed : p.func_177700_c())
          if (allowed.toString().toLowerCase(java.util.Locale.ROOT)
              .matches(".*(?:^|_)(?:north|south|east|west|x|z)(?:_|$).*"))
            return false;
      }
    }
    // Without a directional property, only full cubes and slabs are accepted.
    if (!directional && !s.func_185917_h() && !(s.func_177230_c() instanceof BlockSlab))
      return false;
    // Four quarter turns must give back the identical state object, compared by reference.
    IBlockState c = s;
    for (int i = 0; i < 4; i++)
      c = c.func_185907_a(Rotation.CLOCKWISE_90);
    return c == s;
  }

  private static boolean upperDoor(IBlockState s) {
    return s.func_177230_c() instanceof BlockDoor
        && s.func_177229_b(BlockDoor.field_176523_O) == BlockDoor.EnumDoorHalf.UPPER;
  }

  /** Requires the tile to write back the same NBT the cell carries. */
  public static void requireExactTileData(VehicleStructure.Cell c, TileEntity t) {
    NBTTagCompound saved = c.tileData();
    // A cell with no saved tile data has nothing to preserve and passes.
    if (saved == null)
      return;
    if (t == null)
      throw new IllegalArgumentException("Missing block data for " + c.state.func_177230_c().getRegistryName());
    /*
     * For a supported tile in a VehicleWorld whose saved data carries ForgeCaps,
     * a linkage failure inside Forge's capability serializer is only warned about,
     * and ForgeCaps is left out of the comparison.
     */
    boolean synthetic = t.func_145831_w() instanceof VehicleWorld && saved.func_150297_b("ForgeCaps", 10)
        && supported(c, t);
    NBTTagCompound loaded;
    try {
      loaded = TransferNetworkCompat.write(t);
    } catch (LinkageError error) {
      boolean serializer = false;
      // Scans the whole stack trace for a CapabilityDispatcher.serializeNBT frame; once one is
      // found, the flag stays true.
      for (StackTraceElement frame : error.getStackTrace())
        serializer = serializer
            || frame.getClassName().equals("net.minecraftforge.common.capabilities.CapabilityDispatcher")
                && frame.getMethodName().equals("serializeNBT");
      // The error is tolerated only if both conditions hold, and the tile then passes with no
      // comparison at all; any other linkage error is rethrown.
      if (synthetic && serializer) {
        VehicleCompatibility.warn(c.state.func_177230_c(), "synthetic capability check", error);
        return;
      }
      throw error;
    }
    StructuralDecorCompat.canonicalize(c.state, loaded);
    if (synthetic) {
      // ForgeCaps is removed from both tags so capability data does not decide the result.
      saved.func_82580_o("ForgeCaps");
      loaded.func_82580_o("ForgeCaps");
    }
    // Only saved goes through TransmitterSlots.migrated; loaded is compared as the tile wrote it.
    saved = TransmitterSlots.migrated(saved);
    // Gear departure markers are compared only when both sides carry them.
    if (t instanceof com.evmevel.gear.GearTileEntity
        && (!saved.func_74764_b("SurfaceDepartureActive")
            || !loaded.func_74764_b("SurfaceDepartureActive"))) {
      // For a gear tile, if either side lacks the marker, it is removed from both; for example,
      // saved without it and loaded with it still compare equal on the other keys.
      saved.func_82580_o("SurfaceDepartureActive");
      loaded.func_82580_o("SurfaceDepartureActive");
    }
    // Equality is decided by TextureJoinMigration.same rather than by plain tag equality.
    if (TextureJoinMigration.same(saved, loaded))
      return;
    throw new IllegalArgumentException("Cannot preserve all block data for " + c.state.func_177230_c().getRegistryName()
        + " (changed: " + changedKeys(saved, loaded) + detail(saved, loaded)
        + "); operation cancelled before changing the structure");
  }

  private static String detail(NBTTagCompound saved, NBTTagCompound loaded) {
    String key = "SurfaceDepartureActive";
    // Returns an empty string unless either tag still has the marker; otherwise it appends both
    // marker values and GearProgress from loaded.
    return !saved.func_74764_b(key) && !loaded.func_74764_b(key) ? ""
        : " saved=" + saved.func_74781_a(key) + " loaded=" + loaded.func_74781_a(key) + " progress="
            + loaded.func_74781_a("GearProgress");
  }

  private static String changedKeys(NBTTagCompound saved, NBTTagCompound loaded) {
    // Takes the union of both key sets; the TreeSet sorts it, so keys are listed alphabetically.
    java.util.Set<String> keys = new java.util.TreeSet<String>(saved.func_150296_c());
    keys.addAll(loaded.func_150296_c());
    java.util.List<String> changed = new java.util.ArrayList<String>();
    for (String key : keys) {
      NBTBase left = saved.func_74781_a(key), right = loaded.func_74781_a(key);
      // A key counts as changed if it is present on only one side or its two values are unequal.
      if (left == null ? right != null : !left.equals(right))
        changed.add(key);
    }
    // More than six changed keys are cut to the first six plus ", ..."; for example, nine changes
    // print six names and then the ellipsis.
    return changed.size() > 6 ? String.join(", ", changed.subList(0, 6)) + ", ..." : String.join(", ", changed);
  }
}
