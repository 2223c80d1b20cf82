/*
 * Holds the fixed geometry, labels and control ids for the vehicle coupler dialog, and builds each
 * control as a DialogControl placed relative to the dialog's left and top corner. Callers pass the
 * current state, such as the focused input text, inversion, articulation and latch mode, and get
 * back a fresh control whose label reflects that state. The joint and latch buttons share the row
 * at top + 126. When the manual latch is shown, the joint button shrinks to 116 wide so the latch
 * at x + 132 fits beside it.
 */
package com.evmevel.ui;

/** Layout of the vehicle coupler dialog. */
public final class CouplerDialog {
    public static final int WIDTH = 260;
    public static final int HEIGHT = 218;
    public static final String TITLE = "Vehicle Coupler";
    public static final String CHANNEL_LABEL = "Receive channels";
    public static final DialogStyle.Shell SHELL = DialogStyle.PORT;
    public static final int LABEL_X = 12;
    public static final int LABEL_Y = 60;
    public static final int STATUS_X = 12;
    public static final int STATUS_Y = 152;
    public static final int STATUS_HEIGHT = 9;
    public static final int STATUS_WIDTH = 236;

    /**
     * Ids handed to each DialogControl built below; REDSTONE is kept apart at 100, the same value
     * CredentialReaderDialog uses for its redstone tab.
     */
    public static final int CHANNELS = 0;
    public static final int POLARITY = 1;
    public static final int DONE = 2;
    public static final int JOINT = 3;
    public static final int LATCH = 4;
    public static final int REDSTONE = 100;

    /** Redstone top tab, shown as the open page. */
    public static DialogControl tab(int left, int top) {
        // The tab is built disabled, and DialogStyle.tabBody draws a disabled tab as the selected
        // one, which is how it shows as the open page.
        return new DialogControl(REDSTONE, DialogControl.Kind.TAB, left + 12, top + 32, 112, 20,
                "Redstone", false);
    }
    public static DialogControl channels(int left, int top, String focusedInput) {
        // The field's label carries the focused input text rather than a fixed caption.
        return new DialogControl(CHANNELS, DialogControl.Kind.FIELD, left + 12, top + 72, 236, 18, focusedInput, true);
    }
    public static DialogControl polarity(int left, int top, boolean inverted) {
        return new DialogControl(POLARITY, DialogControl.Kind.ACTIVATION, left + 12, top + 102, 236, 20,
                polarityLabel(inverted), true);
    }
    public static DialogControl joint(int left, int top, boolean jointed, boolean manualLatch) {
        // Example: with manualLatch the joint button spans x + 12 to x + 128, leaving a 4 px gap
        // before the latch button, which spans x + 132 to x + 248, the same right edge as the
        // 236-wide controls.
        return new DialogControl(JOINT, DialogControl.Kind.BUTTON, left + 12, top + 126, manualLatch ? 116 : 236, 20,
                jointLabel(jointed), true);
    }
    public static DialogControl latch(int left, int top, boolean engaged) {
        return new DialogControl(LATCH, DialogControl.Kind.BUTTON, left + 132, top + 126, 116, 20, latchLabel(engaged), true);
    }
    public static DialogControl done(int left, int top) {
        return new DialogControl(DONE, DialogControl.Kind.BUTTON, left + 12, top + 188, 236, 20, "Done", true);
    }

    public static String polarityLabel(boolean inverted) {
        // Passes activation mode 2 when inverted and 1 otherwise, and RedstoneActivation supplies
        // the text for that mode.
        return "Activation: " + RedstoneActivation.label(inverted ? 2 : 1);
    }

    public static String jointLabel(boolean articulation) {
        return "Articulation: " + (articulation ? "Yes" : "No");
    }

    public static String latchLabel(boolean engaged) {
        return engaged ? "Release Coupler" : "Engage Coupler";
    }

    private CouplerDialog() {
    }
}
