/*
 * maxScroll, thumbHeight and thumbY work together for a scrollbar: the scroll position maps
 * linearly onto the track space the thumb leaves free, and scrollForDrag inverts that mapping.
 */
package com.evmevel.ui;

/**
 * Pure input mathematics for dialog paging and scrolling.
 */
public final class DialogInput {
    private DialogInput() {}

    /** Finite page rotation in either direction. */
    public static int cycle(int current, int count, int step) {
        // floorMod keeps negative steps in range, so cycle(0, 4, -1) is 3; a zero count throws
        // ArithmeticException.
        return Math.floorMod(current + step, count);
    }

    public static int maxScroll(int itemCount, int visibleRows) {
        return Math.max(0, itemCount - visibleRows);
    }

    public static int thumbHeight(int trackHeight, int visibleRows, int itemCount) {
        // The thumb shrinks with the list but never below 8 px. A 100 px track showing 5 of 20
        // rows gives 25; with no more items than rows it fills the track.
        return Math.max(8, trackHeight * visibleRows / Math.max(visibleRows, itemCount));
    }

    public static int thumbY(int trackY, int trackHeight, int thumbHeight, int clampedScroll, int maxScroll) {
        // Math.max(1, ...) avoids dividing by zero when nothing scrolls.
        return trackY + (trackHeight - thumbHeight) * clampedScroll / Math.max(1, maxScroll);
    }

    /**
     * Positive wheel movement reveals earlier rows, negative reveals later rows.
     */
    public static int wheel(int clampedScroll, int maxScroll, int wheelDelta) {
        // Only the sign of the delta counts, so each wheel event moves exactly one row.
        int rows = wheelDelta > 0 ? -1 : wheelDelta < 0 ? 1 : 0;
        return Math.max(0, Math.min(maxScroll, clampedScroll + rows));
    }

    public static int scrollForDrag(int mouseY, int trackY, int trackHeight, int thumbHeight,
                                    int maxScroll, int grabOffset) {
        int range = trackHeight - thumbHeight;
        if (maxScroll <= 0 || range <= 0) return 0;
        int desiredTop = Math.max(0, Math.min(range, mouseY - trackY - grabOffset));
        // Example: track 100, thumb 20, the mouse 40 px below the track top with offset 0, and
        // maxScroll 16 give 40 * 16 / 80 = 8.
        return Math.round(desiredTop * (float) maxScroll / range);
    }
}
