/*
 * Columns flip only for SCREEN or CONSOLE facing 1. Rows flip for those families facing 0, or for
 * any keyboard family mounted on the ceiling.
 */
package com.evmevel.screen;

/** Row and column mirroring used when rendering Screens. */
public final class ScreenRenderLayout {
  private ScreenRenderLayout() {}

  public static boolean mirrorColumns(ScreenFamily family, int facing) {
    boolean horizontalHousing = family == ScreenFamily.SCREEN || family == ScreenFamily.CONSOLE;
    return horizontalHousing && facing == 1;
  }

  public static boolean mirrorRows(ScreenFamily family, int facing, boolean ceilingMounted) {
    boolean downHousing = (family == ScreenFamily.SCREEN || family == ScreenFamily.CONSOLE) && facing == 0;
    boolean inputCeiling = family.keyboard && ceilingMounted;
    return downHousing || inputCeiling;
  }
}
