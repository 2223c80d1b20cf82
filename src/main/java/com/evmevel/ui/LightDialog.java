/*
 * Builds the light settings screen as a DialogPage for one of four tabs: ON, OFF, Sides and
 * Redstone (pages 0 to 3). Every page gets the tab row and a Done button that is enabled only
 * while draftValid is true. Page 3 adds the receive-channel caption, field and activation button
 * and returns early. The other pages add a picker, a join button and their own page-specific
 * controls.
 */
package com.evmevel.ui;

import com.evmevel.render.TextureLayoutMode;

/** Pure geometry for the light menu. */
public final class LightDialog {
  public static final int PICK = 1, LEVEL = 2, CAPTION = 3, CHANNELS = 4;
  public static DialogControl channels(ProgrammableDialogLayout panel, String draft) {
    // The channel text field has ID 4, starts with the draft text and sits 68 pixels below the
    // panel top.
    return new DialogControl(CHANNELS, DialogControl.Kind.FIELD, panel.listX,
        panel.top + 68, panel.width - 24, 18, draft, true);
  }

  public static DialogPage page(ProgrammableDialogLayout panel, int page, boolean usesFrame,
      boolean small, int layout, int off, int activation, boolean numericActivation,
      String draft, boolean draftValid, String enableLabel) {
    DialogPage.Builder builder = new DialogPage.Builder();
    // Tab IDs 90 to 93 match page indexes 0 to 3, and panel width 300 gives (300 - 22) / 4 = 69
    // pixels per tab.
    String[] labels = {"ON", "OFF", "Sides", "Redstone"}; int width = (panel.width - 22) / 4;
    for (int i = 0; i < 4; i++) builder.add(90 + i, DialogControl.Kind.TAB, panel.listX + width * i, panel.top + 30,
        width - 2, 18, labels[i], i != page);
    builder.add(100, DialogControl.Kind.BUTTON, panel.controlsX, panel.doneY, 154, 20, "Done", draftValid);
    if (page == 3) {
      builder.add(CAPTION, DialogControl.Kind.LABEL, panel.listX, panel.top + 54, panel.width - 24, 9, "Receive channels", true);
      builder.add(channels(panel, draft));
      builder.add(102, DialogControl.Kind.ACTIVATION, panel.listX, panel.top + 96,
          panel.width - 24, 20, "Activation: "
              + RedstoneActivation.label(numericActivation ? 3 : activation), true);
      return builder.build();
    }
    // The picker fills panel.rows(true) rows of 22 pixels.
    builder.add(PICK, DialogControl.Kind.PICKER, panel.listX, panel.top + 54, panel.listWidth, panel.rows(true) * 22, "", true);
    builder.add(101, DialogControl.Kind.BUTTON, panel.controlsX, panel.top + 54, 154, 20, "Join: " + enableLabel, true);
    if (usesFrame) builder.add(103, DialogControl.Kind.BUTTON, panel.controlsX, panel.top + 76,
        154, 20, "Size: " + (small ? "Small" : "Full"), true);
    // The OFF tab swaps the texture button for an automatic-OFF button in the same spot. A
    // negative off means automatic, and the button is enabled only while off is 0 or more.
    if (page == 1) builder.add(105, DialogControl.Kind.BUTTON, panel.controlsX, panel.top + 96,
        154, 20, off < 0 ? "OFF: Automatic" : "Use automatic OFF", off >= 0);
    else builder.add(104, DialogControl.Kind.BUTTON, panel.controlsX, panel.top + 96,
        154, 20, "Texture: " + TextureLayoutMode.label(layout), true);
    // Only the ON tab gets the level slider, captioned Signal offset instead of Light Level when
    // numericActivation is set.
    if (page == 0) {
      builder.add(CAPTION, DialogControl.Kind.LABEL, panel.controlsX, panel.top + 136,
          154, 9, numericActivation ? "Signal offset" : "Light Level", true);
      builder.add(LEVEL, DialogControl.Kind.SLIDER, panel.controlsX + 4, panel.top + 152, 146, 14, "", true);
    }
    return builder.build();
  }

  private LightDialog() {}
}
