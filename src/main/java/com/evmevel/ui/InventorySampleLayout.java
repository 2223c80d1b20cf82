/*
 * Maps a scrollable grid of item slots to screen cells and turns mouse clicks and wheel movement
 * into slot picks. The grid sits below a 16-pixel header, has up to nine 18-pixel columns and
 * scrolls by whole rows. The caller keeps the scroll value and passes it to slotAt, clickAction,
 * visibleSlot and scrollAfterWheel.
 */
package com.evmevel.ui;

/** Pure virtualized-grid layout and interaction mapping for sample choosers. */
public final class InventorySampleLayout {
  public static final int CELL = 18, HEADER = 16, BACK_HEIGHT = 14, MAX_COLUMNS = 9,
      INVENTORY_SLOTS = 36, HOTBAR_SLOTS = 9, HOTBAR_WIDTH = 162, HOTBAR_HEIGHT = 34;
  /**
   * Negative results of slotAt and clickAction, kept apart from any slot index, which is 0 or
   * more.
   */
  public static final int OUTSIDE = -1, CONSUMED = -2, BACK = -3;

  public final int x, y, width, height, slots;

  public InventorySampleLayout(int x, int y, int width, int height) {
    this(x, y, width, height, INVENTORY_SLOTS);
  }

  public InventorySampleLayout(int x, int y, int width, int height, int slots) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.slots = slots;
  }

  public static InventorySampleLayout hotbar(int x, int y) {
    return new InventorySampleLayout(x, y, HOTBAR_WIDTH, HOTBAR_HEIGHT, HOTBAR_SLOTS);
  }

  /**
   * The column count is whatever fits the width, from 1 to 9, and the row count is whatever fits
   * below the header, at least 1.
   */
  public int columns() { return Math.max(1, Math.min(MAX_COLUMNS, width / CELL)); }
  public int visibleRows() { return Math.max(1, (height - HEADER) / CELL); }
  /**
   * Rows needed minus rows shown, never below 0; for example, 36 slots in 9 columns with 3 visible
   * rows give 4 - 3 = 1.
   */
  public int maxScroll() { return Math.max(0, (slots + columns() - 1) / columns() - visibleRows()); }

  public boolean contains(int mouseX, int mouseY) {
    return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
  }

  public int slotAt(int mouseX, int mouseY, int scroll) {
    if (mouseX < x || mouseX >= x + columns() * CELL
        || mouseY < y + HEADER || mouseY >= y + HEADER + visibleRows() * CELL) return OUTSIDE;
    // Adds the scroll to the row under the mouse, multiplies by the column count and adds the
    // column. For example, scroll 1 with the mouse 20 pixels into the grid and 40 pixels across
    // gives (1 + 1) * 9 + 2 = 20.
    int slot = (scroll + (mouseY - y - HEADER) / CELL) * columns() + (mouseX - x) / CELL;
    // Cells past the last slot in a partly filled final row report OUTSIDE.
    return slot < slots ? slot : OUTSIDE;
  }

  /** Returns a slot index, {@link #BACK}, {@link #CONSUMED} or {@link #OUTSIDE}. */
  public int clickAction(int mouseX, int mouseY, int button, int scroll, boolean backAvailable) {
    if (!contains(mouseX, mouseY)) return OUTSIDE;
    // The back strip is the top 14 pixels of the header and reacts only to left clicks, and only
    // when backAvailable is true.
    if (button == 0 && mouseY < y + BACK_HEIGHT && backAvailable) return BACK;
    int slot = slotAt(mouseX, mouseY, scroll);
    // Other buttons, and left clicks that miss a slot inside the area, return CONSUMED rather than
    // OUTSIDE.
    return button == 0 && slot >= 0 ? slot : CONSUMED;
  }

  public boolean acceptsWheel(int mouseX, int mouseY, int wheel) {
    return wheel != 0 && contains(mouseX, mouseY);
  }

  public int scrollAfterWheel(int scroll, int wheel) {
    return wheel == 0 ? scroll : DialogInput.wheel(scroll, maxScroll(), wheel);
  }

  public int cellX(int visibleIndex) { return x + (visibleIndex % columns()) * CELL; }
  public int cellY(int visibleIndex) { return y + HEADER + (visibleIndex / columns()) * CELL; }
  /**
   * visibleIndex counts on-screen cells from the top left, and adding the scrolled rows gives the
   * slot index, which on the last row can be slots or more.
   */
  public int visibleSlot(int visibleIndex, int scroll) { return scroll * columns() + visibleIndex; }
  public String headerLabel(boolean backAvailable) {
    return backAvailable ? "< Catalog / inventory"
        : slots == HOTBAR_SLOTS ? "Choose a hotbar block" : "Choose an inventory item";
  }
}
