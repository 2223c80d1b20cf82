/*
 * Hit-tests and labels an autopilot panel with two rows of four buttons: a speed row (actions
 * 7–10) and a heading row (actions 11–14). The column comes from (action - TOGGLE) % 4 and the row
 * from heading(), so both rows share the same x bounds.
 */
package com.evmevel.screen;

public final class SpeedAutopilotPanel
{
    public static final int TOGGLE = 7, DECREASE = 8, CAPTURE = 9, INCREASE = 10;
    public static final int HEADING_TOGGLE = 11, HEADING_DECREASE = 12,
        HEADING_CAPTURE = 13, HEADING_INCREASE = 14;
    /**
     * Pixel column bounds. For example, HEADING_CAPTURE (13) uses index 2, which gives x from 57
     * up to 102.
     */
    private static final int[] LEFT = {4, 32, 57, 105}, RIGHT = {29, 54, 102, 125};

    public static boolean control(int action)
    {
        return action >= TOGGLE && action <= HEADING_INCREASE;
    }

    public static boolean heading(int action)
    {
        return action >= HEADING_TOGGLE && action <= HEADING_INCREASE;
    }

    public static int left(int action)
    {
        return LEFT[(action - TOGGLE) % 4];
    }

    public static int right(int action)
    {
        return RIGHT[(action - TOGGLE) % 4];
    }

    public static int row(boolean heading, int height)
    {
        return heading ? height / 2 : 0;
    }

    public static int top(int action, int height)
    {
        // With height 128, speed buttons span y 30..62 and heading buttons span y 94..126.
        return row(heading(action), height) + height / 4 - 2;
    }

    public static int bottom(int action, int height)
    {
        return row(heading(action), height) + height / 2 - 2;
    }

    public static int action(int height, double x, double y)
    {
        // Buttons are scanned in id order, and the first hit is returned. Points outside every
        // button give -1.
        for (int action = TOGGLE; action <= HEADING_INCREASE; action++)
            if (x >= left(action) && x < right(action) &&
                y >= top(action, height) && y < bottom(action, height)) return action;
        return -1;
    }

    public static String label(int action, boolean enabled)
    {
        switch (action)
        {
        case TOGGLE: case HEADING_TOGGLE: return enabled ? "ON" : "OFF";
        case DECREASE: return "-10";
        case CAPTURE: return "Lock IAS";
        case INCREASE: return "+10";
        case HEADING_DECREASE: return "-5\u00b0";
        case HEADING_CAPTURE: return "Lock HDG";
        case HEADING_INCREASE: return "+5\u00b0";
        default: return "-10";
        }
    }

    public static String target(boolean heading, int setting)
    {
        // A setting of 0 shows "---". The sign is dropped. A heading shows |setting| - 1, so 91
        // gives "HDG  90°". Speed is read in tenths, so -1234 gives "IAS  123.4 kb/h".
        String value = setting == 0 ? "---" : heading ?
            Integer.toString(Math.abs(setting) - 1) :
            Math.abs(setting) / 10 + "." + Math.abs(setting) % 10;
        return heading ? "HDG  " + value + "\u00b0" : "IAS  " + value + " kb/h";
    }

    private SpeedAutopilotPanel() {}
}
