package com.evmevel.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A signal control's four detents and the detent a linked control takes from a level (job 15). */
class SignalControlDataRulesTest {
    @Test
    void detentsSpanTheLimitsAndLevelsFindTheNearest() {
        int[] levels = new int[4];
        for (int step = 0; step < 4; step++) levels[step] = SignalControlData.levelForStep(step, 3, 15);
        assertEquals("[0, 3, 9, 15]", java.util.Arrays.toString(levels));
        assertEquals(10, SignalControlData.levelForStep(2, 5, 15));
        assertEquals(1, SignalControlData.stepForLevel(5, 3, 15));
        // 12 lies as near to 9 as to 15: the lower detent wins.
        assertEquals(2, SignalControlData.stepForLevel(12, 3, 15));
        assertEquals(3, SignalControlData.stepForLevel(14, 3, 15));
    }
}
