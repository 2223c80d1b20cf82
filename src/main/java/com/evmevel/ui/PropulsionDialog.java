/*
 * Builds the controls for one of two propulsion dialog pages through DialogPage.Builder: a General
 * and a Redstone tab, a caption, and a Done button on both. The general page (0) adds a texture
 * picker and particle, shape and join buttons; any other page value gives the redstone layout of a
 * channel field, activation, brightness and particle-threshold rows.
 */
package com.evmevel.ui;

/** Layout and ordering for the propulsion dialog pages. */
public final class PropulsionDialog {
    public static final int PICK = 110;
    public static final int CHANNELS = 111;
    public static final int CAPTION = 112;

    private PropulsionDialog() {
    }

    /**
     * Spans the panel width less 24 at top + 68, starting with the draft text.
     */
    public static DialogControl channels(ProgrammableDialogLayout p, String draft) {
        return new DialogControl(CHANNELS, DialogControl.Kind.FIELD, p.listX, p.top + 68,
                p.width - 24, 18, draft, true);
    }

    public static DialogPage page(ProgrammableDialogLayout p, int page, int particles, boolean programmable,
                                  int shape, boolean connected, boolean join, boolean inverted,
                                  boolean analog, int threshold, String draft, boolean valid) {
        DialogPage.Builder b = new DialogPage.Builder();
        // Two tabs split the panel width less 22; the open page's tab is disabled.
        int tab = (p.width - 22) / 2;
        b.add(100, DialogControl.Kind.TAB, p.listX, p.top + 30, tab - 2, 18, "General", page != 0);
        b.add(101, DialogControl.Kind.TAB, p.listX + tab, p.top + 30, tab - 2, 18, "Redstone", page != 1);
        // Done is enabled only while valid is true.
        b.add(1, DialogControl.Kind.BUTTON, p.controlsX, p.doneY, 154, 20, "Done", valid);
        b.add(112, DialogControl.Kind.LABEL, p.listX, p.top + 54, p.width - 24, 9,
                page == 0 ? "Wall texture" : "Receive channels", true);
        if (page == 0) {
            // The picker (id 110, PICK) is sized to whole 22-pixel rows, at least 2: a 230-high
            // panel gives (230 - 98) / 22 = 6 rows, 132 pixels.
            b.add(110, DialogControl.Kind.PICKER, p.listX, p.top + 64, p.listWidth,
                    Math.max(2, (p.height - 98) / 22) * 22, "", true);
            // particles indexes a four-label array, so it must be 0-3; shape likewise must be 0-2.
            b.add(2, DialogControl.Kind.BUTTON, p.controlsX, p.top + 64, 154, 20,
                    "Particles: " + (new String[]{"Off", "Light", "Medium", "Heavy"})[particles], true);
            if (programmable) b.add(4, DialogControl.Kind.BUTTON, p.controlsX, p.top + 88, 154, 20,
                    "Shape: " + (new String[]{"Block", "Hexagon", "Wedge"})[shape], true);
            // Join moves up into the shape button's row when that button is absent.
            if (connected) b.add(3, DialogControl.Kind.BUTTON, p.controlsX, p.top + (programmable ? 112 : 88), 154, 20,
                    "Join: " + (join ? "On" : "Off"), true);
        } else {
            b.add(channels(p, draft));
            // The label uses activation mode 2 when inverted, otherwise 1.
            b.add(16, DialogControl.Kind.ACTIVATION, p.listX, p.top + 96, p.width - 24, 20,
                    "Activation: " + RedstoneActivation.label(inverted ? 2 : 1),
                    true);
            b.add(5, DialogControl.Kind.BUTTON, p.listX, p.top + 120, p.width - 24, 20,
                    analog ? "Brightness: Signal" : "Brightness: On/Off", true);
            b.add(6, DialogControl.Kind.BUTTON, p.listX, p.top + 144, p.width - 24, 20,
                    "Particles at level: " + threshold, true);
        }
        return b.build();
    }
}
