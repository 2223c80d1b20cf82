/*
 * Builds the chair and connected-seat dialog pages from a dialog origin, and supplies the label
 * text for their height and angle controls. The constants fix the dialog sizes, the control ids
 * and the preview and model placement coordinates.
 */
package com.evmevel.ui;

/**
 * Toolkit-neutral coordinates and controls for the seat dialogs.
 */
public final class SeatDialogLayout
{
    public static final int CHAIR_WIDTH = 256;
    public static final int CHAIR_HEIGHT = 210;
    public static final int CONNECTED_WIDTH = 260;
    public static final int CONNECTED_HEIGHT = 134;

    /**
     * Control ids; chair style buttons use their style index as id, from 0 to styles.length - 1.
     */
    public static final int JOIN = 6;
    public static final int HEIGHT = 11;
    public static final int ANGLE = 12;
    public static final int DONE = 10;
    public static final int PREVIEW = 20;
    public static final int LEGS = 21;
    public static final int PREVIEW_X = 151;
    public static final int PREVIEW_Y = 26;
    public static final int PREVIEW_WIDTH = 92;
    public static final int PREVIEW_HEIGHT = 109;
    public static final int MODEL_X = 169;
    public static final int MODEL_Y = 57;
    public static final float MODEL_SCALE = 3.5F;
    public static final int SELECTED_X = 141;
    public static final int SELECTED_Y = 31;
    public static final int CHOICE_STEP = 24;

    /**
     * Height labels indexed by a height value of 0-2; any other index throws
     * ArrayIndexOutOfBoundsException in chairHeight and connected.
     */
    private static final String[] CHAIR_HEIGHTS = { "Low (-2 px)", "Middle", "High (+2 px)" };
    private static final String[] CONNECTED_HEIGHTS = { "Low (-2 px)", "Default", "High (+2 px)" };

    private SeatDialogLayout() {}

    /**
     * Stacks one button per style 24 px apart, so style i sits at top + 25 + 24i; the height
     * button and the angle slider share the row at top + 151.
     */
    public static DialogPage chair(int left, int top, int height, int angle, String[] styles, String done, String preview)
    {
        DialogPage.Builder result = new DialogPage.Builder();
        for (int i = 0; i < styles.length; i++)
            result.add(i, DialogControl.Kind.BUTTON, left + 14, top + 25 + CHOICE_STEP * i, 126, 20, styles[i], true);
        result.add(HEIGHT, DialogControl.Kind.BUTTON, left + 14, top + 151, 112, 20, chairHeight(height), true);
        result.add(ANGLE, DialogControl.Kind.SLIDER, left + 130, top + 151, 112, 20, angleText(angle), true);
        result.add(DONE, DialogControl.Kind.BUTTON, left + 154, top + 175, 88, 20, done, true);
        result.add(PREVIEW, DialogControl.Kind.LABEL, left + 159, top + 33, 80, 8, preview, true);
        return result.build();
    }

    public static DialogPage connected(int left, int top, boolean joined, int height, String done)
    {
        return new DialogPage.Builder()
                .add(JOIN, DialogControl.Kind.BUTTON, left + 14, top + 30, 232, 20, "Join: " + (joined ? "On" : "Off"), true)
                .add(HEIGHT, DialogControl.Kind.BUTTON, left + 14, top + 57, 232, 20, "Height: " + CONNECTED_HEIGHTS[height], true)
                .add(LEGS, DialogControl.Kind.LABEL, left + 14, top + 84, 232, 8, "Default legs: +1 px", true)
                .add(DONE, DialogControl.Kind.BUTTON, left + 14, top + 100, 232, 20, done, true)
                .build();
    }

    /**
     * Each angle step is 45 degrees, e.g. angle 3 shows "Angle: 135°".
     */
    public static String angleText(int angle) { return "Angle: " + angle * 45 + "\u00b0"; }

    public static String chairHeight(int height) { return "Height: " + CHAIR_HEIGHTS[height]; }
}
