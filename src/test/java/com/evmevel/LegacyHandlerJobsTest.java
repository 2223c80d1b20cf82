/*
 * Checks two canopy handlers through one script. A player walks into a closed canopy, and then a
 * block item is used against a front canopy glass; the test asserts where the player stops and
 * that no block appears.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 11's canopy handlers on Forge's bus: the collision a canopy adds and the block items it turns away. */
class LegacyHandlerJobsTest {
    /** A closed canopy stops a player walking into it; a front canopy glass denies another block's item. */
    @Test
    void canopyCollidesAndDeniesBlockItems() throws Exception {
        String out = legacy("place canopy 0 64 4", "command tp 0.5 64 9.5", "look 180 0", "keys forward", "tick 40",
                "keys", "entities", "place front_canopy_glass 4 64 4", "hold programmable_block", "use 4 64 4",
                "show 4 64 5");
        // Yaw 180 faces the player toward negative z, from z 9.5 toward the canopy at z 4. After
        // 40 ticks of walking, the player must have stopped at z 6.30.
        assertTrue(after(out, "entities").contains("EntityPlayerMP #0 at 0.50 64.00 6.30"), out);
        assertTrue(after(out, "use 4 64 4").contains("client PASS, server PASS")
                && after(out, "show 4 64 5").contains("minecraft:air"), out);
    }
}
