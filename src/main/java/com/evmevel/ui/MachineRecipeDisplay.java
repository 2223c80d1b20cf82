/*
 * Supplies the size, slot positions, titles and fixed explanation lines for the infuser and
 * synthesis tower recipe displays.
 */
package com.evmevel.ui;

public final class MachineRecipeDisplay {
  /**
   * Recipe category keys in namespace:path form.
   */
  public static final String INFUSER = "evmevel:infusing", TOWER = "evmevel:synthesis";
  public static final int WIDTH = 174, HEIGHT = 104, INPUT_X = 14, CATALYST_X = 48,
      OUTPUT_X = 140, SLOT_Y = 20;

  private MachineRecipeDisplay() {}

  public static String title(boolean synthesis) { return synthesis ? "Synthesis Tower" : "Matter Infuser"; }
  public enum Kind { INFUSING, CHARGING, SYNTHESIS }

  public static String[] lines(Kind kind) {
    if (kind == Kind.SYNTHESIS) return new String[] {"16000 RF / Core", "40 seconds minimum",
        "Select the design in Production.", "Supply RF or Battery Modules."};
    // Charging and infusing differ only in their first line. Every kind gets four lines, in a new
    // array on each call.
    return new String[] {kind == Kind.CHARGING ? "50 RF/tick; 10,000 RF capacity"
        : "1 iron -> 1 Matter Ingot", "Sunlight; 200 working ticks",
        "Dust: 33 ticks; block: 300 ticks", "Unused catalyst time is retained."};
  }
}
