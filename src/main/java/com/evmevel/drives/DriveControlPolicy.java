/*
 * Stateless rules turn a redstone signal into a 0–15 drive activation, and decide whether a drive
 * shows an exhaust plume and how many particles it uses.
 */
package com.evmevel.drives;

public final class DriveControlPolicy {
  public static int clampLevel(int signal) { return Math.max(0, Math.min(15, signal)); }

  public static int activation(boolean levelControlled, boolean inverted, int signal) {
    if (!levelControlled) return 15;
    int level = clampLevel(signal);
    // Inversion mirrors the clamped range, so signal 4 gives 11 and signal 20 gives 0.
    return inverted ? 15 - level : level;
  }

  public static boolean plume(boolean activated, boolean levelControlled, int particles,
      int threshold, int level) {
    // A drive that is not level-controlled ignores the threshold, so only activation and a nonzero
    // particle setting matter.
    return activated && particles > 0 && (!levelControlled || level >= threshold);
  }

  public static int plumeCount(int particles) {
    // Settings 2 and 3 yield 24 and 48; every other value, including 0 and 1, yields 8.
    return 8 * (particles == 2 ? 3 : particles == 3 ? 6 : 1);
  }

  private DriveControlPolicy() {}
}
