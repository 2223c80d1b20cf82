/*
 * Checks cycleLow and cycleHigh(value, other limit, step). Low stays within 1 to high - 2 and high
 * within low + 2 to 15, wrapping at either end.
 */
package com.evmevel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The wire limits a signal control's dialog cycles (job 15): Low and High stay two apart and wrap. */
class MountedControlDialogRulesTest {
    @Test
    void lowAndHighWrapWithinTheirRanges() {
        // 14 would exceed 15 - 2 = 13, so low wraps to 1.
        assertEquals(1, MountedControlDialog.cycleLow(13, 15, 1));
        // 0 is below 1, so low wraps to 15 - 2 = 13.
        assertEquals(13, MountedControlDialog.cycleLow(1, 15, -1));
        assertEquals(1, MountedControlDialog.cycleLow(6, 8, 1));
        // 16 is past 15, so high wraps to 3 + 2 = 5.
        assertEquals(5, MountedControlDialog.cycleHigh(3, 15, 1));
        // 4 is below 3 + 2 = 5, so high wraps to 15.
        assertEquals(15, MountedControlDialog.cycleHigh(3, 5, -1));
    }
}
