/*
 * Calls CouplerInput's methods directly in fixed orders to check how a manual lock and a loaded
 * override interact with redstone samples.
 */
package com.evmevel.coupler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CouplerInputRulesTest {
    @Test
    void manualLockHoldsUntilARedstoneEdge() {
        CouplerInput input = new CouplerInput();
        // Inverted, no signal asks for a lock.
        assertTrue(input.requested(false, true));
        // A sample with both flags false reports no lock, unlike the inverted request just above.
        assertFalse(input.sample(false, false));
        input.manual(true);
        assertTrue(input.sample(false, false));
        // A new level is answered from redstone at once; the next sample drops the override.
        assertFalse(input.requested(true, true));
        assertTrue(input.overridden());
        assertFalse(input.sample(true, true));
        assertFalse(input.overridden());
    }

    @Test
    void aLoadedOverrideSurvivesTheFirstSample() {
        CouplerInput input = new CouplerInput();
        // read puts the input into the overridden state before any sample is taken.
        input.read(true, true);
        assertTrue(input.sample(true, true));
        assertTrue(input.overridden());
    }
}
