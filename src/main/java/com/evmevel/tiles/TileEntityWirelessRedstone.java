/*
 * Bridges a block's redstone with wireless channels. A transmitter samples the power on its port
 * side and feeds that level into its channel. A receiver takes channel levels and outputs them
 * through WirelessRedstoneData's analog or on/off mapping. Whether a tile transmits comes from its
 * block, not from saved state. Any change marks the tile dirty and syncs clients. Neighbours are
 * notified only when the signal actually changes, and that notification is deferred while a
 * SignalUpdateBatch is active.
 */
package com.evmevel.tiles;

import com.evmevel.blocks.BlockWirelessRedstone;
import com.evmevel.persistence.WirelessRedstoneData;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.SignalUpdateBatch;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

public final class TileEntityWirelessRedstone extends TileEntityRedstoneChannel {

  /**
   * Together with onLevel and offLevel, this shapes how a receiver turns the channel level into
   * output.
   */
  private boolean analog = true;

  private int onLevel = 15;

  private int offLevel;

  /**
   * Last sampled power on the port side, kept only for transmitters.
   */
  private int inputLevel;

  /**
   * Level last received from the channel, used only when this tile is a receiver.
   */
  private int receivedLevel;

  public boolean transmitter() {
    // Returns false when there is no world or the block here is not a BlockWirelessRedstone.
    return field_145850_b != null
        && field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof BlockWirelessRedstone
        && ((BlockWirelessRedstone) field_145850_b.func_180495_p(field_174879_c).func_177230_c()).transmitter;
  }

  public boolean analog() {
    return analog;
  }

  public int onLevel() {
    return onLevel;
  }

  public int offLevel() {
    return offLevel;
  }

  /**
   * Needs a non-null world and a state that has the FACING property.
   */
  public EnumFacing port() {
    return (EnumFacing) field_145850_b.func_180495_p(field_174879_c)
        .func_177229_b((IProperty) BlockWirelessRedstone.FACING);
  }

  @Override
  public NBTTagCompound configuration() {
    NBTTagCompound tag = super.configuration();
    tag.func_74757_a("WirelessAnalog", analog);
    tag.func_74768_a("WirelessOn", onLevel);
    tag.func_74768_a("WirelessOff", offLevel);
    return tag;
  }

  @Override
  public boolean isChannelLatch() {
    return false;
  }

  @Override
  public boolean hasLocalRedstoneSignal() {
    return transmitter() && inputLevel > 0;
  }

  @Override
  public boolean hasLocalRedstoneSignal(int channel) {
    // A transmitter has a single input, so the channel argument is ignored.
    return hasLocalRedstoneSignal();
  }

  @Override
  public int localSignalLevel(int channel) {
    return transmitter() ? WirelessRedstoneData.sourceLevel(analog, inputLevel) : 0;
  }

  @Override
  public int getOutputLevel() {
    // Transmitters never emit block power themselves; only receivers output.
    return transmitter() ? 0
        : WirelessRedstoneData.outputLevel(analog, receivedLevel, onLevel, offLevel);
  }

  @Override
  public void setLocalOn(boolean powered) {}

  @Override
  public void setChannelSignal(boolean powered) {
    setChannelLevel(powered ? 15 : 0);
  }

  @Override
  public void setChannelLevel(int level) {
    // Output before and after are compared, so a new channel level that maps to the same output
    // causes no notification.
    int before = getOutputLevel();
    receivedLevel = WirelessRedstoneData.level(level);
    if (before != getOutputLevel()) {
      changed(true);
    }
  }

  public void configure(boolean analogMode, int on, int off) {
    int before = getOutputLevel();
    analog = analogMode;
    onLevel = WirelessRedstoneData.level(on);
    offLevel = WirelessRedstoneData.level(off);
    // A transmitter re-samples and republishes its input, since a new analog setting can change
    // its source level.
    if (transmitter()) {
      sampleInput();
      RedstoneChannels.inputChanged(this);
    }
    // Always marks the tile dirty and syncs clients; neighbours are notified only when the output
    // changed.
    changed(before != getOutputLevel());
  }

