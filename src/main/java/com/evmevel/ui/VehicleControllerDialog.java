/*
 * Defines layout constants, label text and control factories for a tabbed vehicle controller
 * dialog with Vehicle, Redstone, Security and Flight pages. Each factory takes the panel's left
 * and top corner and hands panel-relative offsets to control, which turns them into an absolute
 * DialogControl. Rows along the bottom are placed from the panel height, so callers pass the same
 * width and height they got from width(viewport) and height(viewport).
 */
package com.evmevel.ui;

public final class VehicleControllerDialog {
    public static final DialogStyle.Shell SHELL = new DialogStyle.Shell(0xFF101820, 0xFF1B2B34, 26, 14, 10, 26);
    public static final String TITLE = "Vehicle Controller";
    public static final String NAME_LABEL = "Vehicle name";
    public static final String CHIP_HELP = "Attach a Data Chip Mount to write vehicle data.";
    public static final String SECURITY_HELP = "Configure the accepted card on the attached Access Card Mount. Leave the accepted card inserted to allow Taxi / Hover conversion. Removing it blocks new conversions. Park remains available.";
    /**
     * Page indices 0 to 3 index PAGE_LABELS, and a page's tab id is TAB_FIRST + page, so the
     * Flight tab gets id 93.
     */
    public static final int VEHICLE = 0;
    public static final int REDSTONE = 1;
    public static final int SECURITY = 2;
    public static final int FLIGHT = 3;
    public static final int TAB_FIRST = 90;
    /**
     * Control ids; mode controls use MODE_FIRST + mode, so the four modes get ids 10 to 13, below
     * NAME at 30.
     */
    public static final int DONE = 1;
    public static final int ACTIVATION = 4;
    public static final int MODE_FIRST = 10;
    public static final int NAME = 30;
    public static final int WRITE = 31;
    public static final int SECURITY_TOGGLE = 32;
    public static final int SAFE_PARK = 33;
    public static final int SCAN = 34;
    public static final int CONVERT = 35;
    public static final int TEXT_X = 14;
    public static final int NAME_LABEL_Y = 63;
    public static final int MODE_Y = 130;
    public static final int COUNT_Y = 144;
    public static final int WEIGHT_Y = 157;
    public static final int STATUS_Y = 174;
    public static final int FLIGHT_Y = 63;
    public static final int CHIP_HELP_Y = 100;
    public static final int SECURITY_LABEL_Y = 62;
    public static final int SECURITY_HELP_Y = 134;
    public static final int NAME_MAX_LENGTH = 40;
    public static final int TYPING_DELAY = 6;

    private static final String[] PAGE_LABELS = {"Vehicle", "Redstone", "Security", "Flight"};
    private static final String[] MODE_LABELS = {"Block / Park", "Taxi", "Hover", "Flight"};

    /**
     * Caps the panel at 380 by 260 and otherwise leaves 8 pixels on each side; for example, a
     * 300-pixel viewport gives a width of 284.
     */
    public static int width(int viewport) { return Math.min(380, viewport - 16); }
    public static int height(int viewport) { return Math.min(260, viewport - 16); }
    /**
     * Inner width after the TEXT_X margin on both sides; a 380-wide panel gives 352.
     */
    public static int contentWidth(int panel) { return panel - TEXT_X * 2; }
    /**
     * Mode rows are 22 apart starting at 136, so mode 3 sits at 202, which is 4 pixels below the
     * matching modeChannels field top of 132 + 3 * 22 = 198.
     */
    public static int modeLabelY(int mode) { return 136 + mode * 22; }
    public static String modeLabel(int mode) { return MODE_LABELS[mode]; }
    /**
     * Mode 0 reads "Park" on its button but "Block / Park" wherever modeLabel is used.
     */
    public static String modeButtonLabel(int mode) { return mode == 0 ? "Park" : modeLabel(mode); }
    public static DialogControl tab(int left, int top, int width, int page, int index, int tabs, int selected) {
        // The last tab takes up any width left over from rounding.
        int total = contentWidth(width), actual = (total - 4 * (tabs - 1)) / tabs;
        return control(TAB_FIRST + page, DialogControl.Kind.TAB, left, top, index * (actual + 4), 32, index == tabs - 1 ? total - index * (actual + 4) : actual, 20, PAGE_LABELS[page], selected != page);
    }

