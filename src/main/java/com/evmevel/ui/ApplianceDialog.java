/*
 * Builds the dialog page for the scanner and the printer (the non-scanner case) and maps each slot
 * index to a position. page() switches between an inventory view and a redstone view through a
 * pair of tabs. machineSlots(), slotX() and slotY() share one index scheme: the machine slots come
 * first, then 27 inventory slots in rows of nine, then any further slots on a single row.
 */
package com.evmevel.ui;

import com.evmevel.appliance.ApplianceAutomation;

/** Logical layout for operational appliances. */
public final class ApplianceDialog {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 222;
    public static final DialogStyle.Shell SHELL = InfuserDialog.STYLE;
    public static final int RUN = 0;
    public static final int INVENTORY = 1;
    public static final int REDSTONE = 2;
    public static final int TRIGGER = 3;
    public static final int RECEIVE = 40;
    public static final int FOOTER = 50;

    public static DialogPage page(int left, int top, boolean scanner, boolean redstone, int activation,
            String channels) {
        DialogPage.Builder page = new DialogPage.Builder();
        int tabWidth = 145;
        // Each tab is enabled only when its page is not the one showing, so the current page's tab
        // cannot be pressed again. The second tab starts 6 px past the end of the first (12 + 145
        // = 157, next at 163).
        page.add(INVENTORY, DialogControl.Kind.TAB, left + 12, top + 32, tabWidth, 20,
                "Inventory", redstone);
        page.add(REDSTONE, DialogControl.Kind.TAB, left + 18 + tabWidth, top + 32, tabWidth, 20,
                "Redstone", !redstone);

        if (redstone) {
            // The heading takes id RECEIVE - 30, which is 10, and sits 12 px above the channel
            // field it titles.
            page.add(RECEIVE - 30, DialogControl.Kind.LABEL, left + 12, top + 68, 296, 9,
                    "Receive channels (blank = local)", true);
            page.add(RECEIVE, DialogControl.Kind.FIELD, left + 12, top + 80, 296, 18,
                    channels, true);
            // trigger(activation) builds this caption, so code that cycles the mode can refresh
            // the button with the same text.
            page.add(TRIGGER, DialogControl.Kind.BUTTON, left + 12, top + 110, 296, 20,
                    trigger(activation), true);
            page.add(FOOTER, DialogControl.Kind.LABEL, left + 12, top + 140, 296, 9,
                    "Runs once per selected signal edge.", true);
        } else {
            page.add(RUN, DialogControl.Kind.BUTTON, left + 12, top + 182, 72, 20,
                    scanner ? "Scan" : "Print", true);
            // Column headings for the machine slots. The printer adds a Paper column, so the
            // Output heading moves right by 72 px, one slot pitch, from 175 to 247.
            page.add(11, DialogControl.Kind.LABEL, left + 36, top + 60, 48, 9, "Chip", true);
            page.add(12, DialogControl.Kind.LABEL, left + 104, top + 60, 64, 9,
                    scanner ? "Original" : "Ink sac", true);
            if (!scanner) {
                page.add(13, DialogControl.Kind.LABEL, left + 176, top + 60, 64, 9,
                        "Paper", true);
            }
            page.add(14, DialogControl.Kind.LABEL, left + (scanner ? 175 : 247),
                    top + 60, 48, 9, "Output", true);
            page.add(15, DialogControl.Kind.LABEL, left + 100, top + 112, 72, 9,
                    "Inventory", true);
            page.add(FOOTER, DialogControl.Kind.LABEL, left + 12, top + 210, 296, 9,
                    scanner ? "Original documents remain in the top frame."
                            : "One ink sac + one paper per print.", true);
        }
        return page.build();
    }

    /**
     * The printer needs one machine slot more than the scanner, and that count decides where the
     * inventory indices begin.
     */
    public static int machineSlots(boolean scanner) { return scanner ? 3 : 4; }

    public static int slotX(boolean scanner, int index) {
        int machine = machineSlots(scanner);
        // Machine slots are 72 px apart starting at 40; the others wrap every nine at 18 px. For
        // example, printer index 1 gives 112, and scanner index 5 is inventory position 2, giving
        // 136.
        return index < machine ? 40 + index * 72
                : 100 + ((index - machine) % 9) * 18;
    }

    public static int slotY(boolean scanner, int index) {
        int machine = machineSlots(scanner);
        // Machine slots share one row at 74. The next 27 indices fill three rows from 124, and
        // anything later goes to 182. For example, printer index 13 gives (13 - 4) / 9 = 1, so
        // 142, and printer index 31 gives 182.
        return index < machine ? 74
                : index < machine + 27 ? 124 + ((index - machine) / 9) * 18 : 182;
    }

    public static String trigger(int activation) {
        return "Trigger: " + ApplianceAutomation.label(activation);
    }

    private ApplianceDialog() {}
}
