/*
 * Checks RampConfigurationPolicy. admit checks a Request against the scan face and the configure
 * permission. It returns an Admission that holds either adjusted choices or an error. Layout
 * errors reach any player, but other refusals show their message only to players allowed to
 * configure. execute runs an admitted request through a Transaction: choices are committed only
 * once recoverPrevious reports READY, and the outcome then carries activate's stage.
 */
package com.evmevel.ramp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmevel.ramp.RampConfigurationPolicy.Admission;
import com.evmevel.ramp.RampConfigurationPolicy.Outcome;
import com.evmevel.ramp.RampConfigurationPolicy.Request;
import com.evmevel.ramp.RampConfigurationPolicy.Stage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RampConfigurationPolicyRulesTest {
    /** A ramp facing north (2) from offset start/2 to -3 blocks, speed medium. */
    private static Request request(int start, int tread, int escalator, boolean vertical) {
        // Only start, tread, escalator and vertical vary between cases. -6 is in half blocks, like
        // start, which gives the -3 blocks.
        return new Request(start, -6, tread, true, false, 2, 0, false, 1, true, 0, escalator, false, vertical);
    }

    private static Admission admit(Request request, int scanFace, boolean mayConfigure) {
        return RampConfigurationPolicy.admit(request, scanFace, true, mayConfigure, false);
    }

    @Test
    void layoutRefusalsShowToAnyoneTheRestOnlyPastThePermission() {
        // A Y layout scanned on face 1 is refused with its message even without permission.
        assertEquals("Y layout needs a side-mounted controller", admit(request(0, 8, 0, true), 1, false).error);
        // Without permission, an otherwise valid request is refused with a null error.
        Admission denied = admit(request(0, 8, 0, false), 2, false);
        assertFalse(denied.accepted());
        assertNull(denied.error);
        assertEquals("Tread size must be 1, 2, 4, 8 or 16 pixels", admit(request(0, 3, 0, false), 2, true).error);
        // Even Integer.MIN_VALUE gets the offset message, so the range check holds at the int
        // limit.
        assertEquals("Offsets must be -16 to 16 blocks", admit(request(Integer.MIN_VALUE, 8, 0, false), 2, true).error);
    }

    @Test
    void escalatorsStartAtZeroAndYLayoutsFaceTheirScan() {
        // An escalator asked to start at 4 comes back with startHalf 0; its direction stays 2.
        Request escalator = admit(request(4, 8, 1, false), 2, true).choices;
        assertEquals(0, escalator.startHalf);
        assertEquals(2, escalator.direction);
        // For a Y layout the direction is taken from the scan face, 5, not the requested 2.
        assertEquals(5, admit(request(4, 8, 0, true), 5, true).choices.direction);
    }

    @Test
    void choicesAreCommittedOnlyAfterRecovery() {
        List<Request> committed = new ArrayList<>();
        // Recovery is still PENDING: commitChoices is never called and the outcome reports
        // PENDING.
        Outcome pending = execute(Stage.PENDING, Stage.READY, committed);
        assertFalse(pending.choicesCommitted);
        assertEquals(Stage.PENDING, pending.activation);
        assertTrue(committed.isEmpty());
        // Recovery is READY: choices are committed once even though activation is then REFUSED.
        // The committed list is shared with the call above, so its single entry comes from this
        // call.
        Outcome refused = execute(Stage.READY, Stage.REFUSED, committed);
        assertTrue(refused.choicesCommitted);
        assertEquals(Stage.REFUSED, refused.activation);
        assertEquals(1, committed.size());
    }

    /**
     * Builds a Transaction that returns fixed stages and records every commitChoices call in
     * committed.
     */
    private static Outcome execute(Stage recovery, Stage activation, List<Request> committed) {
        return RampConfigurationPolicy.execute(admit(request(0, 8, 0, false), 2, true), new RampConfigurationPolicy.Transaction() {
            @Override public Stage recoverPrevious() { return recovery; }
            @Override public void commitChoices(Request choices) { committed.add(choices); }
            @Override public Stage activate() { return activation; }
        });
    }
}