    public static DialogControl name(int left, int top, int width, String value) {
        // The name field and the Write button share the left half of the content area, and the 4
        // subtracted pixels leave a gap before the centre.
        return control(NAME, DialogControl.Kind.FIELD, left, top, 0, 76, contentWidth(width) / 2 - 4, 18, value, true);
    }
    public static DialogControl write(int left, int top, int width, boolean active) {
        return control(WRITE, DialogControl.Kind.BUTTON, left, top, 0, 100, contentWidth(width) / 2 - 4, 20, "Write Vehicle Chip", active);
    }
    public static DialogControl security(int left, int top, int width, boolean accepted, boolean active) {
        return control(SECURITY_TOGGLE, DialogControl.Kind.BUTTON, left, top, 0, 76, contentWidth(width), 20, securityLabel(accepted), active);
    }
    public static String securityLabel(boolean accepted) { return "Security: " + (accepted ? "ON" : "OFF"); }
    public static DialogControl receive(int left, int top, int width, String value) {
        // Uses id 0, which none of the named id constants uses.
        return control(0, DialogControl.Kind.FIELD, left, top, 0, 72, contentWidth(width), 18, value, true);
    }
    public static DialogControl activation(int left, int top, int width, int selected) {
        return control(ACTIVATION, DialogControl.Kind.BUTTON, left, top, 0, 94, contentWidth(width), 20, RedstoneActivation.label(selected), true);
    }
    public static DialogControl modeChannels(int left, int top, int width, int mode, String value) {
        return control(MODE_FIRST + mode, DialogControl.Kind.FIELD, left, top, 48, 132 + mode * 22, contentWidth(width) - 48, 16, value, true);
    }
    public static DialogControl mode(int left, int top, int width, int height, int mode) {
        // Splits the content width into three slots with two 4-pixel gaps; at width 380 each slot
        // is (352 - 8) / 3 = 114 wide, and slots start at 0, 118 and 236, all placed 58 above the
        // panel bottom.
        int buttonWidth = (contentWidth(width) - 8) / 3;
        return control(MODE_FIRST + mode, DialogControl.Kind.BUTTON, left, top, mode * (buttonWidth + 4), height - 58, buttonWidth, 20, modeButtonLabel(mode), true);
    }
    public static DialogControl scan(int left, int top, int width, int height) {
        int buttonWidth = (contentWidth(width) - 8) / 3;
        // Takes the first of the three bottom slots, the same row the mode buttons use.
        return control(SCAN, DialogControl.Kind.BUTTON, left, top, 0, height - 58, buttonWidth, 20, "Scan craft", true);
    }
    public static DialogControl convert(int left, int top, int width, int height, boolean securityInstalled) {
        // With security installed the button starts after the first slot and fills the rest, e.g.
        // x = 118 and width 234 at panel width 380; without it the button spans the whole row.
        int total = contentWidth(width), x = securityInstalled ? (total - 8) / 3 + 4 : 0;
        return control(CONVERT, DialogControl.Kind.BUTTON, left, top, x, height - 58, total - x, 20, securityInstalled ? "Assemble in Taxi Mode" : "Park as blocks", true);
    }
    public static DialogControl done(int left, int top, int width, int height, boolean hasSafePark) {
        int total = contentWidth(width);
        // Done sits 28 above the bottom and shrinks to the left half minus the 4-pixel gap when a
        // Safe Park button shares its row.
        return control(DONE, DialogControl.Kind.BUTTON, left, top, 0, height - 28, hasSafePark ? total / 2 - 4 : total, 20, "Done", true);
    }
    public static DialogControl safePark(int left, int top, int width, int height, boolean emergency) {
        // Takes the right half: at panel width 380, half is 176, so the button starts at 180 and
        // is 172 wide, ending exactly at 352.
        int half = contentWidth(width) / 2;
        return control(SAFE_PARK, DialogControl.Kind.BUTTON, left, top, half + 4, height - 28, half - 4, 20, emergency ? "Emergency Park" : "Safe Park", true);
    }

    private static DialogControl control(int id, DialogControl.Kind kind, int left, int top, int x, int y, int width, int height, String label, boolean active) {
        // Offsets are relative to the panel: x is measured from left + TEXT_X and y from top.
        return new DialogControl(id, kind, left + TEXT_X + x, top + y, width, height, label, active);
    }

    private VehicleControllerDialog() {}
}
