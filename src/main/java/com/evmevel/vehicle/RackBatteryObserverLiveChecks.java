/*
 * Runs a staged end-to-end check driven from the client tick: each call to tick does client-side
 * observations, then schedules one call of advance on the integrated server and waits on its
 * Future before scheduling another. advance is a state machine over stage and ticks, and next()
 * moves to the following stage. It builds a powered craft, captures and boards it, measures rack
 * and wired battery drain in Taxi, Hover, Flight and cruise, and checks that the charge survives
 * save/load, parking and recapture. Assembly and parking run as VehicleTransfer jobs whose
 * callbacks publish craft or failure, which later stages poll. Every failed expectation throws
 * IllegalStateException through require.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockBattery;
import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.items.ModItems;
import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.NavigationSources;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityBattery;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityModuleRack;

import java.util.concurrent.Future;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Staged live check: a craft carrying a Module Rack battery and two observers is flown through Taxi,
 * Hover, Flight and cruise, saved, parked and recaptured while the rack's charge is tracked.
 */
@SideOnly(Side.CLIENT)
public final class RackBatteryObserverLiveChecks {
  /**
   * Build anchor; the rack, dish, array and drive sit at fixed offsets from it, and PARK is where
   * stage 7 moves the craft before parking it.
   */
  private static final BlockPos ROOT = new BlockPos(149, 150, 149);
  private static final BlockPos RACK = ROOT.func_177982_a(2, 0, 0);
  private static final BlockPos DISH = ROOT.func_177982_a(1, 0, 3);
  private static final BlockPos ARRAY = ROOT.func_177982_a(6, 0, 3);
  private static final BlockPos DRIVE = ROOT.func_177982_a(5, 0, 6);
  private static final BlockPos PARK = ROOT.func_177982_a(20, -2, 0);
  /**
   * RF pushed into the carried wired Battery Block in stage 1, so it can feed the array for the
   * rest of the run.
   */
  private static final int WIRED_CHARGE = 60_000;
  /**
   * Transmitter channel set on the dish in build and queried by navigationNoPower.
   */
  private static final int NAV_CHANNEL = 642;
  /**
   * Set by clientChecks on the client thread and read by advance on the server thread, hence
   * volatile; they are OR-ed in, so once true they stay true.
   */
  private static volatile boolean clientDishPowered;
  private static volatile boolean clientDishScanning;
  /**
   * Result of the last scheduled advance; null means no server stage is outstanding and tick may
   * schedule one.
   */
  private static Future<Boolean> pending;
  private static int stage;
  /**
   * Counts advance calls within the current stage; next() resets it to zero, while total counts
   * calls over the whole run.
   */
  private static int ticks;
  private static int total;
  /**
   * Consecutive refused Flight requests; engageFlight resets it on success.
   */
  private static int attempts;
  /**
   * Written by the assembly callbacks and cleared in stage 8, so stages 1 and 9 wait for it to
   * become non-null; clientChecks also reads it from the client thread.
   */
  private static volatile EntityGroundVehicle craft;
  /**
   * Origin reported by the first scan; each *Local offset is a world position minus it and is used
   * to find tiles inside craft.view.
   */
  private static BlockPos origin;
  private static BlockPos rackLocal;
  private static BlockPos dishLocal;
  private static BlockPos arrayLocal;
  private static BlockPos batteryLocal;
  /**
   * Yaw just after boarding, restored before parking so the parked blocks line up with PARK plus
   * their captured local offsets in stage 8.
   */
  private static float assembledYaw;
  /**
   * Snapshot written by sample and compared by requireDraw. sampleRack also carries the expected
   * rack charge from stage 7 through stage 9.
   */
  private static long sampleTime;
  private static int sampleRack;
  private static int sampleWired;
  /**
   * Running total of rack RF drawn over every requireDraw call, printed in the pass line.
   */
  private static int flightDrawn;
  private static String lastRefusal = "";
  /**
   * Set by the transfer error callbacks and rethrown at the start of the next advance.
   */
  private static volatile Exception failure;

  private RackBatteryObserverLiveChecks() {}

