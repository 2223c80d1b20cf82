/*
 * Lays out the display arm pose dialog as a DialogPage from the panel geometry and the current
 * settings, with no drawing or input handling. A row of three toggle buttons sits above two
 * columns of slider-and-field pairs: position axes on the left and rotation axes on the right. The
 * range and label helpers share axis indexes 0 to 5 with the page builder. A hint and mount line
 * appear only when they fit above the bottom row.
 */
package com.evmevel.ui;

import com.evmevel.display.DisplayArmSettings;

/** Pure geometric layout of the display arm dialog. */
public final class DisplayArmDialog {
    /**
     * Per-axis controls take consecutive ids: SLIDER + axis and VALUE + axis for axis 0 to 5.
     */
    public static final int SIZE = 710, INPUT = 711, FACING = 712, RESET = 713, SLIDER = 720, VALUE = 730,
            POSITION = 740, ROTATION = 741, HINT = 742, MOUNT = 743;
    private static final String[] AXES = {"Right", "Height", "Forward", "Yaw", "Tilt", "Roll"};

    public static int limit(int axis) {
        // Position axes 0 to 2 are limited to 12, tilt (axis 4) to 90, and yaw and roll to 180.
        return axis < 3 ? 12 : axis == 4 ? 90 : 180;
    }
    public static String label(int axis, int value) {
        return AXES[axis] + ": " + value + (axis < 3 ? " px" : "\u00b0");
    }

    public static String mountLabel(String face) {
        return "Mount: " + ("up".equals(face) ? "top of support" : "down".equals(face)
                ? "underside of support" : face + " side of support");
    }

    public static String ranges() {
        return "Ranges: \u00b112 px; tilt \u00b190\u00b0; yaw/roll \u00b1180\u00b0";
    }

    public static DialogPage page(
            ProgrammableDialogLayout p, DisplayArmSettings pose, String facing, String mount) {
        DialogPage.Builder page = new DialogPage.Builder();
        int left = p.left + 12, top = p.top + 54;
        // Splits the row into thirds; for p.width = 300, choice = 90, giving buttons 88 wide at
        // left and left + 90. The third button is 96 wide, so its right edge ends 12 pixels inside
        // the panel.
        int choice = (p.width - 28) / 3;
        page.add(SIZE, DialogControl.Kind.BUTTON, left, top, choice - 2, 20,
                pose.half ? "Half height" : "Full height", true);
        page.add(INPUT, DialogControl.Kind.BUTTON, left + choice, top, choice - 2, 20,
                "Input: " + (pose.input ? "On" : "Off"), true);
        page.add(FACING, DialogControl.Kind.BUTTON, left + 2 * choice, top, p.width - 24 - 2 * choice, 20,
                "Faces: " + Character.toUpperCase(facing.charAt(0)) + facing.substring(1), true);

        int column = (p.width - 32) / 2, controlsTop = p.top + 93;
        // Spreads the three slider rows over the free height, clamped to 20 to 25; with 100 pixels
        // free the spacing is (100 - 14) / 3 = 28, capped at 25.
        int gap = Math.max(20, Math.min(25, (p.doneY - controlsTop - 14) / 3));
        int[] values = {pose.right, pose.height, pose.forward, pose.yaw, pose.pitch, pose.roll};
        for (int axis = 0; axis < values.length; axis++) {
            // Axes 0 to 2 fill the left column, and axes 3 to 5 move one column plus an 8-pixel
            // gutter to the right.
            int x = left + (axis / 3) * (column + 8);
            int y = controlsTop + (axis % 3) * gap;
            page.add(SLIDER + axis, DialogControl.Kind.SLIDER, x, y, column - 38, 20,
                    label(axis, values[axis]), true);
            // The field sits at the right end of the column, 4 pixels past the slider, which is
            // column - 38 wide.
            page.add(VALUE + axis, DialogControl.Kind.FIELD, x + column - 34, y + 1, 34, 18,
                    Integer.toString(values[axis]), true);
        }
        page.add(POSITION, DialogControl.Kind.LABEL, left, p.top + 81, column, 9, "Position (pixels)", true);
        page.add(ROTATION, DialogControl.Kind.LABEL, left + column + 8, p.top + 81, column, 9, "Rotation (degrees)", true);
        int hintY = controlsTop + (gap * 2) + 28;
        // The hint and mount label are skipped entirely on panels too short to hold them above the
        // Done row.
        if (hintY + 20 < p.doneY) {
            page.add(HINT, DialogControl.Kind.LABEL, left, hintY, p.width - 24, 9,
                    "Offsets follow facing; right is viewer's right.", true);
            page.add(MOUNT, DialogControl.Kind.LABEL, left, hintY + 11, p.width - 24, 9,
                    mountLabel(mount), true);
        }
        // Reset fills the space left of the controls column but is never narrower than 60.
        page.add(RESET, DialogControl.Kind.BUTTON, left, p.doneY, Math.max(60, p.controlsX - left - 8), 20,
                "Reset pose", true);
        return page.build();
    }

    private DisplayArmDialog() {}
}
