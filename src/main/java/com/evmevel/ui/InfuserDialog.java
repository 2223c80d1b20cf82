/*
 * Supplies fixed pixel geometry, colours and text for the Matter Infuser screen. slotX and slotY
 * map a slot index to a position: slots 0 to 2 sit in one row at x 40, 112 and 264, slots 3 to 29
 * fill three nine-wide rows and slots 30 to 38 form the bottom row. fill and detail turn either
 * work progress, out of 200, or battery energy into a bar width and a label. status picks one
 * message from the machine's flags.
 */
package com.evmevel.ui;

/** Pure layout and formatting for the Matter Infuser menu's client presentation. */
public final class InfuserDialog {
  public static final int WIDTH = 320, HEIGHT = 222;
  public static final int TITLE_X = 12, TITLE_Y = 10;
  public static final int SUN_X = 12, SUN_Y = 36;
  public static final DialogStyle.Shell STYLE = DialogStyle.PORT;
  public static final int TITLE_COLOR = 16777215, TEXT_COLOR = 14346480,
      MUTED_COLOR = 10464955, SUN_COLOR = 6483330,
      NO_SUN_COLOR = 16750984, FRAME = -10453876,
      SLOT = -15722465, PROGRESS = -10293886;

  public static final int INVENTORY_X = 100, INVENTORY_Y = 124;
  public static final int HOTBAR_Y = 182;
  public static final int SLOT_STEP = 18;
  public static final int PROGRESS_X = 160, PROGRESS_Y = 77;
  public static final int PROGRESS_WIDTH = 84, PROGRESS_HEIGHT = 10, DETAIL_Y = 92;
  public static final int FOOTER_Y = 210;
  public static final int LABEL_ROW_Y = 60, INPUT_LABEL_X = 28, CATALYST_LABEL_X = 86,
      OUTPUT_LABEL_X = 252, INVENTORY_LABEL_Y = 112;
  public static final int LEFT_X = 12, DONE_ID = 0, DONE_X = 12, DONE_Y = 182,
      DONE_WIDTH = 72, DONE_HEIGHT = 20;
  public static final String INPUT = "Input", CATALYST = "Catalyst", OUTPUT = "Output",
      INVENTORY = "Inventory", TITLE = "Matter Infuser";

  private InfuserDialog() {}

  public static int slotX(int slot) {
    // Indices outside 0..38 throw. For other slots, slot 14 gives (14 - 3) % 9 = 2 and so x = 100
    // + 2 * 18 = 136.
    if (slot < 0 || slot >= 39) throw new IllegalArgumentException("Infuser slot");
    return slot == 0 ? 40 : slot == 1 ? 112 : slot == 2 ? 264
        : 100 + ((slot - 3) % 9) * 18;
  }

  public static int slotY(int slot) {
    if (slot < 0 || slot >= 39) throw new IllegalArgumentException("Infuser slot");
    // Slot 14 gives (14 - 3) / 9 = 1 and so y = 142, while every slot from 30 up shares the row at
    // 182.
    return slot < 3 ? 74 : slot < 30 ? 124 + ((slot - 3) / 9) * 18 : 182;
  }

  public static String sunlight(boolean available) {
    return available ? "Sunlight" : "Needs sunlight";
  }
  public static int sunlightColor(boolean available) {
    return available ? SUN_COLOR : NO_SUN_COLOR;
  }
  public static String workLabel(boolean battery) {
    return battery ? "Battery charge" : "Work";
  }

  public static int fill(int work, boolean battery, int energy, int capacity) {
    // Battery capacity is raised to at least 1 so the division can't hit zero, while work is
    // always measured against 200. The long cast keeps value * 84 from overflowing an int. For
    // example, work 100 gives 100 * 84 / 200 = 42 pixels, and every result is clamped to 0..84.
    int value = battery ? energy : work, maximum = battery ? Math.max(1, capacity) : 200;
    return Math.max(0, Math.min(PROGRESS_WIDTH,
        (int) ((long) value * PROGRESS_WIDTH / maximum)));
  }

  public static String detail(int work, boolean battery, int energy, int capacity) {
    // Work is shown as a percentage of 200, clamped to 0..100, so 50 shows as 25%. Battery mode
    // shows the raw energy and capacity without clamping.
    return battery ? energy + "/" + capacity + " RF" : Math.max(0, Math.min(100, work * 100 / 200)) + "%";
  }

  public static String status(boolean input, boolean output, boolean sunlight,
      boolean catalyst, boolean battery) {
    // The checks run in priority order: a ready output wins over everything, then missing input,
    // missing sunlight and missing catalyst, and only then charging versus infusing.
    return output ? "Output ready" : !input ? "Insert iron or a Battery Module."
        : !sunlight ? "Processing paused: needs sunlight."
        : !catalyst ? "Add redstone catalyst." : battery ? "Charging Battery Module..."
        : "Infusing Programmable Matter...";
  }
}