  /** Runs client-side checks, then schedules the next server stage; true once the fixture passes. */
  public static boolean tick(Minecraft client) throws Exception {
    // Closes any open screen.
    if (client.field_71462_r != null) client.func_147108_a(null);
    client.field_71474_y.field_82881_y = false;
    // A finished Future holding true means stage 11 passed; false clears it so another stage is
    // scheduled; an exception thrown by advance makes get() throw out of tick.
    if (pending != null) {
      if (!pending.isDone()) return false;
      if (pending.get()) return true;
      pending = null;
    }
    clientChecks(client);
    // Only one advance is ever pending, so server stages never overlap. It uses the overworld and
    // the first player on the player list.
    pending =
        client
            .func_71401_C()
            .func_175586_a(
                () ->
                    advance(
                        client.func_71401_C().func_71218_a(0),
                        (EntityPlayerMP)
                            client.func_71401_C().func_184103_al().func_181057_v().get(0)));
    return false;
  }

  private static boolean advance(WorldServer world, EntityPlayerMP actor) throws Exception {
    // Hard cap of 1800 advance calls over the whole run, so a wait that never ends fails instead
    // of looping forever.
    require(++total < 1800, "fixture completes");
    ticks++;
    if (failure != null) throw failure;

    if (stage == 0) {
      build(world, actor);
      next();
    } else if (stage == 1) {
      // Waits for the assembly callback to publish the craft and for the transfer queue to drain.
      if (craft == null || VehicleTransfer.busy(world)) return false;
      require(craft.board(actor) && craft.func_184179_bs() == actor, "pilot boards the assembled craft");
      assembledYaw = craft.field_70177_z;
      require(
          rack(craft).batteryEnergy() == 10_000,
          "captured rack keeps its full Battery Module: " + rack(craft).batteryEnergy());
      require(!craft.flying() && !craft.hover, "assembled craft starts in Taxi");
      IEnergyStorage input =
          wired().getCapability(CapabilityEnergy.ENERGY, net.minecraft.util.EnumFacing.DOWN);
      require(input != null, "carried Battery Block exposes its input face");
      // receiveEnergy may accept less than asked per call, so up to 200 calls top the block up to
      // exactly WIRED_CHARGE.
      int charged = 0;
      for (int i = 0; i < 200 && charged < WIRED_CHARGE; i++)
        charged += input.receiveEnergy(WIRED_CHARGE - charged, false);
      require(charged == WIRED_CHARGE, "charged the carried wired Battery Block: " + charged);
      next();
    } else if (stage == 2) {
      // Sampling at tick 10 and checking at tick 50 leaves a window that requireDraw requires to
      // be at least 40 world ticks; at exactly 40 ticks both batteries must drop by 800 RF.
      if (ticks == 10) sample(world);
      if (ticks < 50) return false;
      requireDraw(world, "Taxi");
      require(!navigationNoPower(), "Taxi: a carried display on the dish channel reports power");
      // Enters Hover 12 blocks above the current height and moves the craft straight to that
      // target.
      craft.hover = true;
      craft.hoverTarget = craft.field_70163_u + 12.0D;
      craft.func_70107_b(craft.field_70165_t, craft.hoverTarget, craft.field_70161_v);
      next();
    } else if (stage == 3) {
      if (ticks == 10) sample(world);
      if (ticks < 50) return false;
      require(craft.vehicleMode() == 2, "craft reports Hover");
      requireDraw(world, "Hover");
      next();
    } else if (stage == 4) {
      // Stays in this stage, retrying each call, until the Flight request is accepted.
      if (!engageFlight(actor)) return false;
      next();
    } else if (stage == 5) {
      require(craft.flying(), "craft remains in powered Flight: " + state());
      if (ticks == 10) sample(world);
      // Window from tick 10 to tick 70; at 60 elapsed ticks each battery must drop by 1200 RF.
      if (ticks < 70) return false;
      requireDraw(world, "powered Flight");
      require(
          !navigationNoPower(),
          "Flight: a carried display on the dish channel no longer reports NO POWER");
      // These flags come from the client's copy of the carried dish, read by clientChecks during
      // stage 5 from tick 40 on.
      require(
          clientDishPowered && clientDishScanning,
          "Flight: the client's carried Survey Dish shows power and scanning (animation): "
              + "powered=" + clientDishPowered + " scanning=" + clientDishScanning);
      // Round-trips the craft through NBT into a fresh, unspawned entity to compare rack charge
      // and Flight state.
      NBTTagCompound saved = craft.func_189511_e(new NBTTagCompound());
      EntityGroundVehicle reloaded = new EntityGroundVehicle(world);
      reloaded.func_70020_e(saved);
      try {
        require(
            rack(reloaded).batteryEnergy() == rack(craft).batteryEnergy(),
            "save/load keeps the spent rack charge "
                + rack(reloaded).batteryEnergy()
                + " vs "
                + rack(craft).batteryEnergy());
        require(reloaded.flying(), "save/load keeps Flight");
      } finally {
        // The temporary copy is closed and marked dead even when a check above fails.
        reloaded.signals.close();
        reloaded.func_70106_y();
      }
      // Starts the descent; stage 6 waits for Flight to end.
      craft.leaveFlight(1);
      next();
    } else if (stage == 6) {
      if (craft.flying()) {
        // Allows up to 900 stage ticks for the descent before failing.
        require(ticks < 900, "descent back to Taxi completes: " + state());
        return false;
      }
      require(!craft.hover, "craft returns to Taxi: " + state());
      next();
    } else if (stage == 7) {
      if (ticks == 10) sample(world);
      if (ticks < 50) return false;
      int charge = rack(craft).batteryEnergy();
      // With at least 20 RF left the usual draw is checked; below that the rack counts as empty
      // and the dish and display must show no power.
      if (charge >= 20) requireDraw(world, "Taxi after Flight");
      else {
        require(!observer(dishLocal).observerPowered(), "empty rack leaves the Survey Dish unpowered");
        require(
            navigationNoPower(),
            "empty rack: a carried display on the dish channel reports NO POWER");
      }
      charge = rack(craft).batteryEnergy();
      require(charge < 10_000, "carried modes spent rack charge");
      // clientSeen only changes when the client view shows less than 10,000, and the check accepts
      // a client value that lags at or above the server's current charge; the initial -1 fails it.
      require(
          clientSeen >= charge && clientSeen < 10_000,
          "client vehicle view receives the spent rack charge: " + clientSeen);
      // Stops, restores the boarding yaw and moves the craft to PARK before parking.
      craft.stopForParking();
      craft.field_70177_z = assembledYaw;
      craft.func_70107_b(PARK.func_177958_n(), PARK.func_177956_o(), PARK.func_177952_p());
      // Charge the parked rack must keep in stage 8.
      sampleRack = charge;
      // Copy pinned for the lambda, since the craft field is cleared and reassigned in stage 8.
      EntityGroundVehicle parking = craft;
      VehicleTransfer.submit(
          world,
          () -> VehicleTransfer.park(world, parking, PARK, actor, false),
          error -> failure = error);
      next();
    } else if (stage == 8) {
      // Waits for the park job to finish and at least 20 stage ticks.
      if (VehicleTransfer.busy(world) || ticks < 20) return false;
      require(craft.field_70128_L, "parked craft entity is retired");
      TileEntity parked = world.func_175625_s(PARK.func_177971_a(rackLocal));
      require(
          parked instanceof TileEntityModuleRack,
          "native Module Rack restored at " + PARK.func_177971_a(rackLocal));
      require(
          ((TileEntityModuleRack) parked).batteryEnergy() == sampleRack,
          "parked rack keeps the in-flight charge "
              + ((TileEntityModuleRack) parked).batteryEnergy()
              + " vs "
              + sampleRack);
      TileEntityModuleRack ground = (TileEntityModuleRack) parked;
      // receiveBatteryEnergy returns what it accepted: with sampleRack at 8,000 it must accept
      // 2,000 and end at 10,000.
      require(
          ground.receiveBatteryEnergy(10_000, false) == 10_000 - sampleRack
              && ground.batteryEnergy() == 10_000,
          "parked rack recharges its Battery Module");
      // Charge the recaptured rack must report in stage 9.
      sampleRack = 10_000;
      // Cleared so stage 9 waits for the new assembly.
      craft = null;
      // ROOT minus origin is the seat's local offset; adding it to PARK starts the scan from the
      // parked seat.
      VehicleScan scan = new VehicleScan(world, PARK.func_177971_a(ROOT.func_177973_b(origin)));
      scan.holdSource();
      // Steps the scan 128 units at a time, up to 300 steps, until step reports completion.
      for (int i = 0; i < 300 && !scan.step(128); i++) {}
      require(scan.result != null, "recapture scan " + scan.error);
      require(scan.origin.equals(PARK), "recaptured origin matches parking " + scan.origin);
      VehicleTransfer.submit(
          world,
          () -> {
            craft = VehicleTransfer.assemble(world, scan.result, scan.origin, actor);
            scan.releaseSource();
          },
          error -> {
            scan.releaseSource();
            failure = error;
          });
      next();
    } else if (stage == 9) {
      if (craft == null || VehicleTransfer.busy(world)) return false;
      require(
          rack(craft).batteryEnergy() == sampleRack,
          "recaptured rack keeps the parked charge "
              + rack(craft).batteryEnergy()
              + " vs "
              + sampleRack);
      require(craft.board(actor), "pilot boards the recaptured craft");
      craft.hover = true;
      craft.hoverTarget = craft.field_70163_u + 12.0D;
      craft.func_70107_b(craft.field_70165_t, craft.hoverTarget, craft.field_70161_v);
      next();
    } else if (stage == 10) {
      if (!engageFlight(actor)) return false;
      // Places the craft 2 blocks above the cruise handoff altitude before asking cruise to move.
      craft.func_70107_b(craft.field_70165_t, craft.cruise.handoffAltitude() + 2, craft.field_70161_v);
      require(craft.cruise.move(0.0, 1.0, 0.0), "enter high cruise");
      VehicleNetwork.state(craft);
      next();
    } else if (stage == 11) {
      require(craft.flying() && craft.cruise.active(), "craft remains in high cruise: " + state());
      // Returning here keeps sample and check in separate calls; the window from tick 10 to tick
      // 60 gives 50 ticks, so 1000 RF each.
      if (ticks == 10) {
        sample(world);
        return false;
      }
      if (ticks < 60) return false;
      requireDraw(world, "high cruise");
      System.out.println(
          "[evmevel] rack-battery-observers PASS "
              + "Taxi, Hover, Flight and cruise draw 20 RF/t for the dish only, "
              + "carried display and client dish show power, wired array unchanged, save/park/recapture "
              + "keep charge; spent "
              + flightDrawn
              + " RF");
      // true reaches tick through the Future and ends the run.
      return true;
    }
    return false;
  }

