/*
 * Turns the stored screen settings, the activation rules and the current plate power into one
 * immutable snapshot of what each of the two screen slots shows, how it plays and how bright it
 * is. compute validates its inputs, derives an activation state from the power, picks texture,
 * playback mode and speed for the slot the family activates, resolves each slot through the
 * private surface helper and packs the result. The slot accessors then read it back by index 0 or
 * 1.
 */
package com.evmevel.screen;

import com.evmevel.animation.ScreenBehavior;
import com.evmevel.persistence.DisplayActivationData;
import com.evmevel.persistence.ScreenData;

public final class ScreenAppearance {
   /**
    * Fallback with state 0, mode 0, speed 1, both surfaces -1 and light 0, built without running
    * compute.
    */
   public static final ScreenAppearance DARK = new ScreenAppearance(0, 0, 0, 0, 0, 1, false, false, -1, 0, 1, -1, 0, 1, 0);
   public final int activationMode;
   public final int state;
   public final int sharedArtwork;
   public final int primaryArtwork;
   public final int effectiveMode;
   public final int animationSpeed;
   public final boolean split;
   public final boolean overrides;
   public final int primarySurface;
   public final int primaryMode;
   public final int primarySpeed;
   public final int secondarySurface;
   public final int secondaryMode;
   public final int secondarySpeed;
   public final int light;

   private ScreenAppearance(int activationMode, int state, int sharedArtwork, int primaryArtwork, int effectiveMode, int animationSpeed, boolean split, boolean overrides, int primarySurface, int primaryMode, int primarySpeed, int secondarySurface, int secondaryMode, int secondarySpeed, int light) {
      this.activationMode = activationMode;
      this.state = state;
      this.sharedArtwork = sharedArtwork;
      this.primaryArtwork = primaryArtwork;
      this.effectiveMode = effectiveMode;
      this.animationSpeed = animationSpeed;
      this.split = split;
      this.overrides = overrides;
      this.primarySurface = primarySurface;
      this.primaryMode = primaryMode;
      this.primarySpeed = primarySpeed;
      this.secondarySurface = secondarySurface;
      this.secondaryMode = secondaryMode;
      this.secondarySpeed = secondarySpeed;
      this.light = light;
   }

