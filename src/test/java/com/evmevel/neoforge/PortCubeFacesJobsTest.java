/*
 * Places two programmable blocks side by side along x and gives each the configurizer setting
 * behind click 3. It then checks the second drawn frame for how the placeholder texture spans
 * their joined north and south faces.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 1 of the port: two programmable blocks side by side join their side faces in the drawn frame. */
class PortCubeFacesJobsTest {
    @Test
    void anEastWestPairJoinsItsNorthAndSouthFaces() throws Exception {
        // Each block gets the same dialog click; a draw, five ticks and a second draw follow.
        String output = port("place programmable_block 3 64 2", "place programmable_block 4 64 2", "hold configurizer",
                "use 3 64 2", "click 3", "close", "use 4 64 2", "click 3", "close", "draw", "tick 5", "draw");
        // The second draw is read, after the five ticks.
        String drawn = after(output, "draw", 2);
        // The west block's lines run from its own header up to the east block's header.
        String west = drawn.substring(drawn.indexOf("3 64 2 evmevel:programmable_block"), drawn.indexOf("4 64 2 evmevel:programmable_block"));
        // The east block's lines run from its header to the end of the frame.
        String east = drawn.substring(drawn.indexOf("4 64 2 evmevel:programmable_block"));
        // Fit on the 2x1 joined face: each block shows its half across, the middle half of v; the north face, seen from
        // the north, has the east block on its left.
        assertTrue(west.contains("solid north light 0/15 evmevel:block/placeholder [u 0.50-1.00 v 0.25-0.75]"), drawn);
        assertTrue(east.contains("solid north light 0/15 evmevel:block/placeholder [u 0.00-0.50 v 0.25-0.75]"), drawn);
        // From the south the west block is on the left, so it takes the lower half of u.
        assertTrue(west.contains("solid south light 0/15 evmevel:block/placeholder [u 0.00-0.50 v 0.25-0.75]"), drawn);
    }
}