  private static void build(WorldServer world, EntityPlayerMP actor) {
    // Puts the player in creative with flight allowed and places them beside the build.
    actor.func_71033_a(GameType.CREATIVE);
    actor.field_71075_bZ.field_75100_b = true;
    actor.func_71016_p();
    actor.field_71135_a.func_147364_a(
        ROOT.func_177958_n() - 3.5D, ROOT.func_177956_o() + 4.0D, ROOT.func_177952_p() - 3.5D, -45.0F, 20.0F);
    // Loads chunks on a 16-block grid from x -32 to 48 and z -32 to 32 around ROOT before the
    // large edits.
    for (int x = -32; x <= 48; x += 16)
      for (int z = -32; z <= 32; z += 16) world.func_175726_f(ROOT.func_177982_a(x, 0, z));
    // Clears a box from (-4,-3,-4) to (36,14,15), covering both the build and the PARK area.
    for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-4, -3, -4), ROOT.func_177982_a(36, 14, 15))) {
      world.func_175698_g(at);
    }
    // Stone floor at y -3 under the cleared area.
    for (BlockPos at : BlockPos.func_177980_a(ROOT.func_177982_a(-3, -3, -3), ROOT.func_177982_a(34, -3, 14))) {
      world.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
    }
    // Stone layer one block below the seat level across the 10 by 11 footprint.
    for (int x = 0; x <= 9; x++)
      for (int z = 0; z <= 10; z++)
        world.func_180501_a(ROOT.func_177982_a(x, -1, z), Blocks.field_150348_b.func_176223_P(), 2);
    // Uses the first registered BlockWheel; the run fails if none exists.
    Block wheel = null;
    for (Block block : Block.field_149771_c) {
      if (block instanceof BlockWheel) {
        wheel = block;
        break;
      }
    }
    require(wheel != null, "wheel available");
    // Wheels at three corners, one layer below the stone deck.
    for (BlockPos at : new BlockPos[] {
      ROOT.func_177982_a(0, -2, 0), ROOT.func_177982_a(9, -2, 0), ROOT.func_177982_a(9, -2, 10)
    }) {
      world.func_180501_a(at, wheel.func_176223_P(), 2);
    }
    world.func_180501_a(ROOT, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
    // Runs the seat's placement hook as if the player had placed it.
    ModBlocks.PILOT_SEAT.func_180633_a(
        world, ROOT, world.func_180495_p(ROOT), actor, new ItemStack(ModBlocks.PILOT_SEAT));
    world.func_180501_a(ROOT.func_177974_f(), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);

    // Rack with a Battery Module charged to 10,000 in slot 0.
    world.func_180501_a(RACK, Block.func_149684_b("evmevel:module_rack").func_176223_P(), 2);
    ItemStack battery = new ItemStack(ModItems.BATTERY_MODULE);
    ModuleBatteryData.receive(battery, 10_000, false);
    require(
        ((TileEntityModuleRack) world.func_175625_s(RACK)).insertModule(0, battery, true),
        "charged Battery Module installs in the rack");

    // Size-4 drive facing north, fueled to exactly its tank capacity.
    TileEntityConstructor drive =
        MaxwellRuntimeChecks.assemble(world, DRIVE, 4, net.minecraft.util.EnumFacing.NORTH, 0, 0);
    int tank = drive.maxwellCapacity();
    require(
        MaxwellRuntimeChecks.inlet(drive, drive.facing()).fill(
            new FluidStack(MaxwellRuntimeChecks.testFuel(), tank), true)
            == tank,
        "fuel the drive to its sized tank: " + tank);

    TileEntityConstructor dish = formed(world, DISH, "standalone_dish", 3, 3, 3);
    TileEntityConstructor array = formed(world, ARRAY, "standalone_antenna", 2, 4, 2);
    // The wired Battery Block goes directly below the array's observer power port.
    BlockPos wired = array.observerPowerPort().func_177977_b();
    // The block under the dish's power port must still be stone, so the dish has no wired supply
    // and only the rack can power it.
    require(
        world.func_180495_p(dish.observerPowerPort().func_177977_b()).func_177230_c() == Blocks.field_150348_b,
        "dish inlet has no wired supply");
    Block batteryBlock = Block.func_149684_b("evmevel:battery_block");
    world.func_180501_a(
        wired,
        batteryBlock.func_176223_P().func_177226_a(BlockBattery.FACING, net.minecraft.util.EnumFacing.NORTH),
        2);
    ((TileEntityBattery) world.func_175625_s(wired)).place(net.minecraft.util.EnumFacing.DOWN);
    DeferredTileLoad.flush(world);

    // Both observers must be on and scanning before capture, so later power checks measure the
    // carried state.
    require(
        dish.screenOn() && array.screenOn() && dish.observerScanEnabled() && array.observerScanEnabled(),
        "observers are on and scanning-enabled before capture");
    TransmitterSlots.configure(dish, ChannelList.of(NAV_CHANNEL), 256, false);

    // Scans from the seat; the local offsets of the rack, observers and battery must all be
    // present in the result.
    VehicleScan scan = new VehicleScan(world, ROOT);
    scan.holdSource();
    for (int i = 0; i < 300 && !scan.step(128); i++) {}
    require(scan.result != null, "source scan " + scan.error);
    origin = scan.origin;
    rackLocal = RACK.func_177973_b(origin);
    dishLocal = DISH.func_177973_b(origin);
    arrayLocal = ARRAY.func_177973_b(origin);
    batteryLocal = wired.func_177973_b(origin);
    require(
        scan.result.at(batteryLocal) != null && scan.result.at(dishLocal) != null
            && scan.result.at(arrayLocal) != null && scan.result.at(rackLocal) != null,
        "scan captures rack, observers and wired Battery Block");
    // Assembly runs as a transfer job; success publishes craft, an error is stored in failure.
    VehicleTransfer.submit(
        world,
        () -> {
          craft = VehicleTransfer.assemble(world, scan.result, origin, actor);
          scan.releaseSource();
        },
        error -> {
          scan.releaseSource();
          failure = error;
        });
  }

  /**
   * Forms a width by height by depth multiblock with its core at the origin corner: frame cells
   * get programmable blocks, the rest air, then assemble must succeed. A 3x3x3 dish sets 26 cells
   * besides the core.
   */
  private static TileEntityConstructor formed(
      WorldServer world, BlockPos at, String id, int width, int height, int depth) {
    BlockConstructorCore core =
        (BlockConstructorCore) Block.func_149684_b("evmevel:" + id + "_core");
    world.func_180501_a(at, core.func_176223_P(), 2);
    CoreLayout layout =
        new CoreLayout(width, height, depth, net.minecraft.util.EnumFacing.NORTH.func_176745_a(), 0, 0);
    for (int y = 0; y < height; y++)
      for (int x = 0; x < width; x++)
        for (int z = 0; z < depth; z++) {
          // Skips the core's own cell so it is not overwritten.
          if (x == 0 && y == 0 && z == 0) continue;
          world.func_180501_a(
              at.func_177982_a(x, y, z),
              layout.frame(x, y, z)
                  ? ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P()
                  : net.minecraft.init.Blocks.field_150350_a.func_176223_P(),
              2);
        }
    TileEntityConstructor tile = (TileEntityConstructor) world.func_175625_s(at);
    require(tile.assemble(), "formed " + id + " " + tile.assemblyProblem());
    return tile;
  }

  /**
   * Returns true once requestFlight accepts. Refusals arrive as IllegalArgumentException; 200
   * consecutive refusals fail the run, and success resets the count.
   */
  private static boolean engageFlight(EntityPlayerMP actor) {
    try {
      craft.requestFlight(actor);
    } catch (IllegalArgumentException refused) {
      lastRefusal = refused.getMessage();
      require(
          ++attempts < 200,
          "Flight engages: " + lastRefusal + " " + state());
      return false;
    }
    attempts = 0;
    require(craft.flying(), "Flight request enters powered Flight from Hover: " + state());
    return true;
  }

  /**
   * Records world time, rack charge and wired charge as the baseline for requireDraw.
   */
  private static void sample(WorldServer world) {
    sampleTime = world.func_82737_E();
    sampleRack = rack(craft).batteryEnergy();
    sampleWired = wired().stored();
  }

  /**
   * Requires at least 40 elapsed world ticks, both observers powered and scanning, and each
   * battery to have paid exactly 20 RF per elapsed tick: the rack for the dish alone, the wired
   * block for the array.
   */
  private static void requireDraw(WorldServer world, String mode) {
    long elapsed = world.func_82737_E() - sampleTime;
    int drawn = sampleRack - rack(craft).batteryEnergy();
    int wiredDrawn = sampleWired - wired().stored();
    require(elapsed >= 40L, mode + " observed long enough: " + elapsed);
    require(
        observer(dishLocal).observerPowered() && observer(dishLocal).observerScanning(),
        mode + " powers the Survey Dish from the rack battery: rack=" + rack(craft).batteryEnergy());
    require(
        observer(arrayLocal).observerPowered() && observer(arrayLocal).observerScanning(),
        mode + " keeps the wired Sentinel Array powered");
    require(
        drawn == 20L * elapsed,
        mode + " rack battery pays only the dish's demand: drew " + drawn + " RF over " + elapsed + " ticks");
    require(
        wiredDrawn == 20L * elapsed,
        mode + " wired Battery Block keeps feeding the array: drew "
            + wiredDrawn
            + " RF over "
            + elapsed
            + " ticks");
    flightDrawn += drawn;
  }

  /**
   * -1 until the client view shows a drained rack; stage 7 requires a real reading.
   */
  private static volatile int clientSeen = -1;

  /**
   * Runs on the client thread before each scheduling, only in stages 5 to 7 once the craft exists;
   * it finds the client copy of the craft by entity id and reads its carried view.
   */
  private static void clientChecks(Minecraft client) {
    EntityGroundVehicle craft = RackBatteryObserverLiveChecks.craft;
    // Reads the shared craft field once into a local.
    if (stage < 5 || stage > 7 || craft == null || rackLocal == null) return;
    Entity carried =
        client.field_71441_e == null ? null : client.field_71441_e.func_73045_a(craft.func_145782_y());
    if (stage == 5
        && ticks >= 40
        && carried instanceof EntityGroundVehicle
        && ((EntityGroundVehicle) carried).view != null) {
      TileEntity dish =
          ((EntityGroundVehicle) carried).view.func_175625_s(dishLocal);
      if (dish instanceof TileEntityConstructor) {
        clientDishPowered |= ((TileEntityConstructor) dish).observerPowered();
        clientDishScanning |= ((TileEntityConstructor) dish).observerScanning();
      }
    }
    Entity entity =
        client.field_71441_e == null ? null : client.field_71441_e.func_73045_a(craft.func_145782_y());
    if (!(entity instanceof EntityGroundVehicle) || ((EntityGroundVehicle) entity).view == null) return;
    TileEntity tile = ((EntityGroundVehicle) entity).view.func_175625_s(rackLocal);
    // Full readings are ignored, so clientSeen only records a drained value.
    if (tile instanceof TileEntityModuleRack && ((TileEntityModuleRack) tile).batteryEnergy() < 10_000) {
      clientSeen = ((TileEntityModuleRack) tile).batteryEnergy();
    }
  }

  /**
   * Asks NavigationSources whether displays on NAV_CHANNEL in the carried view report no power,
   * using the seat's local offset ROOT minus origin.
   */
  private static boolean navigationNoPower() {
    return com.evmevel.navigation.NavigationSources.noPower(
        craft.view, ROOT.func_177973_b(origin), ChannelList.of(NAV_CHANNEL));
  }

  private static TileEntityModuleRack rack(EntityGroundVehicle vehicle) {
    // Fails the run if the view is missing or the tile at rackLocal is not a Module Rack.
    TileEntity tile = vehicle.view == null ? null : vehicle.view.func_175625_s(rackLocal);
    require(tile instanceof TileEntityModuleRack, "carried Module Rack at " + rackLocal);
    return (TileEntityModuleRack) tile;
  }

  private static TileEntityConstructor observer(BlockPos local) {
    TileEntity tile = craft.view.func_175625_s(local);
    // The tile must be a constructor that currently reports being an observer.
    require(
        tile instanceof TileEntityConstructor && ((TileEntityConstructor) tile).observer(),
        "carried observer at " + local);
    return (TileEntityConstructor) tile;
  }

  private static TileEntityBattery wired() {
    TileEntity tile = craft.view.func_175625_s(batteryLocal);
    require(tile instanceof TileEntityBattery, "carried wired Battery Block at " + batteryLocal);
    return (TileEntityBattery) tile;
  }

  private static String state() {
    // Diagnostic snapshot appended to failure messages.
    return craft == null
        ? "no craft"
        : "mode=" + craft.vehicleMode() + " phase=" + craft.flightPhase() + " hover=" + craft.hover
            + " cruise=" + craft.cruise.active() + " y=" + String.format("%.2f", craft.field_70163_u)
            + " readout=" + craft.flightReadout().drives + "/" + craft.flightReadout().canFly()
            + " refusal=" + lastRefusal
            + " pilot=" + (craft.func_184179_bs() != null);
  }

  private static void next() {
    stage++;
    ticks = 0;
  }

  /**
   * Failure messages carry stage and tick, plus the current rack charge when the carried rack can
   * be read.
   */
  private static void require(boolean value, String reason) {
    if (!value)
      throw new IllegalStateException(
          "Rack battery observers stage "
              + stage
              + " tick "
              + ticks
              + ": "
              + reason
              + (craft != null
                      && craft.view != null
                      && rackLocal != null
                      && craft.view.func_175625_s(rackLocal) instanceof TileEntityModuleRack
                  ? " rack=" + ((TileEntityModuleRack) craft.view.func_175625_s(rackLocal)).batteryEnergy()
                  : ""));
  }
}
