/*
 * Runs on the integrated server thread and checks how RedstoneChannels delivers a channel to
 * programmable triggers placed at distances 16 and 17 from a test source that reports range 16.
 * The source wraps whatever tile sits at its position. Each later step changes its level or its
 * tile, then reads the trigger's signal level and visible slot, or RedstoneChannels.level, back.
 * The finally block unregisters the sources and clears every touched position whether or not a
 * check throws.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.TileEntityProgrammableTrigger;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.tileentity.TileEntitySign;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Placed lifecycle probe for the live-source index. A physical trigger at the range edge, in another chunk,
 * checks analog signal levels, local-power dominance, suppression of identical updates, tile replacement,
 * source withdrawal, and that a trigger just beyond the range stays off.
 */
final class ChannelSourceIndexRuntimeChecks {
  private static int checks;

  /**
   * Counts before testing, so a pass prints 12 plus the length of the diagnostics array: 12 fixed
   * calls and one per counter.
   */
  private static void require(boolean value, String message) {
    checks++;
    if (!value) throw new IllegalStateException("channel source index: " + message);
  }

  /**
   * Transmit-only member: it listens on no channel, ignores incoming signal, and reports its level
   * for whatever channel is asked.
   */
  private static final class Source implements RedstoneChannelMember {
    final TileEntity tile;
    final int channel;
    int level;

    Source(TileEntity tile, int channel) {
      this.tile = tile;
      this.channel = channel;
    }

    @Override
    public TileEntity channelTile() {
      return tile;
    }

    @Override
    public int getRedstoneChannel() {
      return 0;
    }

    @Override
    public void setRedstoneChannel(int channel) {}

    @Override
    public ChannelList getRedstoneChannels() {
      return ChannelList.EMPTY;
    }

    @Override
    public ChannelList transmittedChannels() {
      return ChannelList.of(channel);
    }

    @Override
    public int transmissionRange() {
      return 16;
    }

    @Override
    public boolean hasLocalRedstoneSignal() {
      return level > 0;
    }

    @Override
    public int localSignalLevel(int channel) {
      return level;
    }

    @Override
    public void setChannelSignal(boolean powered) {}
  }

  static void run(final Minecraft mc) throws Exception {
    // get() waits on the future returned by func_152344_a, so run blocks until both probes finish,
    // and a failed require comes back as an ExecutionException.
    mc.func_71401_C().func_152344_a(() -> {
      WorldServer world = mc.func_71401_C().func_71218_a(mc.field_71439_g.field_71093_bK);
      RedstoneRangeRuntimeChecks.sourceIndexFocus(world);
      placed(world);
    }).get();
  }

