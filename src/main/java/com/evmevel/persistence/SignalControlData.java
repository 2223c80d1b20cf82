/*
 * Maps a signal control's four steps to output levels between a low and a high bound, and maps a
 * level back to the nearest step.
 */
package com.evmevel.persistence;

/** The four detents of a signal control: off, low, medium (midway, rounded down) and high. */
public final class SignalControlData {
    public static final int STEPS = 4;

    private SignalControlData() {
    }

    public static int levelForStep(int step, int low, int high) {
        switch (step) {
            case 0: return 0;
            case 1: return low;
            case 2: return low + (high - low) / 2;
            // Any step outside 0..2, negative ones included, gives high; with low 3 and high 14,
            // step 2 gives 3 + 11/2 = 8.
            default: return high;
        }
    }

    /** The step whose level lies nearest; a tie keeps the lower step. */
    public static int stepForLevel(int level, int low, int high) {
        int best = 0;
        for (int step = 1; step < STEPS; step++) {
            if (Math.abs(levelForStep(step, low, high) - level) < Math.abs(levelForStep(best, low, high) - level)) {
                best = step;
            }
        }
        return best;
    }
}
