/*
 * Maps redstone activation modes to button labels and to signed ARGB colors for drawing activation
 * buttons.
 */
package com.evmevel.ui;

public final class RedstoneActivation {
  public static final int MANUAL = 0, ON = 1, OFF = 2, SIGNAL = 3;

  private RedstoneActivation() {}

  public static int mode(boolean enabled, boolean inverted) {
    // When `enabled` is false the result is MANUAL whatever `inverted` is.
    return enabled ? (inverted ? OFF : ON) : MANUAL;
  }

  public static String label(int value) {
    return label(value, "Manual");
  }

  /**
   * Any value other than ON, OFF or SIGNAL falls back to `modeLabel`.
   */
  public static String label(int value, String modeLabel) {
    return value == ON
        ? "Redstone ON"
        : value == OFF ? "Redstone OFF" : value == SIGNAL ? "Signal level" : modeLabel;
  }

  public static int body(boolean enabled, boolean hovered) {
    // Hover changes the color only while enabled.
    return enabled ? hovered ? -13285032 : -14405058 : -14669262;
  }

  public static int border(boolean enabled, boolean hovered) {
    return enabled ? hovered ? -5974808 : -10453876 : -12693412;
  }

  public static int text(boolean enabled) {
    return enabled ? -2037524 : -8219745;
  }
}
