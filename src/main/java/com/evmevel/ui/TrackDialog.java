/*
 * Supplies fixed sizes, status-area geometry, text and two button descriptors for the Track Block
 * dialog without drawing anything. Callers pass the dialog's left and top corner and get
 * positioned Control objects back. The ids STYLE and DONE tell the two buttons apart. The status
 * text picks arm-mounted, mounted or plain wording.
 */
package com.evmevel.ui;

import com.evmevel.gear.track.core.TrackVisualState;

/// Screen-free descriptors and text for the Track Block dialog.
public final class TrackDialog {
    public static final int WIDTH = 280;
    public static final int HEIGHT = 146;

    public static final int STYLE = 0;
    public static final int DONE = 4;

    public static final int STATUS_X = 12;
    public static final int STATUS_Y = 70;
    public static final int STATUS_WIDTH = 256;
    public static final int STATUS_LINES = 4;
    public static final int STATUS_LINE_HEIGHT = 9;

    public static final String TITLE = "Track";
    private static final String[] STYLES = {"Compact", "Armoured", "Bogie"};

    private TrackDialog() { }

    public static int styles() {
        return STYLES.length;
    }

    public static String styleLabel(int selected) {
        // selected must lie in 0 to styles()-1; any other index throws
        // ArrayIndexOutOfBoundsException.
        return "Style: " + STYLES[selected];
    }

    public static String status(boolean armMounted, TrackVisualState appearance) {
        if (armMounted) return "Mounted on an arm";
        // Any set side bit or a TOP or TOP_HIGH mount counts as mounted, so sideMask 0 with mount
        // TOP gives "Mounted Track ready".
        return appearance.sideMask != 0
                || appearance.mount == TrackVisualState.Mount.TOP
                || appearance.mount == TrackVisualState.Mount.TOP_HIGH
                ? "Mounted Track ready" : "Track ready";
    }

    public static String failed(String error) {
        return "ERROR: " + error;
    }

    /// A selector/button is just a button with a wide real hit-rectangle.
    public static final class Control extends DialogControl {
        private Control(int id, int x, int y, String label, boolean enabled) {
            super(id, x, y, 200, 20, label, false, enabled);
        }
    }

    public static Control style(int left, int top, int value, boolean enabled) {
        return new Control(STYLE, left + 40, top + 40, styleLabel(value), enabled);
    }

    public static Control done(int left, int top) {
        return new Control(DONE, left + 40, top + 116, "Done", true);
    }
}
