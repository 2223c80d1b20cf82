/*
 * Builds the port editor's controls for three pages: General, Redstone and Housing. Every page
 * gets three tab buttons and a Done button, plus page-specific rows drawn from
 * `ResourcePortSettings` and the redstone `mode`. `nativeId` translates these screen ids into a
 * second numbering.
 */
package com.evmevel.ui;

import com.evmevel.ports.ResourcePortSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResourcePortDialog {
  public static final int WIDTH = 308, HEIGHT = 280, FIELD_X = 12;
  public static final int FIELD_WIDTH = 284, RATE_Y = 158, CHANNEL_Y = 84, FIELD_HEIGHT = 18;
  public static final String RATE_LABEL = "Shared output limit (blank for unlimited)";
  public static final String CHANNEL_LABEL = "Receive channels";
  public static final String CHANNEL_HINT =
      "Redstone gates incoming and outgoing transfers. Empty channels use adjacent redstone.";
  public static final DialogStyle.Shell STYLE = DialogStyle.PORT;

  public static final class Control extends DialogControl {
    private Control(
        int id, int x, int y, int width, int height, String label, boolean tab, boolean enabled) {
      super(id, x, y, width, height, label, tab, enabled);
    }
  }

  public static List<Control> controls(
      int left,
      int top,
      int page,
      ResourcePortSettings settings,
      int mode,
      boolean hasBattery,
      boolean cube) {
    // `mode` indexes the Input label array, so it must be 0 to 2, like `page`.
    if (page < 0 || page > 2 || mode < 0 || mode > 2) {
      throw new IllegalArgumentException("Port editor state");
    }
    List<Control> result = new ArrayList<>();
    int tabWidth = 92, buttonWidth = 140;
    // Tab ids are 100 plus the page number. On screen they appear as General, Housing, Redstone,
    // while the page numbers run General 0, Redstone 1, Housing 2.
    result.add(new Control(100, left + 12, top + 32, tabWidth, 20, "General", true, page != 0));
    result.add(new Control(102, left + 16 + tabWidth, top + 32, tabWidth, 20, "Housing", true, page != 2));
    result.add(new Control(101, left + 20 + tabWidth * 2, top + 32, tabWidth, 20, "Redstone", true, page != 1));
    if (page == 0) {
      String[] faces = {"Down", "Up", "North", "South", "West", "East"};
      // Places the six face buttons in two columns of three rows, 26 px apart, with ids 10 to 15.
      // The label uses the face value's ordinal, which must stay within the three names.
      for (int face = 0; face < 6; face++) {
        result.add(
            new Control(
                10 + face,
                left + 12 + (face % 2) * (buttonWidth + 4),
                top + 62 + (face / 2) * 26,
                buttonWidth,
                20,
                faces[face]
                    + ": "
                    + new String[] {"Disabled", "Input", "Output"}[settings.face(face).ordinal()],
                false,
                true));
      }
      result.add(new Control(20, left + 12, top + 186, 284, 20, "Pull from inputs: " + (settings.pullInputs ? "On" : "Off"), false, true));
      result.add(new Control(21, left + 12, top + 212, 284, 20, "On texture: " + new String[] {"Redstone active", "Connected", "Transferring"}[settings.onTexture.ordinal()], false, true));
    } else if (page == 1) {
      result.add(new Control(30, left + 12, top + 116, 284, 20, "Input: " + new String[] {"Always active", "ON activates", "OFF activates"}[mode], false, true));
    }
    // The Shape button appears only on the Housing page and only when a battery is present.
    if (page == 2 && hasBattery) {
      result.add(new Control(40, left + 154 + 8, top + 194, 134, 20, "Shape: " + (cube ? "Block" : "Hexagon"), false, true));
    }
    result.add(new Control(0, left + 12, top + HEIGHT - 30, 284, 20, "Done", false, true));
    return Collections.unmodifiableList(result);
  }

  public static int housingWidth(boolean hasBattery) {
    // Narrows the housing area when a battery is present, leaving room for the Shape button.
    return hasBattery ? 132 : 277;
  }

  public static int housingRows() {
    return 8;
  }

  public static int nativeId(int screenId) {
    // The `>= 100` check runs first, turning tabs 100, 101 and 102 into 20, 21 and 22. Face
    // buttons 10 to 15 become 0 to 5, and any id not listed throws.
    if (screenId >= 100) return screenId - 80;
    if (screenId >= 10 && screenId <= 15) return screenId - 10;
    switch (screenId) {
      case 0:
        return 9;
      case 20:
        return 6;
      case 21:
        return 7;
      case 30:
        return 8;
      case 40:
        return 10;
      default:
        throw new IllegalArgumentException("Port control ID");
    }
  }

  private ResourcePortDialog() {}
}
