/*
 * Decides which power getters must read physical Screen state rather than declared values. A
 * Context validates its light inputs when built. getterReads maps each of the thirteen getter
 * indices to 0 (no read), 1 or 2, and needsPhysical checks that over a bit mask. Light queries are
 * judged separately, and only SCREEN, CONSOLE and DIAGONAL can need a physical light read.
 */
package com.evmevel.screen;

/** Derives power getters from declarative semantic reads and physical Screen facts. */
public final class ScreenPowerQueries {
  /** Getter bit flags; bit i selects getter i. */
  public static final int SIGNAL = 1 << 0;
  public static final int STATE = 1 << 1;
  public static final int EFFECTIVE_MODE = 1 << 2;
  public static final int SURFACE_0 = 1 << 3;
  public static final int SURFACE_1 = 1 << 4;
  public static final int MODE_0 = 1 << 5;
  public static final int MODE_1 = 1 << 6;
  public static final int SPEED_0 = 1 << 7;
  public static final int SPEED_1 = 1 << 8;
  public static final int OVERRIDES = 1 << 9;
  public static final int SPLIT = 1 << 10;
  public static final int PRIMARY_ARTWORK = 1 << 11;
  public static final int ANIMATION_SPEED = 1 << 12;
  /**
   * Bits 0..12 set (8191), one per getter.
   */
  public static final int ALL = (1 << 13) - 1;

  private ScreenPowerQueries() {}

  public static final class Context {
    public final ScreenFamily family;
    public final int mode;
    public final int playback;
    public final boolean gated;
    public final boolean primaryRows;
    public final boolean secondaryRows;
    public final int channelLevel;
    public final boolean channelSignal;
    public final boolean split;
    public final boolean small;
    public final boolean overrides;
    public final int primarySurface;
    public final int secondarySurface;

    public Context(ScreenFamily family, int mode, int playback, boolean gated, boolean primaryRows,
        boolean secondaryRows, int channelLevel, boolean channelSignal, boolean split,
        boolean small, boolean overrides, int primarySurface, int secondarySurface) {
      // Called only for validation; the result is dropped, so a bad mode, playback or channel
      // level throws before any field is set, while the other arguments are not checked.
      lightQueriesPhysical(family, mode, playback, gated, primaryRows, secondaryRows,
          channelLevel, channelSignal);
      this.family = family;
      this.mode = mode;
      this.playback = playback;
      this.gated = gated;
      this.primaryRows = primaryRows;
      this.secondaryRows = secondaryRows;
      this.channelLevel = channelLevel;
      this.channelSignal = channelSignal;
      this.split = split;
      this.small = small;
      this.overrides = overrides;
      this.primarySurface = primarySurface;
      this.secondarySurface = secondarySurface;
    }
  }

  /** Whether the light query has to read physical Screen state. */
  public static boolean lightQueriesPhysical(ScreenFamily family, int mode, int playback,
      boolean gated, boolean primaryRows, boolean secondaryRows, int channelLevel,
      boolean channelSignal) {
    if (family == null || mode < -1 || mode > 2 || playback < 0 || playback > 2
        || channelLevel < 0 || channelLevel > 15) throw new IllegalArgumentException("Screen light query");
    if (family != ScreenFamily.SCREEN && family != ScreenFamily.CONSOLE && family != ScreenFamily.DIAGONAL)
      return false;
    // Positive mode needs a read unless the channel is at full level 15; negative mode needs one
    // only with no channel signal, no rows in either slot, and either gated or playback 0.
    if (mode > 0) return channelLevel < 15;
    if (mode < 0) return !channelSignal && !primaryRows && !secondaryRows && (gated || playback == 0);
    return false;
  }

  /** Whether a physical light query can be answered from the group cache. */
  public static boolean lightUsesGroupCache(ScreenFamily family, int mode, int playback,
      boolean gated, boolean primaryRows, boolean secondaryRows, int channelLevel,
      boolean channelSignal) {
    return lightQueriesPhysical(family, mode, playback, gated, primaryRows, secondaryRows,
        channelLevel, channelSignal) && (mode > 0 || gated);
  }

  private static boolean mode(Context c) {
    // Unlike lightQueriesPhysical, this ignores family and rows.
    return c.mode > 0 ? c.channelLevel < 15
        : c.mode < 0 && !c.channelSignal && (c.gated || c.playback == 0);
  }

  private static boolean surface(Context c, int slot) {
    boolean rows = slot == 0 ? c.primaryRows : c.secondaryRows;
    int texture = slot == 0 ? c.primarySurface : c.secondarySurface;
    // Surface texture -4 needs a read only when that slot has rows, and only the family's
    // activation slot ever counts.
    return (texture != -4 || rows) && slot == c.family.activationSlot()
        && c.mode > 0 && c.channelLevel < 15;
  }

  /** 0 when the getter needs no physical read, otherwise the kind of read (1 or 2). */
  public static int getterReads(Context c, int getter) {
    if (c == null || getter < 0 || getter >= 13) throw new IllegalArgumentException("Screen getter");
    final boolean needed;
    switch (getter) {
      // Getter i is bit i of the mask, so 0 and 1 are SIGNAL and STATE; the default case is getter
      // 10, SPLIT.
      case 0: case 1: needed = c.channelLevel < 15; break;
      case 2: needed = mode(c); break;
      case 3: case 11: needed = surface(c, 0); break;
      case 4: needed = surface(c, 1); break;
      // In positive mode only the activation slot's mode getter reads; otherwise both mode getters
      // follow mode(c).
      case 5: needed = (c.mode <= 0 || c.family.activationSlot() == 0) && mode(c); break;
      case 6: needed = (c.mode <= 0 || c.family.activationSlot() == 1) && mode(c); break;
      case 7: needed = c.family.activationSlot() == 0 && c.mode > 0 && c.channelLevel < 15; break;
      case 8: needed = c.family.activationSlot() == 1 && c.mode > 0 && c.channelLevel < 15; break;
      case 9: case 12: needed = c.mode > 0 && c.channelLevel < 15; break;
      default: needed = c.split && c.mode > 0 && c.channelLevel < 15;
    }
    if (!needed) return 0;

    // Only SURFACE_1 uses slot 1; PRIMARY_ARTWORK shares slot 0 with SURFACE_0.
    int slot = getter == 4 ? 1 : 0;
    boolean surface = getter == 3 || getter == 4 || getter == 11;
    boolean rows = slot == 0 ? c.primaryRows : c.secondaryRows;
    int texture = slot == 0 ? c.primarySurface : c.secondarySurface;
    // Kind 2 needs a surface getter with no rows, a texture other than -3, no overrides and
    // unsupported geometry; e.g. getter 11 with no primary rows, primary surface 5, no overrides
    // and supports false gives 2.
    return surface && !rows && texture != -3 && !c.overrides
        && !ScreenJoinGeometry.supports(c.family, c.small) ? 2 : 1;
  }

  public static boolean needsPhysical(Context context, int getterMask) {
    // Rejects negative masks and bits above 12; an empty mask returns false without touching the
    // context, and the loop stops at the first getter that needs a read.
    if (getterMask < 0 || (getterMask & ~ALL) != 0)
      throw new IllegalArgumentException("Screen getter mask");
    for (int g = 0; g < 13; g++)
      if ((getterMask & (1 << g)) != 0 && getterReads(context, g) > 0) return true;
    return false;
  }
}
