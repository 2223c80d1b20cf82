/*
 * Chooses route headings numbered 0 to 3, where (h + 2) & 3 is the reverse: lookahead picks a
 * distance from recent headings, and next resolves a bitmask of open headings.
 */
package com.evmevel.physics;

/** Shared waypoint selection policy. */
public final class WaypointRoute {
    public static final int END = -1;
    public static final int AMBIGUOUS = -2;

    public static final int LOOKAHEAD_CELLS = 6;
    private static final double CORNER_LOOKAHEAD = 2.5;
    private static final double STAIR_LOOKAHEAD = 4;

    private WaypointRoute() {
    }

    public static double lookahead(int[] headings, int count) {
        // A longer lookahead is used only for a staircase that alternates
        // between the first heading and one perpendicular heading.
        if (count < 3) return CORNER_LOOKAHEAD;
        int first = headings[0], previous = first, stairAxis = END, changes = 0;
        for (int i = 1; i < count; i++) {
            int heading = headings[i];
            if (heading != first && heading != stairAxis) {
                if (stairAxis >= 0 || (heading & 1) == (first & 1)) return CORNER_LOOKAHEAD;
                stairAxis = heading;
            }
            if (heading != previous) changes++;
            previous = heading;
        }
        // [0,1,0,1] has three changes and gets 4; [0,0,1,1] has one change and gets 2.5.
        return changes >= 2 ? STAIR_LOOKAHEAD : CORNER_LOOKAHEAD;
    }

    public static int next(int options, int facing, boolean continueStraight) {
        if (continueStraight) {
            if ((options & 1 << facing) != 0) return facing;
            // The reverse is dropped only when going straight was requested; options 0b1001 with
            // facing 1 leaves 0b0001, heading 0.
            options &= ~(1 << ((facing + 2) & 3));
        }
        return options == 0 ? END : Integer.bitCount(options) == 1 ? Integer.numberOfTrailingZeros(options) : AMBIGUOUS;
    }
}
