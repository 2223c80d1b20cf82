/*
 * Checks ResourcePortSettings. parseThroughput turns dialog text into a limit: 0 for blank text,
 * null for anything it refuses. placed builds a new port's faces from its facing. Bad facings,
 * transfer values and faces are rejected with IllegalArgumentException.
 */
package com.evmevel.ports;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evmevel.ports.ResourcePortSettings.Face;

import org.junit.jupiter.api.Test;

/** The port dialog's throughput field and a placed port's faces (job 50). */
class ResourcePortSettingsRulesTest {
    @Test
    void throughputIsBlankOrAPositiveWholeNumber() {
        // Blank text gives 0L, yet typed 0 is refused with null, so null alone marks bad input.
        assertEquals(0L, ResourcePortSettings.parseThroughput("  "));
        assertEquals(250L, ResourcePortSettings.parseThroughput(" 250 "));
        assertNull(ResourcePortSettings.parseThroughput("-5"));
        assertNull(ResourcePortSettings.parseThroughput("0"));
        // This is one more than Long.MAX_VALUE, so it is refused instead of wrapping around.
        assertNull(ResourcePortSettings.parseThroughput("9223372036854775808"));
        // The length is checked before trimming.
        assertNull(ResourcePortSettings.parseThroughput(" ".repeat(17) + "250"));
    }

    @Test
    void placedPortTakesInOnItsFacingAndGivesOutOpposite() {
        // Facing 2 makes face 2 the input and face 3 the output; every other face is disabled.
        Face[] faces = ResourcePortSettings.placed(2).faces();
        assertArrayEquals(new Face[] {Face.DISABLED, Face.DISABLED, Face.INPUT, Face.OUTPUT, Face.DISABLED, Face.DISABLED}, faces);
        assertEquals("", ResourcePortSettings.placed(2).throughputText());
        // Faces are indexed 0 to 5, so 6 is rejected.
        assertThrows(IllegalArgumentException.class, () -> ResourcePortSettings.placed(6));
        assertThrows(IllegalArgumentException.class, () -> ResourcePortSettings.placed(0).withTransfer(-1L, false, ResourcePortSettings.OnTexture.REDSTONE));
        assertThrows(IllegalArgumentException.class, () -> ResourcePortSettings.placed(0).withFace(1, null));
    }
}