  private static void placed(WorldServer world) {
    checks = 0;
    int channel = 65301;
    // x=2100 lies in chunk column 131 (2100 >> 4) and the trigger at 2116 in column 132, which the
    // check at 223 confirms.
    int bx = 2100, by = 160, bz = 2100;
    BlockPos source = new BlockPos(bx, by, bz);
    BlockPos inside = source.func_177965_g(16);
    BlockPos outside = source.func_177965_g(17);
    Source recorder = null;
    Source replacement = null;
    try {
      world.func_175726_f(source);
      world.func_175726_f(inside);
      world.func_180501_a(source.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
      world.func_180501_a(source, Blocks.field_150472_an.func_176223_P(), 3);
      world.func_180501_a(inside, ModBlocks.PROGRAMMABLE_TRIGGER_BLOCK.func_176223_P(), 3);
      world.func_180501_a(outside, ModBlocks.PROGRAMMABLE_TRIGGER_BLOCK.func_176223_P(), 3);
      TileEntityProgrammableTrigger trigger = (TileEntityProgrammableTrigger) world.func_175625_s(inside);
      TileEntityProgrammableTrigger far = (TileEntityProgrammableTrigger) world.func_175625_s(outside);
      trigger.configureLevels(true, -1, 0, 0);
      trigger.setRedstoneChannels(ChannelList.of(channel));
      far.setRedstoneChannels(ChannelList.of(channel));
      RedstoneChannels.register(trigger);
      RedstoneChannels.register(far);

      recorder = new Source(world.func_175625_s(source), channel);
      recorder.level = 8;
      RedstoneChannels.register(recorder);
      // Passes only if the source's tile is the one the world really holds at that position.
      require(recorder.isChannelMemberActive(), "actual installed source tile identity");
      require((source.func_177958_n() >> 4) != (inside.func_177958_n() >> 4), "range edge crosses chunk boundary");
      // Level 8 maps to visible slot 2; the later steps pin 15 to slot 3, 3 to slot 1 and 0 to
      // slot 0. The trigger at 17 must read 0.
      require(trigger.getSignalLevel() == 8 && trigger.getVisibleSlot() == 2 && far.getSignalLevel() == 0, "placed Trigger receives exact analog edge, outside stays off");

      long[] baseline = RedstoneChannels.diagnostics(world);
      RedstoneChannels.inputChanged(recorder);
      long[] repeated = RedstoneChannels.diagnostics(world);
      // Sending the unchanged level 8 again must leave every diagnostic counter as it was.
      for (int i = 0; i < baseline.length; i++) require(repeated[i] == baseline[i], "identical source update skips index/recipient work counter=" + i);
      recorder.level = 15;
      RedstoneChannels.inputChanged(recorder);
      require(trigger.getSignalLevel() == 15 && trigger.getVisibleSlot() == 3, "placed Trigger full signal");
      recorder.level = 0;
      RedstoneChannels.inputChanged(recorder);
      require(trigger.getSignalLevel() == 0 && trigger.getVisibleSlot() == 0, "placed Trigger source withdrawal");
      // Back at 8 first, so the next two checks show the local block lifting the trigger to 15 and
      // its removal falling back to the channel's 8, not to 0.
      recorder.level = 8;
      RedstoneChannels.inputChanged(recorder);
      world.func_180501_a(inside.func_177984_a(), Blocks.field_150451_bX.func_176223_P(), 3);
      require(trigger.getSignalLevel() == 15, "local physical power dominates analog channel");
      world.func_175698_g(inside.func_177984_a());
      require(trigger.getSignalLevel() == 8, "channel signal retained after local power removal");

      world.func_175713_t(source);
      // Installing a new sign tile at the same coordinate replaces the recorder's tile,
      // so the recorder must now be treated as stale by tile identity.
      world.func_175690_a(source, new TileEntitySign());
      require(!recorder.isChannelMemberActive() && RedstoneChannels.level(world, inside, channel) == 0, "stale replaced source filtered by actual tile identity before unregister");
      RedstoneChannels.unregister(recorder);
      require(trigger.getSignalLevel() == 0, "replacement withdrawal delivered to Trigger");
      replacement = new Source(world.func_175625_s(source), channel);
      replacement.level = 3;
      RedstoneChannels.register(replacement);
      // The new source on the replacement tile reaches the trigger at level 3, in the lowest
      // non-zero band.
      require(trigger.getSignalLevel() == 3 && trigger.getVisibleSlot() == 1, "replacement source activates low artwork state");
      world.func_175698_g(source);
      // Removing the block at source must stop the still-registered replacement from publishing
      // its level 3.
      require(!replacement.isChannelMemberActive() && RedstoneChannels.level(world, inside, channel) == 0, "removed physical source cannot publish stale strength");
      RedstoneChannels.unregister(replacement);
      require(trigger.getSignalLevel() == 0, "removed source withdrawal delivered");
      System.out.println("[evmevel][reprolab] channel-source-index-live PASS checks=" + checks
          + " placed-trigger analog-bands cross-chunk-edge local-max replacement removal exact-deliveries");
    } finally {
      // Runs after a pass as well, so both sources are unregistered a second time there.
      if (recorder != null) RedstoneChannels.unregister(recorder);
      if (replacement != null) RedstoneChannels.unregister(replacement);
      world.func_175698_g(inside.func_177984_a());
      world.func_175698_g(inside);
      world.func_175698_g(outside);
      world.func_175698_g(source);
      world.func_175698_g(source.func_177977_b());
    }
  }
}
