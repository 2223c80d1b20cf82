/*
 * Builds the control page for a waypoint dialog with General and Redstone tabs. It places the tabs
 * and Done first, adds the controls for whichever page is shown at offsets from x and y, and uses
 * the static helpers to write the current values into the labels.
 */
package com.evmevel.ui;

public final class WaypointDialog {
    public static final int WIDTH = 300, HEIGHT = 282;
    public static final DialogStyle.Shell STYLE = new DialogStyle.Shell(0xEE171B23, 0, 0, 14, 12, 24);
    public static final int GENERAL = 100, REDSTONE = 101, DONE = 1, AUTO = 3;
    public static final int DIRECT = 4, STOP = 5, DEPART = 6, HOVER = 7;
    public static final int TRANSMITTER = 90, DELAY = 91, OUTPUT = 92;
    public static final int DELAY_LABEL = 93, OUTPUT_LABEL = 94;
    private static final String[] MODES = {"Park", "Taxi", "Hover"};

    public static DialogPage page(int x, int y, int height, boolean redstone, boolean sidedChannels,
            boolean auto, boolean direct, int stop, int depart, int hover, boolean autoFlight,
            String delay, String channels) {
        // Width 272 is WIDTH 300 minus 14 on each side; two 134-wide tabs with a 4-pixel gap span
        // x + 14 to x + 286.
        int left = x + 14, width = 272, half = 134;
        // Each tab is enabled only while its page is not the one shown.
        DialogPage.Builder controls = new DialogPage.Builder()
                .add(GENERAL, DialogControl.Kind.TAB, left, y + 32, half, 20, "General", redstone)
                .add(REDSTONE, DialogControl.Kind.TAB, x + 18 + half, y + 32, half, 20, "Redstone", !redstone)
                .add(DONE, DialogControl.Kind.BUTTON, left, y + height - 32, width, 20, "Done", true);
        if (redstone) {
            // With sided channels a Transmitter button takes the place of the label and channel
            // field, at the same y + 70.
            if (sidedChannels) {
                controls.add(TRANSMITTER, DialogControl.Kind.BUTTON, left, y + 70, width, 20, "Transmitter...", true);
            } else {
                controls.add(OUTPUT_LABEL, DialogControl.Kind.LABEL, left, y + 56, width, 9, "Transmit channels", true)
                        .add(OUTPUT, DialogControl.Kind.FIELD, left, y + 70, width, 18, channels, true);
            }
            controls.add(DIRECT, DialogControl.Kind.BUTTON, left, y + 140, width, 20, directLabel(direct), true);
        } else {
            // Panels under 260 high pack the Stop, Depart and Hover rows 24 apart from y + 120,
            // instead of 26 apart from y + 126.
            boolean compact = height < 260;
            controls.add(AUTO, DialogControl.Kind.BUTTON, left, y + 64, width, 20, automaticLabel(auto), true)
                    .add(DELAY_LABEL, DialogControl.Kind.LABEL, left, y + 101, width - 108, 9, "Delay (ticks; 20 = 1s)", true)
                    .add(DELAY, DialogControl.Kind.FIELD, x + 180, y + 96, 104, 18, delay, true)
                    .add(STOP, DialogControl.Kind.BUTTON, left, y + (compact ? 120 : 126), width, 20, stopLabel(stop), true)
                    .add(DEPART, DialogControl.Kind.BUTTON, left, y + (compact ? 144 : 152), width, 20, departLabel(depart), true)
                    .add(HOVER, DialogControl.Kind.SLIDER, left, y + (compact ? 168 : 178), width, 20, hoverLabel(hover), autoFlight);
        }
        return controls.build();
    }

    public static String automaticLabel(boolean value) { return "Auto departure: " + (value ? "On" : "Off"); }
    public static String directLabel(boolean value) { return "Direct signal to vehicle: " + (value ? "On" : "Off"); }
    /**
     * Stop and depart modes must be 0, 1 or 2 to index MODES.
     */
    public static String stopLabel(int mode) { return "Stopped mode: " + MODES[mode]; }
    public static String departLabel(int mode) { return "Departure mode: " + MODES[mode]; }
    public static String hoverLabel(int height) { return "Hover height: " + height + " blocks"; }
    private WaypointDialog() {}
}
