/*
 * Supplies titles, control ids, positioned DialogControl descriptors and formatted readouts for
 * the Turntable Controller dialog. Every builder offsets from the caller's left and top corner, so
 * the dialog is placed once and each control is requested separately. The status area's top and
 * bottom depend on the page.
 */
package com.evmevel.ui;

import java.util.Locale;

/// Screen-free presentation data for the Turntable Controller dialog, with a
/// Mechanism page and a Redstone page.
public final class TurntableDialog {
    public static final String TITLE = "Turntable Controller";
    public static final String INVALID_CHANNELS = "Use comma-separated channel numbers";
    public static final DialogStyle.Shell SHELL = new DialogStyle.Shell(
            DialogStyle.COPY.body, 0, 0, 12, 8, 24);

    public static final int MECHANISM = 0;
    public static final int REDSTONE = 1;
    public static final int TAB_FIRST = 90;
    public static final int SCAN_MODE = 2;
    public static final int ROTATE_MODE = 3;
    public static final int DIRECTION = 4;
    public static final int TURN = 5;
    public static final int SAVE = 6;
    public static final int SCAN = 7;
    public static final int RESTORE = 8;
    public static final int DONE = 9;
    public static final int HEIGHT = 10;
    public static final int ANGLE = 11;
    public static final int RPM = 12;
    public static final int SNAP = 13;

    public static final int STATUS_X = 10;
    public static final int STATUS_TEXT_X = 14;
    public static final int STATUS_RIM = 10;
    public static final int STATUS_TEXT_RIM = 28;

    private static final String[] PAGES = {"Mechanism", "Redstone"};
    private static final String[] ACTIONS = {"Scan", "Restore", "Done"};
    private static final String[] BANKS = {"Scan", "Rotate", "Direction pulse", "Restore pulse"};

    private TurntableDialog() { }

    public static int width(int viewportWidth) {
        // Caps the dialog at 400 wide and otherwise leaves 6 pixels each side; a 300-wide viewport
        // gives 288.
        return Math.min(400, viewportWidth - 12);
    }

    public static int height(int viewportHeight) {
        return Math.min(280, viewportHeight - 12);
    }

    public static DialogControl tab(int left, int top, int page, int selected) {
        return new DialogControl(TAB_FIRST + page, DialogControl.Kind.TAB,
                left + 12 + page * 116, top + 26, 112, 18, PAGES[page], page != selected);
    }

    public static DialogControl slider(int left, int top, int width,
            int id, String label, boolean enabled) {
        // The id picks the spot: HEIGHT at (12,50) is 130 wide beside RPM at (146,50), ANGLE sits
        // at (146,156), and SNAP spans the width at (12,178). At width 400 the right-column
        // sliders are 242 wide.
        int x = id == ANGLE || id == RPM ? 146 : 12;
        int y = id == ANGLE ? 156 : id == SNAP ? 178 : 50;
        int sliderWidth = id == HEIGHT ? 130 : id == SNAP ? width - 24 : width - 158;
        return new DialogControl(id, DialogControl.Kind.SLIDER, left + x, top + y,
                sliderWidth, 20, label, enabled);
    }

    public static DialogControl bank(int left, int top, int width, int bank, String text) {
        // Bank rows are 20 apart from 75; the field fills the space right of the 130-wide mode
        // buttons, so width 400 gives 234.
        return new DialogControl(bank, DialogControl.Kind.FIELD,
                left + 152, top + 75 + bank * 20, width - 166, 18, text, true);
    }

    public static String bankLabel(int bank) {
        return BANKS[bank];
    }

    public static int bankLabelY(int bank) {
        return 78 + bank * 20;
    }

    public static String modeLabel(int bank, int mode) {
        return BANKS[bank] + ": " + RedstoneActivation.label(mode);
    }

    public static DialogControl mode(int left, int top, int bank, int mode) {
        return new DialogControl(SCAN_MODE + bank, DialogControl.Kind.BUTTON,
                left + 12, top + 74 + bank * 20, 130, 20, modeLabel(bank, mode), true);
    }

    public static String directionLabel(boolean clockwise) {
        return clockwise ? "Clockwise" : "Counterclockwise";
    }

    public static DialogControl direction(int left, int top,
            boolean clockwise, boolean explicitTurn) {
        // With an explicit Turn button, the direction button narrows to 102 so the 26-wide Turn
        // fits at x 116 in the same row.
        return new DialogControl(DIRECTION, DialogControl.Kind.BUTTON,
                left + 12, top + 156, explicitTurn ? 102 : 130, 20,
                directionLabel(clockwise), true);
    }

    public static DialogControl turn(int left, int top, boolean enabled) {
        return new DialogControl(TURN, DialogControl.Kind.BUTTON,
                left + 116, top + 156, 26, 20, "Turn", enabled);
    }

    public static DialogControl save(int left, int top, boolean enabled) {
        return new DialogControl(SAVE, DialogControl.Kind.BUTTON,
                left + 12, top + 150, 130, 20, "Save Redstone", enabled);
    }

    public static DialogControl action(int left, int top, int width,
            int height, int id, boolean enabled) {
        // Three equal buttons with 2-pixel gaps fill the width less 30; width 400 gives 123 each,
        // placed left to right for ids 7-9, 26 above the bottom.
        int actionWidth = (width - 30) / 3;
        return new DialogControl(id, DialogControl.Kind.BUTTON,
                left + 12 + (id - SCAN) * (actionWidth + 2), top + height - 26,
                actionWidth, 20, ACTIONS[id - SCAN], enabled);
    }

    /// Top of the status area for [page].
    public static int statusTop(int page) {
        return page == MECHANISM ? 82 : 176;
    }

    public static int statusBottom(int page, int height) {
        return page == MECHANISM ? 146 : height - 28;
    }

    public static String rpm(int steps) {
        // Each slider step is half an RPM, so 5 steps shows "RPM: 2.5"; Locale.ROOT keeps the dot
        // decimal.
        return String.format(Locale.ROOT, "RPM: %.1f", steps / 2.0);
    }

    public static String snap(int steps) {
        // Each step is a tenth of a degree, so 45 steps shows 4.5 degrees.
        return String.format(Locale.ROOT, "Auto-snap: %.1f degrees", steps / 10.0);
    }

    public static String restore(double angle) {
        // Rounds to the nearest multiple of 90 and wraps it into 0-359 with floorMod: -100 rounds
        // to -90 and becomes 270, and 400 gives 360 and becomes 0.
        int nearest = Math.floorMod((int) Math.round(angle / 90.0) * 90, 360);
        return "Restore at " + nearest + " degrees (nearest block heading)";
    }
}
