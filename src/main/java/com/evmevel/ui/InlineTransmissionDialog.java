/*
 * Computes the position and text of inline transmission controls. The row is centred in the panel
 * and at most 400 pixels wide, with the channel field one or two 22-pixel rows down.
 */
package com.evmevel.ui;

import com.evmevel.redstone.TransmissionSettings;

/** Geometry for inline local-transmission and transmit-channel controls. */
public final class InlineTransmissionDialog {
  public static final int ROW = 22, CONTROL_HEIGHT = 20, CHANNEL_HEIGHT = 18,
      CHANNEL_X = 100, CHANNEL_LABEL_OFFSET = 5;
  public static final String CHANNEL_LABEL = "Transmit channels";

  private InlineTransmissionDialog() {}

  /**
   * For example, panel width 500 gives min(400, 476) = 400, so x is the panel's left edge plus 50.
   */
  public static int width(int panelWidth) { return Math.min(400, panelWidth - 24); }
  public static int x(int panelLeft, int panelWidth) {
    return panelLeft + (panelWidth - width(panelWidth)) / 2;
  }
  public static int channelY(boolean visibleControlsHidden) {
    // The channel field moves up one row when the other controls are hidden.
    return visibleControlsHidden ? ROW : ROW * 2;
  }
  public static String rangeLabel(int index) {
    // index must be valid for TransmissionSettings.RANGES, or the array access throws.
    return "Range: " + TransmissionSettings.RANGES[index] + " blocks";
  }
  public static String localLabel(boolean protectedTransmission) {
    return "Local Redstone: " + (protectedTransmission ? "On" : "Off");
  }
}
