/*
 * Lays out the landing-gear settings screen as two tab pages, General (page 0) and Redstone (page
 * 1), and formats its labels. controls always returns the same six buttons, and page only decides
 * each button's visible flag and which tab is disabled.
 */
package com.evmevel.ui;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Layout and labels for the landing-gear settings screen. */
public final class LandingGearDialog {
  public static final int WIDTH = 280, MAX_HEIGHT = 246, X = 14, FIELD_WIDTH = 252,
      CHANNEL_Y = 68, CHANNEL_HEIGHT = 18;
  public static final int GENERAL = 100, REDSTONE = 101;
  /**
   * ACTIVATION, LENGTH, DONE and SIZE are button IDs and must differ from the tab IDs 100 and 101.
   */
  public static final int ACTIVATION = 0, LENGTH = 2, DONE = 3, SIZE = 4, STEP_PIXELS = 8,
      MAX_STEPS = 8, CHANNEL_LABEL_Y = 54, ACTIVATION_HINT_Y = 132, MANUAL_HINT_Y = 146;
  public static final String CHANNEL_LABEL = "Receive channels",
      ACTIVATION_HINT = "On: extend with power; Off: without", MANUAL_HINT = "Manual: right-click to move";
  private static final String[] WHEELS = {"Small", "Medium", "Large", "Extra large",
      "Extra large (2\u00d72)"};

  private LandingGearDialog() {}

  /**
   * Leaves 8 pixels of screen margin, with the height capped at 246.
   */
  public static int height(int screenHeight) { return Math.min(MAX_HEIGHT, screenHeight - 8); }
  public static int wheelSizes() { return WHEELS.length; }
  public static String sizeLabel(int size, boolean nonWheeled) {
    // Non-wheeled gear has two labels: size 4 shows Large (2x2), and any other value shows Small.
    // Wheeled gear indexes WHEELS, so size must be 0..4.
    return "Size: " + (nonWheeled ? (size == 4 ? "Large (2x2)" : "Small (1 block)") : WHEELS[size]);
  }
  public static String lengthLabel(int pixels) {
    // Pixels are sixteenths of a block, so 24 pixels show as 1.5 blocks.
    return "Extended length: " + (pixels / 16.0) + " blocks";
  }

  /** One landing-gear dialog button. */
  public static final class Control extends DialogControl {
    public final boolean visible;
    private Control(int id, int x, int y, int width, String label, boolean tab,
        boolean enabled, boolean visible) {
      // Every landing-gear button has a fixed height of 20.
      super(id, x, y, width, 20, label, tab, enabled);
      this.visible = visible;
    }
  }

  public static List<Control> controls(int left, int top, int height, int page, int mode,
      int size, int length, boolean nonWheeled) {
    // The list is unmodifiable. ACTIVATION is visible only on page 1, and SIZE and LENGTH only on
    // page 0, while the two tabs and Done are always visible. Done stays 30 pixels above the
    // bottom of the dialog.
    return Collections.unmodifiableList(Arrays.asList(
        new Control(ACTIVATION, left + X, top + 96, FIELD_WIDTH,
            "Activation: " + RedstoneActivation.label(mode), false, true, page == 1),
        new Control(SIZE, left + X, top + 66, FIELD_WIDTH, sizeLabel(size, nonWheeled), false, true,
            page == 0),
        new Control(LENGTH, left + X, top + 98, FIELD_WIDTH, lengthLabel(length), false, true,
            page == 0),
        new Control(GENERAL, left + X, top + 32, 122, "General", true, page != 0, true),
        new Control(REDSTONE, left + 144, top + 32, 122, "Redstone", true, page != 1, true),
        new Control(DONE, left + X, top + height - 30, FIELD_WIDTH, "Done", false, true, true)));
  }
}
