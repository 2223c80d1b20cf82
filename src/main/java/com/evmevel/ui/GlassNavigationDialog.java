/*
 * Builds a five-tab strip for the glass page, the three frame pages and navigation, plus one
 * full-width text field below it. The caller supplies every tab ID except navigation's fixed TAB,
 * and the tab whose ID equals active is the only disabled one.
 */
package com.evmevel.ui;

import java.util.List;

/** Glass, frame and navigation tabs. */
public final class GlassNavigationDialog {
  public static final int TAB = 274;
  public static final String LABEL = "Receive channels";

  public static List<DialogControl> tabs(ProgrammableDialogLayout panel, int glassTab,
      int firstFrame, int active) {
    int[] ids = {glassTab, firstFrame, firstFrame + 1, firstFrame + 2, TAB};
    String[] labels = {"Glass", "Front", "Interior", "Exterior", "Navigation"};
    // Five equal tabs share the panel width less 22 pixels; width 300 gives 278 / 5 = 55 each.
    int step = (panel.width - 22) / ids.length; DialogPage.Builder page = new DialogPage.Builder();
    for (int i = 0; i < ids.length; i++) {
      page.add(ids[i], DialogControl.Kind.TAB, panel.left + 12 + i * step, panel.top + 30,
          step - 2, 18, labels[i], ids[i] != active);
    }
    return page.build().controls();
  }

  public static DialogControl field(ProgrammableDialogLayout panel) {
    // The field has ID 0, starts with empty text and spans the panel minus 12-pixel margins on
    // each side.
    return new DialogControl(0, DialogControl.Kind.FIELD, panel.left + 12, panel.top + 68,
        panel.width - 24, 18, "", true);
  }

  private GlassNavigationDialog() {}
}
