/*
 * Runs a staged in-game check, one step per call to tick, of a canopy and a programmable ramp that
 * share one redstone channel with a floor lever. Each step runs its work on the integrated server
 * thread and blocks on get(), so world state is only read or changed there. A Monitor on the event
 * bus checks every server world tick while armed, and tick turns any failure it stored into an
 * exception. The check passes when the canopy stays fully open for the whole ramp retraction,
 * survives a save and reload while waiting, and then settles closed.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.FMLCommonHandler;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

final class SharedCanopyRetractionChecks {
  /**
   * RAMP and LEVER are offsets of CANOPY, so moving CANOPY moves the whole rig; the box cleared in
   * setup and teardown is also relative to CANOPY.
   */
  private static final BlockPos CANOPY = new BlockPos(1410, 111, 270),
      RAMP = CANOPY.func_177982_a(2, -1, -2),
      LEVER = CANOPY.func_177985_f(5).func_177977_b();
  /**
   * Canopy, ramp and lever all use this channel, which is what links the canopy's close to the
   * ramp's retraction.
   */
  private static final int CHANNEL = 1883;
  /**
   * These statics are never reset, so once stage reaches 5 every later call to tick returns true
   * at once; ticks counts every call across all stages for the timeout.
   */
  private static int stage, ticks;
  /**
   * World time when a timed wait in stage 2 or 4 began.
   */
  private static long since;
  private static Monitor monitor;

  private static void require(boolean ok, String text) {
    if (!ok) {
      throw new IllegalStateException("shared canopy retraction: " + text);
    }
  }

  /**
   * The server world for dimension 0; every caller runs on the server thread.
   */
  private static WorldServer world(Minecraft mc) {
    return mc.func_71401_C().func_71218_a(0);
  }

  private static TileEntityCanopy canopy(WorldServer world) {
    return TileEntityCanopy.at(world, CANOPY);
  }

  private static TileEntityRampController ramp(WorldServer world) {
    // Null when no tile entity is at RAMP, which Monitor treats as a failure.
    return (TileEntityRampController) world.func_175625_s(RAMP);
  }

  /**
   * While armed, it counts the ticks the ramp is moving and records a failure whenever the ramp is
   * moving or open while the canopy is not exactly fully open; a later failure overwrites an
   * earlier one.
   */
  public static final class Monitor {
    final WorldServer world;
    boolean armed;
    int movingTicks;
    String failure;

    Monitor(WorldServer world) {
      this.world = world;
    }

    @SubscribeEvent
    public void tick(TickEvent.WorldTickEvent event) {
      // Skips other worlds and the START phase, so each server tick is checked once, after block
      // updates.
      if (!this.armed || event.world != this.world || event.phase != TickEvent.Phase.END) {
        return;
      }
      TileEntityCanopy canopy = SharedCanopyRetractionChecks.canopy(this.world);
      TileEntityRampController ramp = SharedCanopyRetractionChecks.ramp(this.world);
      if (canopy == null || ramp == null) {
        this.failure = "mechanism disappeared";
        return;
      }
      if (ramp.isMoving()) {
        this.movingTicks++;
      }
      // For example, progress 0.95 while the ramp still moves fails, because the canopy may close
      // only after the ramp has fully retracted.
      if ((ramp.isMoving() || ramp.isOpen()) && canopy.progress != 1.f) {
        this.failure = "canopy started closing before ramp endpoint: canopy="
            + canopy.progress
            + " rampMoving="
            + ramp.isMoving()
            + " rampOpen="
            + ramp.isOpen()
            + " status="
            + ramp.status;
      }
    }
  }

  /**
   * Builds the rig from scratch and must run on the server thread: a flying server-side player for
   * the local client, a canopy, a ramp with two supports south of it, and a lever that is already
   * on.
   */
  private static void setup(Minecraft mc) {
    WorldServer world = world(mc);
    EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
    actor.func_184210_p();
    actor.field_71075_bZ.field_75101_c = true;
    actor.field_71075_bZ.field_75100_b = true;
    actor.func_71016_p();
    // Clears the box from (-7,-4,-7) to (9,9,8) around CANOPY so leftover blocks cannot block the
    // mechanism.
    for (BlockPos at :
        BlockPos.func_177980_a(CANOPY.func_177982_a(-7, -4, -7), CANOPY.func_177982_a(9, 9, 8))) {
      world.func_175726_f(at);
      world.func_175698_g(at);
    }
    BlockCanopy block =
        (BlockCanopy) Block.func_149684_b("evmevel:large_front_canopy_glass");
    // The settings travel as item NBT, and the placement handler below applies them; the block
    // state must be set before that handler reads it.
    LargeCanopySettings settings = new LargeCanopySettings();
    settings.depth = 24;
    settings.scale = 50;
    settings.hinge = 2;
    settings.openable = true;
    settings.redstone = true;
    settings.channels = ChannelList.of(CHANNEL);
    ItemStack item = new ItemStack(block);
    NBTTagCompound data = new NBTTagCompound();
    settings.write(data);
    item.func_77982_d(data);
    world.func_180501_a(CANOPY, block.func_176223_P().func_177226_a(BlockCanopy.FACING, EnumFacing.NORTH), 3);
    block.func_180633_a(world, CANOPY, world.func_180495_p(CANOPY), null, item);
    world.func_180501_a(
        RAMP, ModBlocks.PROGRAMMABLE_RAMP.func_176223_P().func_177226_a(BlockVandorDirectional.FACING, EnumFacing.SOUTH), 3);
    for (int y = 0; y < 2; y++) {
      world.func_180501_a(RAMP.func_177968_d().func_177981_b(y), Blocks.field_150339_S.func_176223_P(), 3);
    }
    // The player is moved near the ramp before configuring it, since configuration takes the
    // player; the ramp's status text explains a refusal.
    actor.func_70634_a(RAMP.func_177958_n() + 0.5, RAMP.func_177956_o() + 2, RAMP.func_177952_p() - 2);
    require(ramp(world).configureHalfOffsets(actor, 0, 0, 8, true, false, false,
        EnumFacing.SOUTH, 0, false, 1, true, false, 0, 0, true),
        "configure exact shared tower: " + ramp(world).status);
    ramp(world).setRedstoneChannels(ChannelList.of(CHANNEL));
    BlockIndustrialLever lever =
        (BlockIndustrialLever) Block.func_149684_b("evmevel:industrial_power_lever");
    // The supporting block goes down first so the floor lever has something to stand on.
    world.func_180501_a(LEVER.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
    world.func_180501_a(LEVER, lever.func_176223_P().func_177226_a(BlockIndustrialLever.FLOOR, true), 3);
    ((TileEntityRedstoneChannel) world.func_175625_s(LEVER)).setRedstoneChannels(
        ChannelList.of(CHANNEL));
    ((TileEntityRedstoneChannel) world.func_175625_s(LEVER)).setLocalOn(true);
    actor.func_70634_a(CANOPY.func_177958_n() - 4, CANOPY.func_177956_o() + 5, CANOPY.func_177952_p() - 4);
    // Registered now but left unarmed until the canopy has fully opened in stage 1.
    monitor = new Monitor(world);
    FMLCommonHandler.instance().bus().register(monitor);
  }

  static boolean tick(Minecraft mc) throws Exception {
    if (stage == 5) {
      return true;
    }
    // Fails once 1,200 calls have passed without reaching stage 5, naming the stage that stalled.
    require(++ticks < 1_200, "timeout stage=" + stage);
    if (monitor != null) {
      require(monitor.failure == null, monitor.failure);
    }
    if (stage == 0) {
      // Stage 0 only builds the rig; readiness is first checked on the next call.
      mc.func_71401_C().func_152344_a(() -> setup(mc)).get();
      stage = 1;
      return false;
    }
    // A one-element array lets the server-thread lambda hand its result back.
    boolean[] ready = {false};
    mc.func_71401_C().func_152344_a(() -> {
      WorldServer world = world(mc);
      TileEntityCanopy canopy = canopy(world);
      TileEntityRampController ramp = ramp(world);
      if (stage == 1) {
        ready[0] = canopy != null && canopy.progress == 1.f && ramp.isOpen() && !ramp.isMoving();
      } else if (stage == 2) {
        ready[0] = world.func_82737_E() - since >= 30;
      } else if (stage == 3) {
        ready[0] = canopy.progress == 0.f && !canopy.waitingForReservations && !ramp.attached()
            && !ramp.isMoving();
      } else if (stage == 4) {
        ready[0] = world.func_82737_E() - since >= 30;
      }
    }).get();
    if (!ready[0]) {
      return false;
    }
    if (stage == 1) {
      mc.func_71401_C().func_152344_a(() -> {
        WorldServer world = world(mc);
        // Armed before the toggle so the very next tick after it is already checked.
        monitor.armed = true;
        canopy(world).toggle();
        since = world.func_82737_E();
      }).get();
      stage = 2;
    } else if (stage == 2) {
      mc.func_71401_C().func_152344_a(() -> {
        WorldServer world = world(mc);
        TileEntityCanopy canopy = canopy(world);
        // With the lever still on, a manual close only sets the target; the canopy must stay fully
        // open and wait for reservations.
        require(canopy.progress == 1.f && !canopy.targetOpen && canopy.waitingForReservations,
            "manual close while shared HIGH stays fully open waiting");
        // Saving the canopy to NBT and reading it back, then onLoad, mimics a reload while it
        // waits; turning the lever off afterwards releases the shared channel so the ramp
        // retracts.
        canopy.func_145839_a(canopy.func_189515_b(new NBTTagCompound()));
        canopy.onLoad();
        ((TileEntityRedstoneChannel) world.func_175625_s(LEVER)).setLocalOn(false);
      }).get();
      stage = 3;
    } else if (stage == 3) {
      mc.func_71401_C().func_152344_a(() -> {
        // movingTicks above zero proves the ramp really moved while armed, so a clean monitor is
        // not just the result of nothing happening.
        require(monitor.movingTicks > 0, "monitor observed real retraction ticks");
        require(monitor.failure == null, monitor.failure);
        since = world(mc).func_82737_E();
      }).get();
      stage = 4;
    } else if (stage == 4) {
      mc.func_71401_C().func_152344_a(() -> {
        WorldServer world = world(mc);
        // Thirty ticks after settling, the canopy must still be closed and the ramp detached.
        require(canopy(world).progress == 0.f && !canopy(world).targetOpen && !ramp(world).attached(),
            "closed endpoint stays settled after full source restore");
        require(monitor.failure == null, monitor.failure);
        monitor.armed = false;
        // Unregisters the monitor before clearing the area, so no check runs against blocks that
        // are being removed.
        FMLCommonHandler.instance().bus().unregister(monitor);
        for (BlockPos at :
            BlockPos.func_177980_a(
                CANOPY.func_177982_a(-7, -4, -7), CANOPY.func_177982_a(9, 9, 8))) {
          world.func_175698_g(at);
        }
      }).get();
      stage = 5;
      System.out.println(
          "[evmevel][reprolab] shared-canopy-retraction PASS real-channel normal-world-ticks"
              + " manual-HIGH-close waits-entire-retraction pending-reload"
              + " per-server-tick-interlock final-source-restoration");
      return true;
    }
    return false;
  }
}
