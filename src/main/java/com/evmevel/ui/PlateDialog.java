/*
 * Builds the controls for a programmable pressure plate dialog. Page 0 (General) holds the output
 * and sensitivity buttons, and any other page (Redstone) holds a transmitter button. Both pages
 * carry the two tabs and a Done button. The output and sensitivity texts come from fixed arrays,
 * and modes() and sensitivities() report their lengths so callers can cycle through them.
 */
package com.evmevel.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlateDialog {
    public static final int GENERAL = 100, REDSTONE = 101, TRANSMITTER = 90;
    public static final int DONE = 2, OUTPUT = 1, SENSITIVITY = 3;
    public static final int PICKER_Y = 62, CHANNEL_Y = 49,
            HINT_X = 12, HINT_Y = 142;
    public static final String TITLE = "Programmable Pressure Plate";
    public static final String HINT = "Wood: On/Off. Gold: full power at 15 entities. Iron: full power at 150.";
    private static final String[] OUTPUTS = {"Disabled", "Pressed", "Released"};
    private static final String[] SENSITIVITIES = {"Wood", "Gold", "Iron"};
    private PlateDialog() {}
    public static List<Control> controls(ProgrammableDialogLayout layout, int page,
            int mode, int sensitivity) {
        List<Control> controls = new ArrayList<Control>();
        // Two tabs of tabWidth - 2 placed tabWidth apart span the list width; a listWidth of 150
        // gives tabWidth 76, so the tabs are 74 px wide at listX and listX + 76 and end at listX +
        // 150.
        int tabWidth = (layout.listWidth + 2) / 2;
        // A tab is disabled while its page is shown: General on page 0, Redstone on page 1.
        controls.add(new Control(GENERAL, layout.listX, layout.top + 30, tabWidth - 2, 18,
                "General", true, page != 0));
        controls.add(new Control(REDSTONE, layout.listX + tabWidth, layout.top + 30,
                tabWidth - 2, 18, "Redstone", true, page != 1));
        if (page == 0) {
            controls.add(setting(layout, OUTPUT, layout.top + 64, output(mode)));
            controls.add(setting(layout, SENSITIVITY, layout.top + 90, sensitivity(sensitivity)));
        } else {
            // The transmitter button takes its x and width from InlineTransmissionDialog and sits
            // at top + 64.
            controls.add(new Control(TRANSMITTER, InlineTransmissionDialog.x(layout.left, layout.width),
                    layout.top + 64, InlineTransmissionDialog.width(layout.width), 20,
                    "Redstone Transmitter...", false, true));
        }
        controls.add(setting(layout, DONE, layout.doneY, "Done"));
        return Collections.unmodifiableList(controls);
    }
    private static Control setting(ProgrammableDialogLayout layout, int id, int y, String label) {
        return new Control(id, layout.controlsX, y, 154, 20, label, false, true);
    }
    /**
     * Gives one row fewer than layout.rows(true).
     */
    public static int pickerRows(ProgrammableDialogLayout layout) { return layout.rows(true) - 1; }

    public static int modes() { return OUTPUTS.length; }
    public static int sensitivities() { return SENSITIVITIES.length; }
    /**
     * The mode must be below modes() and the value below sensitivities(); otherwise the array
     * lookup throws.
     */
    public static String output(int mode) { return "Output: " + OUTPUTS[mode]; }
    public static String sensitivity(int value) { return "Sensitivity: " + SENSITIVITIES[value]; }

    public static final class Control extends DialogControl {
        private Control(int id, int x, int y, int width, int height, String label, boolean tab, boolean enabled) {
            super(id, x, y, width, height, label, tab, enabled);
        }
    }
}
