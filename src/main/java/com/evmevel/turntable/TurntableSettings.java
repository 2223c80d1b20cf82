/*
 * Immutable, checked turntable configuration. The constructor throws IllegalArgumentException on
 * bad values, reusing TurntableGeometry's snap and speed checks, and active() decides whether a
 * signal mode is on for a given power state.
 */
package com.evmevel.turntable;

import com.evmevel.redstone.ChannelList;

public final class TurntableSettings {
  public static final int MIN_HEIGHT = 1, MAX_HEIGHT = 16;
  public static final int SCAN_DISABLED = 0, SIGNAL_ON = 1, SIGNAL_OFF = 2;

  public final int height, scanMode, rotationMode;
  public final double rpm, snapTolerance;
  public final boolean clockwise;
  public final ChannelList scanChannels, rotationChannels, directionChannels, restoreChannels;

  public TurntableSettings(int height, int scanMode, int rotationMode, double rpm,
                           double snapTolerance, boolean clockwise, ChannelList scanChannels,
                           ChannelList rotationChannels, ChannelList directionChannels,
                           ChannelList restoreChannels) {
    TurntableGeometry.checkSnapTolerance(snapTolerance);
    // Called only for its check; the returned degrees per tick are discarded.
    TurntableGeometry.degreesPerTick(rpm);
    // Height must be 1 to 16, scanMode 0 to 2 and rotationMode 1 to 2. All four channel lists must
    // be non-null.
    if (height < MIN_HEIGHT || height > MAX_HEIGHT || scanMode < SCAN_DISABLED || scanMode > SIGNAL_OFF
        || rotationMode < 1 || rotationMode > 2
        || scanChannels == null || rotationChannels == null || directionChannels == null
        || restoreChannels == null) {
      throw new IllegalArgumentException("Invalid turntable settings");
    }
    this.height = height;
    this.scanMode = scanMode;
    this.rotationMode = rotationMode;
    this.rpm = rpm;
    this.snapTolerance = snapTolerance;
    this.clockwise = clockwise;
    this.scanChannels = scanChannels;
    this.rotationChannels = rotationChannels;
    this.directionChannels = directionChannels;
    this.restoreChannels = restoreChannels;
  }

  /**
   * Parses as (mode == SIGNAL_ON) == powered. SIGNAL_ON is active when powered, SIGNAL_OFF when
   * unpowered, and SCAN_DISABLED never.
   */
  public static boolean active(int mode, boolean powered) {
    return mode != SCAN_DISABLED && mode == SIGNAL_ON == powered;
  }
}
