/*
 * Stores a programmable plate's texture, mode, sensitivity and output level, and publishes that
 * output onto its redstone channels. publish derives the output from a physical power of 0 to 15
 * through the mode and announces it only when it changes. sample reads POWER from the block of a
 * placed tile. carriedPower and carriedMeasurement serve plates in a vehicle, where
 * nextCarriedSample keeps a press held until the release delay passes. configure validates new
 * settings, resamples the block and sends a block update, and NBT save and load keep all four
 * values.
 */
package com.evmevel.plate;

import com.evmevel.persistence.PressurePlateSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.util.Collection;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;

/** Persistent plate configuration and a bank-visible output level. */
public final class PlateTile extends TileEntityRedstoneChannel {
  /**
   * Long.MIN_VALUE means no hold is pending, so any world time counts as due.
   */
  private long nextCarriedSample = Long.MIN_VALUE;

  /**
   * This default texture is also used when a saved tag has no PlateTexture.
   */
  private int texture = ScreenHousingTextures.screenIndex("door_inner");
  private int mode = 1;
  private int sensitivity = 0;
  private int output;

  public int texture() { return texture; }

  public int mode() { return mode; }

  public int sensitivity() { return sensitivity; }

  /**
   * Out-of-range values are clamped, so -1 gives Wood and 7 gives Iron.
   */
  public static String sensitivityName(int value) {
    return new String[]{"Wood", "Gold", "Iron"}[Math.max(0, Math.min(2, value))];
  }

  /**
   * Wood sensitivity ignores entities that do not trigger pressure plates;
   * the weighted sensitivities count every entity.
   */
  public static int measure(int sensitivity, Collection<? extends Entity> entities) {
    // Once any entity is not exempt, the full list size is passed on, exempt entities included.
    // For example, one exempt and two normal entities measure as 3.
    if (sensitivity == 0) {
      for (Entity entity : entities)
        if (!entity.func_145773_az())
          return PressurePlateSettings.measure(sensitivity, entities.size(), true);
      return 0;
    }
    return PressurePlateSettings.measure(sensitivity, entities.size(), false);
  }

  public int physicalPower() {
    // Returns 0 when there is no world or the block at this position is not a PlateBlock.
    return field_145850_b != null
        && field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof PlateBlock
      ? field_145850_b.func_180495_p(field_174879_c).func_177229_b(PlateBlock.POWER).intValue() : 0;
  }

  public boolean pressed() { return physicalPower() > 0; }

  public int outputFor(int physical) { return PressurePlateSettings.output(mode, physical); }

  /** A native pressure plate reports current pressure, not an edge-latched delta. */
  @Override
  public boolean isChannelLatch() {
    return false;
  }

  @Override
  public int getOutputLevel() { return output; }

  @Override
  public int localSignalLevel(int channel) {
    // The channel argument is ignored, so every channel in the bank reads the same level.
    return output;
  }

  @Override
  public boolean hasLocalRedstoneSignal() {
    return output > 0;
  }

  @Override
  public boolean hasLocalRedstoneSignal(int channel) {
    return output > 0;
  }

  private void publish(int physical) {
    // The physical value is clamped to 0–15 before the mode is applied. The local on flag is
    // always updated, but dirtying and channel notification happen only when the level changes.
    int next = outputFor(Math.max(0, Math.min(15, physical)));
    int before = output;
    output = next;
    super.setLocalOn(next > 0);
    if (before != next) {
      func_70296_d();
      if (field_145850_b != null && !field_145850_b.field_72995_K) RedstoneChannels.inputChanged(this);
    }
  }

  public void sample() {
    // Does nothing unless this object is the tile registered at its own position, so detached
    // copies such as reloaded snapshots never publish.
    if (field_145850_b == null || field_145850_b.field_72995_K
        || field_145850_b.func_175625_s(field_174879_c) != this) return;
    publish(physicalPower());
  }

  /**
   * This skips the registration check in sample, so a vehicle can push power into its carried
   * copy.
   */
  public void carriedPower(int physical) { publish(physical); }

  public boolean carriedSampleDue(long worldTime) {
    return physicalPower() == 0 || worldTime >= nextCarriedSample;
  }