  public void sampleInput() {
    if (field_145850_b == null || field_145850_b.field_72995_K || !transmitter()) {
      return;
    }
    EnumFacing side = port();
    BlockPos source = field_174879_c.func_177972_a(side);
    int level = 0;
    // An unloaded source position counts as 0 power.
    if (field_145850_b.func_175667_e(source)) {
      IBlockState sourceState = field_145850_b.func_180495_p(source);
      // A conductor block carries the strongest power fed into it from its neighbours.
      if (sourceState.func_177230_c().shouldCheckWeakPower(sourceState, field_145850_b, source, side)) {
        // Example: a conductor with neighbours giving strong power 15 and 7 yields 15.
        for (EnumFacing direction : EnumFacing.values()) {
          BlockPos neighbor = source.func_177972_a(direction);
          if (field_145850_b.func_175667_e(neighbor)) {
            level = Math.max(level,
                field_145850_b.func_180495_p(neighbor).func_185893_b(field_145850_b, neighbor, direction));
          }
        }
      } else {
        // A non-conducting block contributes its own weak power toward this tile.
        level = sourceState.func_185911_a(field_145850_b, source, side);
      }
    }
    level = WirelessRedstoneData.level(level);
    // An unchanged level returns early, so repeated samples do not trigger channel or neighbour
    // updates.
    if (level == inputLevel) {
      return;
    }
    inputLevel = level;
    changed(true);
    RedstoneChannels.inputChanged(this);
  }

  private void changed(boolean notifyWorld) {
    func_70296_d();
    if (field_145850_b == null || field_145850_b.field_72995_K) {
      return;
    }
    IBlockState state = field_145850_b.func_180495_p(field_174879_c);
    field_145850_b.func_184138_a(field_174879_c, state, state, 2);
    if (notifyWorld) {
      Runnable notify = () -> {
        // A deferred run may come after this tile was removed or replaced, so it then does
        // nothing.
        if (field_145850_b.func_175625_s(field_174879_c) != this) {
          return;
        }
        // Notifies around this block, then the blocks on the port side and the opposite side,
        // where signals enter and leave.
        field_145850_b.func_175685_c(field_174879_c, state.func_177230_c(), false);
        field_145850_b.func_175685_c(field_174879_c.func_177972_a(port()), state.func_177230_c(), false);
        field_145850_b.func_175685_c(field_174879_c.func_177972_a(port().func_176734_d()), state.func_177230_c(),
            false);
      };
      if (SignalUpdateBatch.isActive()) {
        SignalUpdateBatch.afterSignals(this, notify);
      } else {
        notify.run();
      }
    }
  }

  public void rotatePort(EnumFacing facing) {
    if (field_145850_b == null) {
      return;
    }
    // Flag 3 updates both neighbours and clients; the port is then re-sampled because the input
    // side moved.
    field_145850_b.func_180501_a(
        field_174879_c,
        field_145850_b.func_180495_p(field_174879_c)
            .func_177226_a((IProperty) BlockWirelessRedstone.FACING, facing),
        3);
    sampleInput();
    changed(true);
  }

  @Override
  public void onLoad() {
    super.onLoad();
    // Sampling is deferred, since the neighbouring blocks may not be ready while this tile loads.
    DeferredTileLoad.schedule(this, () -> {
      sampleInput();
      changed(true);
    });
  }

  @Override
  public NBTTagCompound func_189515_b(NBTTagCompound tag) {
    super.func_189515_b(tag);
    tag.func_74757_a("WirelessAnalog", analog);
    tag.func_74768_a("WirelessOn", onLevel);
    tag.func_74768_a("WirelessOff", offLevel);
    tag.func_74768_a("WirelessInput", inputLevel);
    tag.func_74768_a("WirelessReceived", receivedLevel);
    return tag;
  }

  @Override
  public void func_145839_a(NBTTagCompound tag) {
    super.func_145839_a(tag);
    // Both the key's presence and its value are passed, so an older save without the key can get a
    // default instead of false.
    analog = WirelessRedstoneData.savedAnalog(tag.func_74764_b("WirelessAnalog"),
        tag.func_74767_n("WirelessAnalog"));
    onLevel = WirelessRedstoneData.savedOn(tag.func_150297_b("WirelessOn", 3), tag.func_74762_e("WirelessOn"));
    offLevel = WirelessRedstoneData.level(tag.func_74762_e("WirelessOff"));
    // Saved levels go through the same normalisation as live ones.
    inputLevel = WirelessRedstoneData.level(tag.func_74762_e("WirelessInput"));
    receivedLevel = WirelessRedstoneData.level(tag.func_74762_e("WirelessReceived"));
  }
}
