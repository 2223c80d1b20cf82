/*
 * Runs an in-world check that a large canopy and a programmable ramp on the same channel, 801,
 * cooperate around a cell the closed canopy reserves. run builds both near RAMP three times, once
 * per callback order, and drives them through signal, loadOrder and advance. The first broken
 * expectation makes require throw IllegalStateException. The Source tile feeds the shared channel.
 * World time and the actor's position are saved first and restored in the finally block, and clear
 * wipes the area before each round and at the end.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Collections;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraftforge.event.world.ChunkDataEvent;

final class SharedCanopyRampRuntimeChecks {
  /**
   * Ramp controller position; the tower it must keep is the block one south of it and the block
   * above that.
   */
  private static final BlockPos RAMP = new BlockPos(-150, 84, 164);
  private static final BlockPos CANOPY = new BlockPos(-152, 85, 166);
  /**
   * Equals RAMP offset by (0, 1, 2) and CANOPY offset by (2, 0, 0), so this helper cell sits
   * directly above RAMP.south(2), the cell later used as the obstruction.
   */
  private static final BlockPos SHARED = new BlockPos(-150, 85, 166);

  private static void require(boolean ok, String text) {
    // Every failure message carries this prefix, so a thrown check names this scenario.
    if (!ok) throw new IllegalStateException("shared canopy/Moat: " + text);
  }

  private static void clear(World world) {
    // A ramp controller left from an earlier round is recovered, passing false, before its area is
    // overwritten.
    if (world.func_175625_s(RAMP) instanceof TileEntityRampController) {
      ((TileEntityRampController) world.func_175625_s(RAMP)).recover(false);
    }
    // Covers RAMP-(9,4,8) to RAMP+(9,13,12), a 19 by 18 by 21 box holding the ramp, tower, canopy
    // origin and vehicle blocks, but not the source 12 blocks west.
    for (BlockPos at :
        BlockPos.func_177980_a(RAMP.func_177982_a(-9, -4, -8), RAMP.func_177982_a(9, 13, 12))) {
      // Fetches each position's chunk before the cell is set to air.
      world.func_175726_f(at);
      world.func_175698_g(at);
    }
  }

  /** Stand-alone channel transmitter on channel 801 whose level is driven directly by the test. */
  private static final class Source extends TileEntity implements RedstoneChannelMember {
    /**
     * Written directly when the bus should not hear of it, and through power when it should.
     */
    boolean high;
    @Override public ChannelList transmittedChannels() { return getRedstoneChannels(); }
    @Override public int transmissionRange() { return 256; }
    /**
     * Active only while it has a world and is not invalidated; run gives it the world before
     * registering it.
     */
    @Override public boolean isChannelMemberActive() { return func_145831_w() != null && !func_145837_r(); }
    @Override public TileEntity channelTile() { return this; }
    /**
     * Fixed on 801, and channel changes and incoming signals are ignored, so it never reacts to
     * the bus.
     */
    @Override public int getRedstoneChannel() { return 801; }
    @Override public void setRedstoneChannel(int channel) {}
    @Override public boolean hasLocalRedstoneSignal() { return high; }
    @Override public void setChannelSignal(boolean value) {}
    /**
     * Storing the level and then notifying the bus lets receivers on 801 see the change through
     * normal dispatch.
     */
    void power(boolean value) { high = value; RedstoneChannels.inputChanged(this); }
  }

  // Order 2 dispatches only through the channel bus; orders 0 and 1 call the receivers directly
  // in ramp-first or canopy-first order.
  private static void signal(
      TileEntityRampController ramp, TileEntityCanopy canopy, boolean high, int order,
      Source source) {
    if (order == 2) {
      source.power(high);
      return;
    }
    // Set before the direct calls so the later bus notification reports the level the receivers
    // were just given.
    source.high = high;
    if (order == 0) {
      ramp.setChannelSignal(high);
      canopy.setChannelSignal(high);
    } else {
      canopy.setChannelSignal(high);
      ramp.setChannelSignal(high);
    }
    RedstoneChannels.inputChanged(source);
  }

  static void run(World world, EntityPlayerMP actor) {
    // The reservation checks run first in the same world, so their failure stops this scenario
    // before any block is placed.
    CanopyReservationRuntimeChecks.run(world, actor);
    // Position and total world time are saved because the test teleports the actor and advance
    // moves the clock; finally restores both.
    Vec3d before = actor.func_174791_d();
    long time = world.func_82737_E();
    Source source = new Source();
    source.func_145834_a(world);
    source.func_174878_a(RAMP.func_177985_f(12));
    try {
      // Order 0 calls and ticks the ramp first; order 1 calls and ticks the canopy first; order 2
      // ticks the canopy first and sends signals only over the bus.
      for (int order = 0; order < 3; order++) {
        boolean rampFirst = order == 0;
        // Resetting the level before registering keeps a HIGH left from the previous round out of
        // this one.
        source.high = false;
        RedstoneChannels.register(source);
        clear(world);
        BlockCanopy block = (BlockCanopy)
            Block.func_149684_b("evmevel:large_front_canopy_glass");
        // The settings go into the stack's NBT, and the placement callback below receives that
        // stack, giving a redstone-openable canopy on channel 801.
        LargeCanopySettings settings = new LargeCanopySettings();
        settings.depth = 24;
        settings.scale = 50;
        settings.hinge = 2;
        settings.openable = true;
        settings.redstone = true;
        settings.channels = ChannelList.of(801);
        ItemStack stack = new ItemStack(block);
        NBTTagCompound item = new NBTTagCompound();
        settings.write(item);
        stack.func_77982_d(item);
        IBlockState state = block.func_176223_P().func_177226_a(
            BlockCanopy.FACING, EnumFacing.NORTH);
        world.func_180501_a(CANOPY, state, 3);
        // After placement the canopy must list SHARED among its cells while closed.
        block.func_180633_a(world, CANOPY, state, null, stack);
        TileEntityCanopy canopy = TileEntityCanopy.at(world, CANOPY);
        require(canopy != null && canopy.cells().contains(SHARED),
            "exact cabin's closed canopy owns conflicting cell " + SHARED);

        world.func_180501_a(RAMP, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P().func_177226_a(
            BlockVandorDirectional.FACING, EnumFacing.SOUTH), 3);
        // These two iron blocks form the tower; later checks demand both are still iron whenever
        // the ramp is retracted.
        world.func_180501_a(RAMP.func_177968_d(), Blocks.field_150339_S.func_176223_P(), 3);
        world.func_180501_a(RAMP.func_177968_d().func_177984_a(),
            Blocks.field_150339_S.func_176223_P(), 3);
        // The actor stands two blocks north of the ramp while configuring, then is moved
        // north-west for the rest of the round.
        actor.func_70107_b(RAMP.func_177958_n() + 0.5, RAMP.func_177956_o() + 2, RAMP.func_177952_p() - 2);
        TileEntityRampController ramp =
            (TileEntityRampController) world.func_175625_s(RAMP);
        require(ramp.configureHalfOffsets(actor, 0, 0, 8, true, false,
            false, EnumFacing.SOUTH, 0, false, 1, true, false, 0, 0, true),
            "configure exact two-high tower");
        ramp.setRedstoneChannels(ChannelList.of(801));
        actor.func_70107_b(RAMP.func_177958_n() - 8, RAMP.func_177956_o() + 8, RAMP.func_177952_p() - 6);
        // The canopy is awaited and updated once so it is prepared before the simulated reload in
        // loadOrder.
        CanopyPreparationRuntimeChecks.await(canopy);
        canopy.func_73660_a();
        loadOrder(world, actor, ramp, canopy, source, order);

        // HIGH immediately followed by LOW, then 32 ticks, must leave nothing deployed: ramp
        // detached, not waiting, canopy closed.
        signal(ramp, canopy, true, order, source);
        signal(ramp, canopy, false, order, source);
        for (int tick = 0; tick < 32; tick++) advance(world, canopy, ramp, rampFirst);
        require(!ramp.attached() && !ramp.isWaitingForCanopy() && canopy.progress == 0.0F,
            "rapid on/off cancels pending deployment without consuming sources");
        // With the canopy still closed the ramp must wait, leaving the iron south of it in place.
        signal(ramp, canopy, true, order, source);
        require(!ramp.attached() && ramp.isWaitingForCanopy()
                && world.func_180495_p(RAMP.func_177968_d()).func_177230_c()
                == Blocks.field_150339_S,
            "opening request waits without consuming original tower");
        System.out.println("[evmevel][reprolab] shared-canopy-load before order=" + order
            + " actor=" + WorldActionAuthorization.actorId(ramp)
            + " source=" + source.high + " status=" + ramp.status);
        // Reloading while the ramp waits checks the pending request survives; the loop runs up to
        // 160 ticks, stopping once the canopy is fully open and the ramp is open, still and
        // attached.
        ControllerRuntimeChecks.reload(ramp);
        for (int tick = 0; tick < 160 && (canopy.progress != 1.0F || !ramp.isOpen()
            || ramp.isMoving() || !ramp.attached()); tick++) {
          advance(world, canopy, ramp, rampFirst);
        }
        require(canopy.progress == 1.0F && ramp.isOpen() && !ramp.isMoving()
                && ramp.attached(),
            "both callback orders finish opening automatically: order=" + rampFirst
                + " canopy=" + canopy.progress + " ramp=" + ramp.status
                + " actor=" + WorldActionAuthorization.actorId(ramp)
                + " source=" + source.high);
        // Once fully open, the canopy must no longer occupy SHARED with its block.
        require(world.func_180495_p(SHARED).func_177230_c() != block,
            "fully opened canopy releases empty helper cell");
        // The SHARED box is shrunk by 1.0e-6 on each side so shell boxes that merely touch its
        // faces do not count; only real overlap fails.
        require(canopy.boxes().stream().noneMatch(box ->
                box.func_72326_a(new AxisAlignedBB(SHARED).func_186664_h(1.0e-6))),
            "released shared cell has no actual opened canopy shell");

        // The vehicle scan and rotation checks run once, in the ramp-first round.
        if (order == 0) scanAndParking(world, actor, canopy);
        // Right after LOW the canopy must still be fully open: the ramp has to retract before the
        // canopy may close.
        signal(ramp, canopy, false, order, source);
        require(canopy.progress == 1.0F,
            "canopy does not close immediately into extended ramp");
        // Up to 160 ticks, ending early once the canopy is closed and the ramp detached.
        for (int tick = 0; tick < 160 && (canopy.progress != 0.0F
            || ramp.attached()); tick++) {
          advance(world, canopy, ramp, rampFirst);
        }
        require(canopy.progress == 0.0F && !ramp.attached(),
            "same-channel off restores tower before closed canopy reservation");
        require(world.func_180495_p(RAMP.func_177968_d()).func_177230_c()
                == Blocks.field_150339_S
            && world.func_180495_p(RAMP.func_177968_d().func_177984_a()).func_177230_c()
                == Blocks.field_150339_S,
            "two exact iron sources survive opening, closing and pending reload");
        // After closing, SHARED must again be a canopy helper owned by this canopy.
        require(TileEntityCanopy.at(world, SHARED) != null
                && TileEntityCanopy.at(world, SHARED).owner() == canopy,
            "closing reacquires only legitimate canopy helpers");

        // The canopy is opened alone through a direct call, so the ramp gets no signal in these 32
        // ticks.
        canopy.setChannelSignal(true);
        for (int tick = 0; tick < 32; tick++) advance(world, canopy, ramp, rampFirst);
        BlockPos obstacle = RAMP.func_177970_e(2);
        require(world.func_175623_d(obstacle), "foreign obstruction fixture cell free");
        world.func_180501_a(obstacle, Blocks.field_150484_ah.func_176223_P(), 3);
        ramp.setChannelSignal(true);
        for (int tick = 0; tick < 48; tick++) advance(world, canopy, ramp, rampFirst);
        // A blocked ramp must stay detached and leave both the placed block and the tower's top
        // iron block in place.
        require(!ramp.attached() && world.func_180495_p(obstacle).func_177230_c() == Blocks.field_150484_ah
                && world.func_180495_p(RAMP.func_177968_d().func_177984_a()).func_177230_c()
                    == Blocks.field_150339_S,
            "genuine obstruction preserves foreign block and original tower");
        world.func_175698_g(obstacle);
        ramp.setChannelSignal(false);

        // The canopy is still open from the step before, so SHARED is released air.
        require(world.func_175623_d(SHARED), "opened helper space accepts ordinary placement");
        world.func_180501_a(SHARED, Blocks.field_150340_R.func_176223_P(), 3);
        canopy.setChannelSignal(false);
        // Writing the canopy to NBT and reading it back just after LOW checks a pending close
        // survives reload; with gold in SHARED it must stay open and keep the block.
        canopy.func_145839_a(canopy.func_189515_b(new NBTTagCompound()));
        for (int tick = 0; tick < 32; tick++) advance(world, canopy, ramp, rampFirst);
        require(canopy.progress == 1.0F
                && world.func_180495_p(SHARED).func_177230_c() == Blocks.field_150340_R,
            "blocked close and pending reload preserve foreign placement");
        // Removing the gold lets the blocked close retry, ending once the canopy reaches zero or
        // after 64 ticks.
        world.func_175698_g(SHARED);
        for (int tick = 0; tick < 64 && canopy.progress != 0.0F; tick++) {
          advance(world, canopy, ramp, rampFirst);
        }
        require(canopy.progress == 0.0F
                && world.func_180495_p(RAMP.func_177968_d()).func_177230_c()
                    == Blocks.field_150339_S,
            "cleared close obstacle retries without losing tower");
        // The finally block unregisters again for the path where a check throws.
        RedstoneChannels.unregister(source);
      }
      System.out.println("[evmevel][reprolab] shared-canopy-moat PASS"
          + " exact-saved-cabin shared-channel real-bus-dispatch"
          + " both-callback-orders rapid-cancellation release-empty-space"
          + " wait-open retract-before-close source-NBT pending-reload"
          + " foreign-obstacles safe-retry");
    } finally {
      // Runs on success and failure alike: the source leaves the bus, the area is wiped, and time
      // and position are put back.
      RedstoneChannels.unregister(source);
      clear(world);
      world.func_82738_a(time);
      actor.func_70107_b(before.field_72450_a, before.field_72448_b, before.field_72449_c);
    }
  }

  // Simulates a chunk save/reload of the ramp with deferred callbacks queued in the given order.
  private static void loadOrder(
      World world, EntityPlayerMP actor, TileEntityRampController ramp,
      TileEntityCanopy canopy, Source source, int order) {
    // Pending deferred loads are settled first so only the callbacks queued below run in the
    // flushes that follow.
    DeferredTileLoad.flush(world);
    NBTTagCompound saved = ramp.func_189515_b(new NBTTagCompound());
    NBTTagCompound proof = new NBTTagCompound();
    Chunk chunk = world.func_175726_f(RAMP);
    // The same proof tag and chunk go to the load event further down, pairing this save with that
    // load.
    WorldActionAuthorization.saving(new ChunkDataEvent.Save(chunk, proof));
    ramp.onChunkUnload();
    ramp.func_145839_a(saved);
    // The source leaves the bus and is set HIGH without notifying, so its level reaches the ramp
    // only when publish registers it again.
    RedstoneChannels.unregister(source);
    source.high = true;
    // Checks the ramp already resolves to the actor, registers the HIGH source, requires a pending
    // canopy wait, then drops the source LOW over the bus.
    Runnable publish = () -> {
      require(actor.func_110124_au().equals(WorldActionAuthorization.actorId(ramp)),
          "cross-tile channel source sees proven recipient before callback, order=" + order);
      RedstoneChannels.register(source);
      require(ramp.isWaitingForCanopy(),
          "load-time real HIGH dispatch retains pending canopy command, order="
              + order + " status=" + ramp.status);
      source.power(false);
    };
    // Order 0 queues publish on the canopy before the ramp's onLoad and its own callback; orders 1
    // and 2 queue it after them.
    if (order == 0) DeferredTileLoad.schedule(canopy, publish);
    ramp.onLoad();
    RedstoneChannels.register(ramp);
    DeferredTileLoad.schedule(ramp, () -> require(
        actor.func_110124_au().equals(WorldActionAuthorization.actorId(ramp)),
        "same-tile gameplay follows proof binding"));
    if (order != 0) DeferredTileLoad.schedule(canopy, publish);
    WorldActionAuthorization.loaded(new ChunkDataEvent.Load(chunk, proof));
    // In order 2 the canopy's queued callbacks run alone first, before the general flush.
    if (order == 2) {
      DeferredTileLoad.flushInstalled(world, Collections.singleton(CANOPY));
    }
    DeferredTileLoad.flush(world);
    // 32 ticks let the LOW from publish settle; the rampFirst argument is true only for order 0,
    // matching run.
    for (int tick = 0; tick < 32; tick++) advance(world, canopy, ramp, order == 0);
    require(!ramp.attached() && !ramp.isWaitingForCanopy() && canopy.progress == 0.0F,
        "load-time source OFF settles exact original tower");
  }

  private static void scanAndParking(
      World world, EntityPlayerMP actor, TileEntityCanopy canopy) {
    // Builds a small vehicle: a pilot seat three west of CANOPY on a 3 by 3 stone floor, a
    // controller, an engine and three landing gears, then scans from the seat.
    BlockPos seat = CANOPY.func_177985_f(3);
    for (int dx = 0; dx < 3; dx++) {
      for (int dz = 0; dz < 3; dz++) {
        world.func_180501_a(seat.func_177982_a(dx, -1, dz), Blocks.field_150348_b.func_176223_P(), 3);
      }
    }
    world.func_180501_a(CANOPY.func_177976_e(), Blocks.field_150348_b.func_176223_P(), 3);
    world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 3);
    ModBlocks.PILOT_SEAT.func_180633_a(world, seat, world.func_180495_p(seat), actor,
        new ItemStack(ModBlocks.PILOT_SEAT));
    world.func_180501_a(seat.func_177977_b().func_177978_c(),
        ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 3);
    world.func_180501_a(seat.func_177977_b().func_177970_e(3),
        Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), 3);
    Block gear = null;
    // Takes the first registered telescopic gear that is not the non-wheeled kind; require fails
    // if none exists.
    for (Block block : Block.field_149771_c) {
      if (block instanceof BlockTelescopicLandingGear
          && !(block instanceof BlockNonWheeledLandingGear)) {
        gear = block;
        break;
      }
    }
    require(gear != null, "vehicle support fixture available");
    for (int dx = 0; dx < 3; dx++) {
      BlockPos at = seat.func_177982_a(dx, -2, 0);
      world.func_180501_a(at, gear.func_176223_P(), 3);
      ((TileEntityLandingGear) world.func_175625_s(at)).configure(0, 0, 0, 0);
    }
    VehicleScan scan = new VehicleScan(world, seat);
    // Steps the scan with 256 per call, at most 300 calls, until step returns true; the failure
    // message carries scan.error.
    for (int n = 0; n < 300 && !scan.step(256); n++) {}
    require(scan.result != null,
        "opened released canopy scans with actual retained helpers: " + scan.error);
    // Cells are looked up relative to scan.origin: the canopy cell must be captured and the
    // released SHARED must not.
    require(scan.result.at(CANOPY.func_177973_b(scan.origin)) != null
            && scan.result.at(SHARED.func_177973_b(scan.origin)) == null,
        "vehicle captures open canopy without reoccupying released shared cell");
    EntityGroundVehicle craft = new EntityGroundVehicle(world);
    // The structure goes through write and read before install, so the craft holds a reloaded
    // copy.
    craft.install(VehicleStructure.read(scan.result.write()));
    craft.func_70107_b(scan.origin.func_177958_n(), scan.origin.func_177956_o(), scan.origin.func_177952_p());
    try {
      VehicleRotation.Plan parking = VehicleRotation.plan(craft);
      require(parking.structure.at(SHARED.func_177973_b(parking.origin)) == null,
          "parking snapshot preserves released canopy space");
      // The canopy tile read from the craft's view must still be fully open and report released
      // cells.
      TileEntityCanopy loaded = (TileEntityCanopy)
          craft.view.func_175625_s(CANOPY.func_177973_b(scan.origin));
      require(loaded.progress == 1.0F && loaded.hasReleasedCells(),
          "captured canopy save/reload retains open released ownership");
      VehicleStructure rotated = craft.structure;
      // Four quarter turns return to the start, so the written form must equal the original
      // exactly.
      for (int turn = 0; turn < 4; turn++) {
        rotated = VehicleRotation.rotate(rotated, new VehicleWorld(world, rotated), 1);
      }
      require(rotated.write().equals(craft.structure.write()),
          "four vehicle turns preserve released canopy ownership and source settings");
    } finally {
      // Killing the craft in finally keeps a failed check from leaving the entity behind.
      craft.func_70106_y();
    }
  }

  // Advances world time by one tick and updates ramp and canopy in the requested order.
  private static void advance(
      World world, TileEntityCanopy canopy, TileEntityRampController ramp,
      boolean rampFirst) {
    // Time moves forward one tick before either update, and the canopy is awaited before its
    // update in both orders.
    world.func_82738_a(world.func_82737_E() + 1L);
    if (rampFirst) {
      ramp.scheduledTick();
      CanopyPreparationRuntimeChecks.await(canopy);
      canopy.func_73660_a();
    } else {
      CanopyPreparationRuntimeChecks.await(canopy);
      canopy.func_73660_a();
      ramp.scheduledTick();
    }
  }
}