  /** Holds a pressed carried plate until its release delay passes, then takes the new measurement. */
  public int carriedMeasurement(int measured, long worldTime) {
    int current = physicalPower();
    // Example: with a 10-tick delay, a press measured at time 100 holds until 110. At 109 the
    // current power is returned, and at 110 the new measurement is taken.
    if (current > 0 && worldTime < nextCarriedSample) return current;
    if (measured > 0) nextCarriedSample = worldTime
      + PressurePlateSettings.releaseTicks(sensitivity);
    else nextCarriedSample = Long.MIN_VALUE;
    return measured;
  }

  public void configure(int newTexture, int newMode, ChannelList channels) {
    configure(newTexture, newMode, sensitivity, channels);
  }

  public void configure(int newTexture, int newMode, int newSensitivity, ChannelList channels) {
    // All arguments are checked before any field changes, so invalid input leaves the tile
    // untouched.
    if (!ScreenHousingTextures.validChoice(newTexture)
        || newMode < 0 || newMode > 2
        || newSensitivity < 0 || newSensitivity > 2 || channels == null)
      throw new IllegalArgumentException("Invalid pressure plate settings");
    texture = newTexture;
    mode = newMode;
    sensitivity = newSensitivity;
    // A change of settings drops any pending carried hold, so the next carried sample is due at
    // once.
    nextCarriedSample = Long.MIN_VALUE;
    setRedstoneChannels(channels);
    // The block is resampled first so that its POWER reflects the new sensitivity before sample
    // publishes it.
    if (field_145850_b != null && !field_145850_b.field_72995_K
        && field_145850_b.func_180495_p(field_174879_c).func_177230_c() instanceof PlateBlock)
      ((PlateBlock) field_145850_b.func_180495_p(field_174879_c).func_177230_c())
        .resample(field_145850_b, field_174879_c);
    sample();
    func_70296_d();
    if (field_145850_b != null && !field_145850_b.field_72995_K) {
      IBlockState state = field_145850_b.func_180495_p(field_174879_c);
      field_145850_b.func_184138_a(field_174879_c, state, state, 3);
    }
  }

  @Override
  public void onLoad() {
    super.onLoad();
    // Once the tile is live, sample the plate and re-arm the release tick if it is pressed.
    DeferredTileLoad.schedule(this, () -> {
      sample();
      if (pressed()) field_145850_b.func_175684_a(field_174879_c,
        field_145850_b.func_180495_p(field_174879_c).func_177230_c(),
        ((PlateBlock) field_145850_b.func_180495_p(field_174879_c).func_177230_c())
          .releaseTicks(field_145850_b, field_174879_c));
    });
  }

  @Override
  public NBTTagCompound func_189515_b(NBTTagCompound tag) {
    super.func_189515_b(tag);
    tag.func_74768_a("PlateTexture", texture);
    tag.func_74768_a("PlateMode", mode);
    tag.func_74768_a("PlateSensitivity", sensitivity);
    // The output is stored as well, so a tile loaded without a world, such as a vehicle snapshot,
    // still reports its level.
    tag.func_74768_a("PlateOutput", output);
    return tag;
  }

  @Override
  public void func_145839_a(NBTTagCompound tag) {
    super.func_145839_a(tag);
    // Tag type 3 is the NBT int type; a missing or wrongly typed texture falls back to the
    // default.
    texture = tag.func_150297_b("PlateTexture", 3)
      ? ScreenHousingTextures.clamp(tag.func_74762_e("PlateTexture"))
      : ScreenHousingTextures.screenIndex("door_inner");
    mode = PressurePlateSettings.savedMode(tag.func_150297_b("PlateMode", 3),
      tag.func_74762_e("PlateMode"));
    sensitivity = PressurePlateSettings.savedSensitivity(tag.func_74762_e("PlateSensitivity"));
    // Without a saved PlateOutput, the level falls back to the inherited local-on flag as 15 or 0.
    output = tag.func_150297_b("PlateOutput", 3)
      ? Math.max(0, Math.min(15, tag.func_74762_e("PlateOutput"))) : isLocalOn() ? 15 : 0;
  }
}
