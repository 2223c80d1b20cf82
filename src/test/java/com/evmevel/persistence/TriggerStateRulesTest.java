/*
 * Checks TriggerState.visibleSlot(bands, exact level, current level). It picks slot 0 to 3 from an
 * exact level, or from "any signal" when the exact level is -1, with or without bands.
 */
package com.evmevel.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TriggerStateRulesTest {
    @Test
    void visibleSlotFollowsExactLevelOrBands() {
        // An exact level shows the on slot only at that level, 0 included.
        assertEquals(3, TriggerState.visibleSlot(false, 0, 0));
        assertEquals(0, TriggerState.visibleSlot(false, 0, 5));
        // The exact level wins over bands: 7 is not 1, so the result is slot 0 rather than the
        // band slot for 7.
        assertEquals(0, TriggerState.visibleSlot(true, 1, 7));
        // Any signal, without bands: off at 0, on above.
        assertEquals(0, TriggerState.visibleSlot(false, -1, 0));
        assertEquals(3, TriggerState.visibleSlot(false, -1, 1));
        // Bands: 0, 1-5, 6-10, 11-15.
        assertEquals(1, TriggerState.visibleSlot(true, -1, 5));
        assertEquals(2, TriggerState.visibleSlot(true, -1, 6));
        assertEquals(3, TriggerState.visibleSlot(true, -1, 11));
    }
}
