/*
 * Builds the page for a navigation-table dialog with Displays and Redstone tabs and a Done button.
 * The Redstone view adds a receive-channel label, a text field and an activation row. The Displays
 * view adds a material picker and buttons for animation and speed. Row heights and positions come
 * from DriveDialog.rowY and DriveDialog.height, so these rows follow the same grid as that dialog.
 */
package com.evmevel.ui;

import com.evmevel.ui.DialogControl.Kind;

public final class NavigationTableDialog {
    public static final DialogStyle.Shell STYLE = new DialogStyle.Shell(
            0xFF19232C, 0xFF304858, 26, 12, 10, 26);
    public static final int DISPLAY = 20, REDSTONE = 21, ACTIVATION = 1, ANIMATED = 3,
            SPEED = 4, RECEIVING = 6, DONE = 7, RECEIVE_LABEL = 8, MATERIAL = 30;
    private NavigationTableDialog() {}
    public static DialogPage page(ProgrammableDialogLayout panel, boolean redstone,
            String draft, boolean activation, boolean animated, int speed) {
        // Each tab is tabWidth - 2 wide and the second starts tabWidth later, which leaves a 2 px
        // gap between them.
        int tabWidth = (panel.width - 22) / 2;
        // A tab is enabled only while its view is not the one shown, so Displays is enabled when
        // redstone is true.
        DialogPage.Builder page = new DialogPage.Builder()
                .add(DISPLAY, Kind.TAB, panel.listX, panel.top + 30,
                        tabWidth - 2, 18, "Displays", redstone)
                .add(REDSTONE, Kind.TAB, panel.listX + tabWidth, panel.top + 30,
                        tabWidth - 2, 18, "Redstone", !redstone)
                .add(DONE, Kind.BUTTON, panel.controlsX, panel.doneY,
                        154, 20, "Done", true);
        if (redstone) {
            page.add(RECEIVE_LABEL, Kind.LABEL, panel.listX, panel.top + 54, panel.width - 24,
                    9, "Receive channels", true)
                    .add(RECEIVING, Kind.FIELD, panel.listX, panel.top + 68,
                            panel.width - 24, 18, draft, true);
            // The activation row uses the redstone form of DriveDialog.rowY, row 0, and spans the
            // list width.
            page.add(ACTIVATION, Kind.ACTIVATION, panel.listX,
                    panel.top + DriveDialog.rowY(panel.height, true, 0),
                    panel.width - 24, DriveDialog.height(panel.height),
                    activationLabel(activation), true);
        } else {
            page.add(materialPicker(panel));
            page.add(ANIMATED, Kind.BUTTON, panel.controlsX,
                    panel.top + DriveDialog.rowY(panel.height, false, 0),
                    154, DriveDialog.height(panel.height),
                    animationLabel(animated), true)
                    .add(SPEED, Kind.BUTTON, panel.controlsX,
                    panel.top + DriveDialog.rowY(panel.height, false, 1),
                    154, DriveDialog.height(panel.height), speedLabel(speed), true);
        }
        return page.build();
    }

    static DialogControl materialPicker(ProgrammableDialogLayout panel) {
        int rowHeight = 22;
        // Rounds the space below the header down to a multiple of 12 before dividing by the 22 px
        // row height, with a minimum of 2 rows; a height of 200 gives 128, then 120, then 5 rows,
        // for 110 px.
        int pickerRows = Math.max(2, (panel.height - 72) / 12 * 12 / rowHeight);
        return new DialogControl(MATERIAL, Kind.PICKER, panel.listX, panel.top + 58,
                panel.listWidth, pickerRows * rowHeight, "", true);
    }

    /**
     * The second argument to RedstoneActivation.mode is always false here.
     */
    public static String activationLabel(boolean enabled) {
        return "Activation: " + RedstoneActivation.label(
                RedstoneActivation.mode(enabled, false));
    }
    public static String animationLabel(boolean animated) {
        return animated ? "Animated" : "Static";
    }
    public static String speedLabel(int speed) {
        // The speed must be 0 to 2.
        return "Speed: " + new String[] {"Slow", "Normal", "Fast"}[speed];
    }
}
