/*
 * Holds the geometry of a vehicle status panel: a 2x2 grid of mode buttons, an autopilot strip,
 * and a footer with Next and Emergency. Two fixed instances cover full and half (height ≤ 64)
 * panels. target maps a pointer position to a mode or action id, and buttonColor shades a mode
 * from an enabled bitmask and the active mode.
 */
package com.evmevel.screen;

public final class VehicleStatusLayout
{
    public static final int WIDTH = 128;
    public static final int PARK = 0, TAXI = 1, HOVER = 2, FLIGHT = 3, MODE_COUNT = 4;
    /**
     * Action ids continue after mode ids 0–3, so target returns a single id space.
     */
    public static final int AUTOPILOT = 4, NEXT = 5, EMERGENCY = 6;
    public static final int ENABLED_COLOR = 0xFF495C69, DISABLED_COLOR = 0xFF333B41,
        ACTIVE_COLOR = 0xFF37D8AD;
    private static final String[] LABELS = {"Park", "Taxi", "Hover", "Flight"};

    /**
     * FULL has its autopilot strip at y 19..32, mode rows starting at 36 (18 high with a 3 gap),
     * and its footer at 111..124.
     */
    private static final VehicleStatusLayout FULL =
        new VehicleStatusLayout(19, 32, 36, 18, 3, 111, 124);
    private static final VehicleStatusLayout HALF =
        new VehicleStatusLayout(1, 12, 15, 12, 2, 52, 63);

    private final int modeTop, modeHeight, gap;
    public final int autopilotTop, autopilotBottom;
    public final int footerTop, footerBottom;

    private VehicleStatusLayout(int autopilotTop, int autopilotBottom, int modeTop,
        int modeHeight, int gap, int footerTop, int footerBottom)
    {
        this.autopilotTop = autopilotTop;
        this.autopilotBottom = autopilotBottom;
        this.modeTop = modeTop;
        this.modeHeight = modeHeight;
        this.gap = gap;
        this.footerTop = footerTop;
        this.footerBottom = footerBottom;
    }

    public static VehicleStatusLayout forHeight(int height)
    {
        return height <= 64 ? HALF : FULL;
    }

    public static String label(int mode)
    {
        return LABELS[mode];
    }

    public static String fuelText(int fuel, int capacity)
    {
        // Empty when capacity ≤ 0. Otherwise, for example, 250 of 1000 gives "Fuel 25%  250 mB".
        return capacity <= 0 ? "" :
            "Fuel " + Math.round(100.0 * fuel / capacity) + "%  " + fuel + " mB";
    }

    /**
     * Even modes use the left column and odd modes the right, and mode / 2 picks the row. In FULL,
     * FLIGHT (3) spans x 66..122 and y 57..75.
     */
    public int left(int mode)  { return (mode & 1) == 0 ? 6 : 66; }
    public int right(int mode) { return left(mode) + 56; }
    public int top(int mode)   { return modeTop + (mode / 2) * (modeHeight + gap); }
    public int bottom(int mode) { return top(mode) + modeHeight; }
    public int centerX(int mode) { return (left(mode) + right(mode)) / 2; }
    public int centerY(int mode) { return (top(mode) + bottom(mode)) / 2; }
    /**
     * Bit n enables mode n. For example, mask 0b0101 enables Park and Hover.
     */
    public boolean enabled(int mask, int mode) { return (mask & (1 << mode)) != 0; }
    public int buttonColor(int mask, int mode, int active)
    {
        // Disabled takes precedence, so an active but disabled mode still uses DISABLED_COLOR.
        return !enabled(mask, mode) ? DISABLED_COLOR :
            mode == active ? ACTIVE_COLOR : ENABLED_COLOR;
    }

    public int target(double x, double y)
    {
        // Modes are checked first, then the autopilot strip, then the footer. The footer gap at x
        // 48..52 returns -1.
        for (int mode = PARK; mode <= FLIGHT; mode++)
            if (x >= left(mode) && x < right(mode) &&
                y >= top(mode) && y < bottom(mode)) return mode;
        if (y >= autopilotTop && y < autopilotBottom && x >= 6 && x < 122)
            return AUTOPILOT;
        if (y >= footerTop && y < footerBottom)
        {
            if (x >= 6 && x < 48) return NEXT;
            if (x >= 52 && x < 122) return EMERGENCY;
        }
        return -1;
    }
}
