/*
 * Holds one block's side of the rule for joining neighbouring Screens. Two signatures join for
 * editing when shape, frame and shared artwork agree. They join for power when shape, frame, mode,
 * inversion and all twelve activation values agree. The eligibility checks decide separately
 * whether a signature may join at all, and both pass the size test to ScreenJoinGeometry.supports.
 */
package com.evmevel.screen;

import java.util.Arrays;

/** One side of a Screen's connection compatibility rule. */
public final class ScreenJoinSignature {
  public final int mode;
  public final boolean inverted;
  public final boolean ceiling;
  public final boolean small;
  public final int wallPosition;
  public final int ceilingPosition;
  public final boolean fit;
  public final boolean split;
  public final int top;
  public final int bottom;
  public final int sharedArtwork;
  /**
   * Four levels of three entries each (texture, playback, speed), read at offset level * 3.
   */
  private final int[] activation;

  public ScreenJoinSignature(int mode, boolean inverted, boolean ceiling, boolean small,
      int wallPosition, int ceilingPosition, boolean fit, boolean split, int top, int bottom,
      int sharedArtwork, int[] activation) {
    // Rejects a mode outside 0..2, positions outside -1..2, or an activation array that is not
    // exactly 12 long; a null array fails here with NullPointerException.
    if (mode < 0 || mode > 2 || wallPosition < -1 || wallPosition > 2 || ceilingPosition < -1
        || ceilingPosition > 2 || activation.length != 12) throw new IllegalArgumentException("Screen join signature");
    this.mode = mode;
    this.inverted = inverted;
    this.ceiling = ceiling;
    this.small = small;
    this.wallPosition = wallPosition;
    this.ceilingPosition = ceilingPosition;
    this.fit = fit;
    this.split = split;
    this.top = top;
    this.bottom = bottom;
    this.sharedArtwork = sharedArtwork;
    // Cloned so later writes to the caller's array cannot change what powerMatches compares.
    this.activation = activation.clone();
  }

  private boolean shape(ScreenJoinSignature value) {
    return ceiling == value.ceiling && small == value.small && wallPosition == value.wallPosition
        && ceilingPosition == value.ceilingPosition;
  }

  private boolean frame(ScreenJoinSignature value) {
    // Top and bottom count only when split, so two unsplit signatures with top 3 and top 5 still
    // match.
    return fit == value.fit && split == value.split
        && (!split || (top == value.top && bottom == value.bottom));
  }

  public boolean editMatches(ScreenJoinSignature value) {
    return value != null && shape(value) && frame(value) && sharedArtwork == value.sharedArtwork;
  }

  public boolean powerMatches(ScreenJoinSignature value) {
    return value != null && shape(value) && frame(value) && mode == value.mode
        && inverted == value.inverted && Arrays.equals(activation, value.activation);
  }

  public boolean editEligible(ScreenFamily family) {
    return ScreenJoinGeometry.supports(family, small)
        && (sharedArtwork >= 0 || sharedArtwork == -4 || sharedArtwork == -5);
  }

  public boolean powerEligible(ScreenFamily family) {
    // Mode 0 is never eligible for power joins, whatever the geometry.
    return mode != 0 && ScreenJoinGeometry.supports(family, small);
  }

  /**
   * Level 2 reads entries 6, 7 and 8; a level above 3 throws ArrayIndexOutOfBoundsException.
   */
  public int texture(int level) { return activation[level * 3]; }
  public int playback(int level) { return activation[level * 3 + 1]; }
  public int speed(int level) { return activation[level * 3 + 2]; }
}
