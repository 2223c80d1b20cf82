/*
 * Holds labels and control builders for a 280x232 mounted-control panel with buttons for base
 * height, tilt, direction, size or type, and low and high limits. Each builder returns
 * DialogControls placed relative to the panel's left and top. Each label helper turns a stored
 * integer into text, using arithmetic or a fixed array. The cycle helpers keep low at 1 or more,
 * high at 15 or less, and high at least 2 above low.
 */
package com.evmevel.ui;

import com.evmevel.persistence.SignalControlData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MountedControlDialog {
    public static final int PANEL_WIDTH = 280, PANEL_HEIGHT = 232;
    public static final int HEIGHT = 9, TILT = 10, DIRECTION = 11, SIZE = 12, TYPE = 13;
    public static final int LOW = 7, HIGH = 8;
    public static final int TYPE_COUNT = 3, LOW_MINIMUM = 1;
    public static final int HIGH_MAXIMUM = 15;
    public static final int LIMIT_LABEL_Y = 160, LIMIT_HINT_Y = 174;
    public static final String LIMIT_HINT = "Click to cycle four levels";
    private MountedControlDialog() {}
    /**
     * Each step adds 2 px, so a value of 3 reads "+6 px", and 0 reads "Standard".
     */
    public static String heightLabel(int value) {
        return "Base height: " + (value == 0 ? "Standard" : "+" + value * 2 + " px");
    }
    /**
     * Each step adds 15 degrees, so 2 reads "30 deg", and 0 reads "Flat".
     */
    public static String tiltLabel(int value) {
        return "Tilt: " + (value == 0 ? "Flat" : value * 15 + " deg");
    }
    /**
     * The value must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static String directionLabel(int value) {
        return new String[] {"Forward", "Right", "Backward", "Left"}[value];
    }
    /**
     * The twin flag picks the word pair; 0 gives the smaller word and any other size gives the
     * larger one.
     */
    public static String sizeLabel(boolean twin, int size) {
        return "Size: " + (twin
                ? (size == 0 ? "Small" : "Large")
                : (size == 0 ? "Compact" : "Industrial"));
    }
    /**
     * Uses the same position and id slot as the size row in typeControl, at top + 64 with full
     * width.
     */
    public static DialogControl sizeControl(int left, int top, boolean twin, int size) {
        return new DialogControl(SIZE, left + 14, top + 64, 252, 20,
                sizeLabel(twin, size), false, true);
    }
    /**
     * The type must be 0 to 2, which matches TYPE_COUNT.
     */
    public static String typeLabel(int type) {
        return "Type: " + new String[] {"Standard", "Twin", "Grip"}[type];
    }
    public static String lowLabel(int low) { return "Low: " + low; }
    public static String highLabel(int high) { return "High: " + high; }
    /**
     * Shows the level that SignalControlData.levelForStep gives for step 2 between low and high.
     */
    public static String detentLabel(int low, int high) {
        return "Off 0 / Medium " + SignalControlData.levelForStep(2, low, high);
    }
    /**
     * Keeps low at least 2 below high.
     */
    public static int lowMaximum(int high) {
        return high - 2;
    }
    public static int highMinimum(int low) { return low + 2; }
    /**
     * Shifts low to a zero base and cycles over lowMaximum - 1 + 1 values; with high 8, low can
     * take the 6 values from 1 to 6.
     */
    public static int cycleLow(int low, int high, int direction) {
        return LOW_MINIMUM + DialogInput.cycle(low - LOW_MINIMUM,
                lowMaximum(high) - LOW_MINIMUM + 1, direction);
    }
    /**
     * Works the same way from highMinimum; with low 5, the minimum is 7, the count is 9 and high
     * ranges from 7 to 15.
     */
    public static int cycleHigh(int low, int high, int direction) {
        int minimum = highMinimum(low);
        return minimum + DialogInput.cycle(high - minimum, HIGH_MAXIMUM - minimum + 1, direction);
    }
    public static DialogControl typeControl(int left, int top, int type) {
        return new DialogControl(TYPE, left + 14, top + 64, 252, 20,
                typeLabel(type), false, true);
    }
    /**
     * Two 122 px buttons at left + 14 and left + 144 share the row at top + 132, leaving an 8 px
     * gap between them.
     */
    public static List<DialogControl> limitControls(int left, int top, int low, int high) {
        return Collections.unmodifiableList(Arrays.asList(
                new DialogControl(LOW, left + 14, top + 132, 122, 20,
                        lowLabel(low), false, true),
                new DialogControl(HIGH, left + 144, top + 132, 122, 20,
                        highLabel(high), false, true)));
    }
    /**
     * Height spans the full 252 px row at top + 92; tilt and direction share the half-width row
     * below it at top + 116.
     */
    public static List<DialogControl> controls(int left, int top, int height, int tilt,
            int direction) {
        return Collections.unmodifiableList(Arrays.asList(
                new DialogControl(HEIGHT, left + 14, top + 92, 252, 20,
                        heightLabel(height), false, true),
                new DialogControl(TILT, left + 14, top + 116, 122, 20,
                        tiltLabel(tilt), false, true),
                new DialogControl(DIRECTION, left + 144, top + 116, 122, 20,
                        directionLabel(direction), false, true)));
    }
}