   /**
    * The plate power must be 0 to 15, and each surface must be at least -5 or a VehicleInstrument
    * value. Anything else throws before any work is done.
    */
   public static ScreenAppearance compute(ScreenFamily family, ScreenData scalar, DisplayActivationData activation, boolean inverted, int primarySurfaceTexture, int secondarySurfaceTexture, boolean primaryDashboard, boolean secondaryDashboard, boolean synchronizedPlayback, int platePower, boolean connectedMainPlate, int nativePrimary, int nativeActivation) {
      if (family == null || scalar == null || activation == null || platePower < 0 || platePower > 15 || !validSurface(primarySurfaceTexture) || !validSurface(secondarySurfaceTexture)) {
         throw new IllegalArgumentException("Screen appearance state");
      } else {
         // A negative stored mode is replaced by 1 when redstone is enabled, or 0 otherwise. Only
         // the reported activationMode uses this value; the branches below still test the raw
         // activation.mode.
         int activationMode = activation.mode < 0 ? (scalar.redstoneEnabled ? 1 : 0) : activation.mode;
         // Inversion mirrors the power, so a plate power of 4 becomes 11, which lands in state 3
         // under level activation.
         int power = inverted ? 15 - platePower : platePower;
         // Level-based activation splits the signal into four states; otherwise it is simply off or fully on.
         int state = activationMode == 2 ? (power == 0 ? 0 : (power <= 5 ? 1 : (power <= 10 ? 2 : 3))) : (power > 0 ? 3 : 0);
         int activeSlot = family.activationSlot();
         int activeVisibleSurface = activeSlot == 1 ? secondarySurfaceTexture : primarySurfaceTexture;
         boolean activeDashboard = activeSlot == 1 ? secondaryDashboard : primaryDashboard;
         int basePlayback = ScreenBehavior.clampMode(scalar.displayMode);
         int speed = ScreenBehavior.clampSpeedIndex(scalar.animationSpeedIndex);
         int selectedTexture = activation.texture(state);
         // A texture chosen for this state wins, then the active slot's own surface, then the
         // native activation texture. For example, selectedTexture -1 and a surface of 7 give 7.
         int override = selectedTexture >= 0 ? selectedTexture : (activeVisibleSurface >= 0 ? activeVisibleSurface : nativeActivation);
         // True only when activation is on and this state picks its own texture; in that case
         // override equals selectedTexture.
         boolean overrides = activation.mode > 0 && selectedTexture >= 0;
         int playbackOverride = activation.playback(state);
         // With no per-state playback, state 0 stops playback, and a base mode of 0 is raised to 2
         // for any powered state.
         int activatedPlayback = playbackOverride >= 0 ? playbackOverride : (state == 0 ? 0 : (basePlayback == 0 ? 2 : basePlayback));
         // The ternary binds after the &&, so the connection is flipped only when redstone is
         // enabled and the signal is inverted.
         boolean activePowered = scalar.redstoneEnabled && inverted ? !connectedMainPlate : connectedMainPlate;
         // Mode 0 keeps the stored playback, a positive mode uses the activation result, and a
         // negative mode defers to ScreenBehavior with the powered flag.
         int activePlayback = activation.mode == 0 ? basePlayback : (activation.mode > 0 ? activatedPlayback : ScreenBehavior.effectiveMode(basePlayback, scalar.redstoneEnabled, activePowered));
         int activeSpeed = activation.mode > 0 && activation.speed(state) >= 0 ? activation.speed(state) : speed;
         int primarySurface = surface(0, activeSlot, primarySurfaceTexture, primaryDashboard, activation.mode, overrides, override);
         int secondarySurface = surface(1, activeSlot, secondarySurfaceTexture, secondaryDashboard, activation.mode, overrides, override);
         // The inactive slot keeps the base playback only while activation is on; with activation
         // off or negative, both slots follow activePlayback.
         int primaryPlayback = activeSlot == 0 || activation.mode <= 0 ? activePlayback : basePlayback;
         int secondaryPlayback = activeSlot == 1 || activation.mode <= 0 ? activePlayback : basePlayback;
         int primarySpeed = activeSlot == 0 ? activeSpeed : speed;
         int secondarySpeed = activeSlot == 1 ? activeSpeed : speed;
         // Keyboard, half-console and half-diagonal families never emit light. The others emit 11
         // whenever a slot shows -2, and otherwise emit 11 only while playback is not 0.
         int light = !family.keyboard && family != ScreenFamily.HALF_CONSOLE && family != ScreenFamily.HALF_DIAGONAL ? (primarySurface != -2 && secondarySurface != -2 ? (activePlayback == 0 ? 0 : 11) : 11) : 0;
         boolean split = synchronizedPlayback && !overrides;
         // A dashboard active slot shares -2. Otherwise the active slot's surface is shared, and
         // -1 falls back to nativeActivation.
         int sharedArtwork = (activeDashboard ? -2 : activeVisibleSurface) == -1 ? nativeActivation : (activeDashboard ? -2 : activeVisibleSurface);
         // The primary artwork, like the shared artwork, swaps -1 for its native texture, while
         // primarySurface itself keeps -1.
         return new ScreenAppearance(activationMode, state, sharedArtwork, primarySurface == -1 ? nativePrimary : primarySurface, activePlayback, activeSpeed, split, overrides, primarySurface, primaryPlayback, primarySpeed, secondarySurface, secondaryPlayback, secondarySpeed, light);
      }
   }

   private static boolean validSurface(int texture) {
      return texture >= -5 || VehicleInstrument.includes(texture);
   }

   /**
    * Resolves what one slot displays. A stored -4 or -5 on a non-dashboard slot passes through
    * untouched. Otherwise, an activation override on the active slot wins, then a dashboard yields
    * -2, then a positive activation mode replaces a non-VehicleInstrument surface on the active
    * slot.
    */
   private static int surface(int returningSlot, int activeSlot, int storedSurface, boolean dashboard, int activationMode, boolean overrides, int override) {
      if (storedSurface != -4 && storedSurface != -5 || dashboard) {
         if (returningSlot == activeSlot && overrides) {
            return override;
         } else if (dashboard) {
            return -2;
         } else {
            return returningSlot == activeSlot && !VehicleInstrument.includes(storedSurface) && activationMode > 0 ? override : storedSurface;
         }
      } else {
         return storedSurface;
      }
   }

   /**
    * Slot 0 is primary and 1 is secondary, and any other index throws. The same rule holds for
    * playback and speed.
    */
   public int surface(int slot) {
      if (slot >= 0 && slot <= 1) {
         return slot == 0 ? this.primarySurface : this.secondarySurface;
      } else {
         throw new IllegalArgumentException("Screen slot");
      }
   }

   public int playback(int slot) {
      if (slot >= 0 && slot <= 1) {
         return slot == 0 ? this.primaryMode : this.secondaryMode;
      } else {
         throw new IllegalArgumentException("Screen slot");
      }
   }

   public int speed(int slot) {
      if (slot >= 0 && slot <= 1) {
         return slot == 0 ? this.primarySpeed : this.secondarySpeed;
      } else {
         throw new IllegalArgumentException("Screen slot");
      }
   }
}
