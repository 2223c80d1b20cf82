/*
 * Builds the page for an observer dialog with Observer and Redstone tabs and a Done button. The
 * Redstone view holds a receive-channel label and field, an activation row placed on the
 * DriveDialog grid, and a Transmitter button placed by InlineTransmissionDialog. The Observer view
 * holds a scan-mode button and two status label rows. The static label helpers produce the mode,
 * activation, power and radius texts.
 */
package com.evmevel.ui;

import com.evmevel.ui.DialogControl.Kind;

public final class ObserverDialog {
    public static final int OBSERVER = 20, REDSTONE = 21, ACTIVATION = 1, RECEIVE = 6, DONE = 7;
    public static final int TRANSMITTER = 90, SCAN = 92, RECEIVE_LABEL = 93, STATUS = 94, RADIUS = 95;
    public static final String[] UNPOWERED = {"Silent dish awaits", "Bring power beneath its base", "Maps wake with the dawn"};
    private ObserverDialog() {}
    public static DialogPage page(ProgrammableDialogLayout panel, boolean redstone,
            boolean radar, boolean activation, String receive) {
        int x = panel.listX;
        int y = panel.top;
        int width = panel.width - 24;
        // Each tab is tabWidth - 2 wide and the second starts tabWidth later, which leaves a 2 px
        // gap between them.
        int tabWidth = (panel.width - 22) / 2;
        DialogPage.Builder page = new DialogPage.Builder()
                .add(OBSERVER, Kind.TAB, x, y + 30, tabWidth - 2, 18, "Observer", redstone)
                .add(REDSTONE, Kind.TAB, x + tabWidth, y + 30, tabWidth - 2, 18, "Redstone", !redstone)
                .add(DONE, Kind.BUTTON, panel.controlsX, panel.doneY, 154, 20, "Done", true);
        // A tab is enabled only while its view is not the one shown.
        if (redstone) {
            page.add(RECEIVE_LABEL, Kind.LABEL, x, y + 54, width, 9, "Receive channels", true)
                    .add(RECEIVE, Kind.FIELD, x, y + 68, width, 18, receive, true)
                    .add(ACTIVATION, Kind.BUTTON, x, y + DriveDialog.rowY(panel.height, true, 0),
                            width, DriveDialog.height(panel.height), activationLabel(activation), true)
                    .add(TRANSMITTER, Kind.BUTTON, InlineTransmissionDialog.x(panel.left, panel.width), y + 126,
                            InlineTransmissionDialog.width(panel.width), 20, "Transmitter...", true);
        } else {
            // The STATUS and RADIUS labels are created with empty text at y + 100 and y + 150.
            page.add(SCAN, Kind.BUTTON, x, y + 62, width, 20, scanLabel(radar), true)
                    .add(STATUS, Kind.LABEL, x, y + 100, width, 9, "", true)
                    .add(RADIUS, Kind.LABEL, x, y + 150, width, 9, "", true);
        }
        return page.build();
    }
    public static String activationLabel(boolean enabled) {
        return "Activation: " + RedstoneActivation.label(RedstoneActivation.mode(enabled, false));
    }
    public static String scanLabel(boolean radar) { return radar ? "Mode: Scanning" : "Mode: Idle"; }
    public static String powerLabel(boolean scanning) {
        return "RF connected \u00b7 " + (scanning ? "Scanning" : "Idle");
    }
    public static String radiusLabel(int radius) { return "Scanning radius: " + radius + " blocks"; }
}
