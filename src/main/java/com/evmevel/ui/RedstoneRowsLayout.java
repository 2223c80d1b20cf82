/*
 * Lays out an editable list of redstone rows beside a side panel of editing buttons. The
 * constructor fixes the list's left edge `x` and right edge `right`, and the side panel fills from
 * `right` to `x + width`. `controls()` builds that panel's page, enabling buttons from the list
 * size, selected row and control kind. `rowTop` and `visibleRows` place rows under an optional
 * header offset.
 */
package com.evmevel.ui;

public final class RedstoneRowsLayout {
  public static final int BASE = 600, ADD = 600, DELETE = 601, UP = 602, DOWN = 603, TYPE = 604;
  public static final int LOW = 605, HIGH = 606, LABEL = 608, CHANNELS = 609;
  public static final int ARTWORK = 580, HEADER = 584;
  public static final int ROW_HEIGHT = 20, LABEL_WIDTH = 86, HEADER_OFFSET = 40;
  public static final int LIST_SELECTED = -13214608, LIST_IDLE = -14536386;
  private static final String[] KINDS = {"Toggle", "Slider", "Pulse", "Channel status"};

  public static int listWidth(int width) {
    // Reserves 184 px for the side panel but keeps the list at least 80 px wide. Width 300 gives
    // 116, and width 200 gives 80.
    return Math.max(80, width - 184);
  }

  public static int listOffset(boolean hasHeader) {
    return hasHeader ? HEADER_OFFSET : 0;
  }

  public static RedstoneRowsLayout standalone(int originX, int originY, int width, int height) {
    // Insets 12 px on each side, 54 px from the top and 104 px of height in total.
    return new RedstoneRowsLayout(originX + 12, originY + 54, width - 24, height - 104);
  }

  public final int x, y, right, height, width;

  public RedstoneRowsLayout(int originX, int originY, int width, int height) {
    x = originX;
    y = originY;
    this.width = width;
    this.height = height;
    right = originX + listWidth(width);
  }

  public DialogControl header(String title) {
    return new DialogControl(
        HEADER, DialogControl.Kind.FIELD, x, y + 12, right - x - 2, 18, title, true);
  }

  /**
   * Sits 26 px above `bottom` and spans the list width.
   */
  public DialogControl artwork(int bottom, boolean hasDefinition) {
    return new DialogControl(
        ARTWORK,
        DialogControl.Kind.BUTTON,
        x,
        bottom - 26,
        right - x,
        20,
        hasDefinition ? "Apply" : "Artwork",
        true);
  }

  public int listTop(int offset) {
    return y + offset;
  }

  public int rowTop(int row, int offset) {
    return listTop(offset) + row * ROW_HEIGHT;
  }

  public int listRight() {
    return right - 8;
  }

  public int listTextWidth() {
    return right - x - 16;
  }

  public static String newLabel(int size) {
    return "Item " + (size + 1);
  }

  /**
   * `selected` is -1 when no row is selected, and `kind` indexes `KINDS` from 0 to 3. Add needs
   * room under `maxRows`, Up needs a row above the selection, and Down needs a row below it.
   * Low/High apply only to kind 1, Slider, and kind 3, Channel status, relabels the channel field
   * "Listen".
   */
  public DialogPage controls(
      int listSize, int selected, int maxRows, int kind, int low, int high) {
    DialogPage.Builder builder = new DialogPage.Builder();
    // Equals `width - listWidth(width)`; width 300 gives 184, so each of the four top buttons is
    // 46 px wide.
    int panelWidth = x + width - right;
    int buttonWidth = panelWidth / 4;
    builder.add(
        ADD,
        DialogControl.Kind.BUTTON,
        right,
        y,
        buttonWidth - 2,
        18,
        "Add",
        listSize < maxRows);
    builder.add(
        DELETE,
        DialogControl.Kind.BUTTON,
        right + buttonWidth,
        y,
        buttonWidth - 2,
        18,
        "Del",
        selected >= 0);
    builder.add(
        UP,
        DialogControl.Kind.BUTTON,
        right + buttonWidth * 2,
        y,
        buttonWidth - 2,
        18,
        "Up",
        selected > 0);
    builder.add(
        DOWN,
        DialogControl.Kind.BUTTON,
        right + buttonWidth * 3,
        y,
        buttonWidth - 2,
        18,
        "Down",
        selected >= 0 && selected < listSize - 1);
    builder.add(
        LABEL,
        DialogControl.Kind.FIELD,
        right + 32,
        y + 22,
        panelWidth - 32,
        18,
        "Label",
        selected >= 0);
    builder.add(
        CHANNELS,
        DialogControl.Kind.FIELD,
        right + 42,
        y + 44,
        panelWidth - 42,
        18,
        kind == 3 ? "Listen" : "Targets",
        selected >= 0);
    builder.add(
        TYPE,
        DialogControl.Kind.BUTTON,
        right,
        y + 66,
        panelWidth,
        18,
        "Control: " + KINDS[kind],
        selected >= 0);
    builder.add(
        LOW,
        DialogControl.Kind.BUTTON,
        right,
        y + 86,
        panelWidth / 2 - 2,
        18,
        "Low: " + low,
        selected >= 0 && kind == 1);
    builder.add(
        HIGH,
        DialogControl.Kind.BUTTON,
        right + panelWidth / 2 + 2,
        y + 86,
        panelWidth / 2 - 2,
        18,
        "High: " + high,
        selected >= 0 && kind == 1);
    return builder.build();
  }

  public int visibleRows(int offset) {
    // Never below 1, even when the offset eats the whole height. Height 146 with offset 40 gives 5
    // rows.
    return Math.max(1, (height - offset) / ROW_HEIGHT);
  }
}
