/*
 * Decides whether two screens' visual settings are close enough to be drawn as one joined group,
 * with separate frame and artwork rules on top of a shared shape check.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ScreenData;
import com.evmevel.screen.ScreenAppearance;

public final class NativeScreenRenderMatching {
  private NativeScreenRenderMatching() {}

  public static boolean sameShape(NativeScreenEntity.Visual a, NativeScreenEntity.Visual b) {
    NativeScreenSettings x = a.settings(), y = b.settings();
    ScreenData sx = x.scalar(), sy = y.scalar();
    return x.ceilingMounted() == y.ceilingMounted()
        && x.ceilingPosition() == y.ceilingPosition()
        && sx.wallPosition == sy.wallPosition
        && sx.smallInput == sy.smallInput
        && x.shallowDiagonal() == y.shallowDiagonal();
  }

  public static boolean matches(NativeScreenEntity.Visual a, NativeScreenEntity.Visual b,
      boolean frame) {
    if (!sameShape(a, b)) return false;
    FrameSettings af = a.frames(), bf = b.frames();
    // Frame grouping compares only the three frame flags beyond shape.
    if (frame)
      return af.bare == bf.bare && af.front == bf.front && af.tile == bf.tile;
    // Split edges are compared only when both screens are split, since the split flags must
    // already agree.
    ScreenAppearance aa = a.appearance(), ba = b.appearance();
    return af.displayFit == bf.displayFit
        && aa.split == ba.split
        && (!aa.split || af.splitTop == bf.splitTop && af.splitBottom == bf.splitBottom)
        && aa.primaryArtwork == ba.primaryArtwork
        && aa.effectiveMode == ba.effectiveMode
        && aa.animationSpeed == ba.animationSpeed;
  }
}
