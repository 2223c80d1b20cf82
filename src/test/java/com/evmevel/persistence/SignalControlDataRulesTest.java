/*
 * Checks SignalControlData's mapping between detent steps and levels for given low and high wire
 * limits.
 */
package com.evmevel.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SignalControlDataRulesTest {
    @Test
    void detentsSpanTheLimitsAndLevelsFindTheNearest() {
        assertEquals(0, SignalControlData.levelForStep(0, 5, 15));
        assertEquals(10, SignalControlData.levelForStep(2, 5, 15));
        // Medium lies midway, rounded down.
        assertEquals(6, SignalControlData.levelForStep(2, 4, 9));
        // 13 is nearer to 15 than to the midpoint 10, so it maps to step 3.
        assertEquals(3, SignalControlData.stepForLevel(13, 5, 15));
        // A level as near to two detents keeps the lower one.
        assertEquals(0, SignalControlData.stepForLevel(2, 4, 8));
        assertEquals(1, SignalControlData.stepForLevel(5, 4, 8));
    }
}
