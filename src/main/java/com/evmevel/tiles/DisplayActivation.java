/*
 * Holds one tile's display-activation routing: the chosen mode plus per-state texture, playback
 * and speed choices kept in a DisplayActivationData. Each call to configure, inheritUnset or read
 * replaces data with the value that call returns. Texture choices are checked through
 * ScreenHousingTextures. The routing is saved to and loaded from the tile's NBT as a single
 * DisplayActivation compound.
 */
package com.evmevel.tiles;

import com.evmevel.persistence.DisplayActivationData;

import net.minecraft.nbt.NBTTagCompound;

/** A tile's display-mode routes with their textures, playback and speeds. */
public final class DisplayActivation {
  /**
   * -1 means no mode is set; write then removes any saved routing instead of storing one.
   */
  public int mode = -1;
  private DisplayActivationData data = DisplayActivationData.LEGACY;

  public int texture(int state) { return data.texture(state); }
  public int playback(int state) { return data.playback(state); }
  public int speed(int state) { return data.speed(state); }

  public static boolean valid(
      int mode,
      int state,
      int texture,
      int playback,
      int speed) {
    return DisplayActivationData.valid(mode, state, texture, playback, speed,
        ScreenHousingTextures::validChoice);
  }

  public void configure(
      int mode,
      int state,
      int texture,
      int playback,
      int speed) {
    data = data.configure(mode, state, texture, playback, speed,
        ScreenHousingTextures::validChoice);
    // mode is assigned only after data.configure returns, so if that call throws, the old mode
    // stays paired with the old data.
    this.mode = mode;
  }

  public void inheritUnset(int texture, int playback, int speed) {
    // The current mode is passed along, so the result depends on which mode configure or read last
    // set.
    data = data.inheritUnset(mode, texture, playback, speed);
  }

  public void write(NBTTagCompound compound) {
    if (mode < 0) {
      // Removing the key keeps a routing saved earlier from coming back after the mode is cleared.
      compound.func_82580_o("DisplayActivation");
      return;
    }
    NBTTagCompound routing = new NBTTagCompound();
    routing.func_74768_a("Mode", mode);
    routing.func_74783_a("Textures", data.textures());
    routing.func_74783_a("Playback", data.playback());
    routing.func_74783_a("Speeds", data.speeds());
    compound.func_74782_a("DisplayActivation", routing);
  }

  public void read(NBTTagCompound compound) {
    NBTTagCompound routing = compound.func_74775_l("DisplayActivation");
    // The hasKey check with type 10 (compound) tells DisplayActivationData whether a routing was
    // stored; when it is absent, the lookups below read from an empty compound.
    data = DisplayActivationData.read(
        compound.func_150297_b("DisplayActivation", 10),
        routing.func_74762_e("Mode"),
        routing.func_74759_k("Textures"),
        routing.func_74759_k("Playback"),
        routing.func_74759_k("Speeds"),
        ScreenHousingTextures::validChoice,
        ScreenHousingTextures::clamp);
    // mode is copied back from the decoded data so it matches whatever read accepted or clamped.
    mode = data.mode;
  }
}
