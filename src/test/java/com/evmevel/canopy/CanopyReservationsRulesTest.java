/*
 * Plays a long canopy opening, blocks its handed-back middle cell with stone, tries to close it,
 * then clears the cell and closes it. The canopy's state is read with show after each stage.
 */
package com.evmevel.canopy;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CanopyReservationsRulesTest {
    /**
     * An open long canopy hands its middle cell back; a block there keeps it from closing until the cell is clear. The
     * open canopy is clicked from the north, where its shell has slid to (upright panels at z 4, 3 and 2).
     */
    @Test
    void closingWaitsForItsReleasedCell() throws Exception {
        String out = legacy("place long_canopy 3 64 4", "use 3 64 4", "tick 20", "show 3 64 5",
                "place minecraft:stone 3 64 5", "use 3 64 2 north", "tick 20", "show 3 64 6", "break 3 64 5", "use 3 64 2 north",
                "use 3 64 2 north", "tick 20", "show 3 64 5");
        assertTrue(after(out, "show 3 64 5", 1).contains("minecraft:air"), out);
        // The canopy's data is read at 3 64 6, one block south of the blocked cell.
        String waiting = after(out, "show 3 64 6", 1);
        assertTrue(waiting.contains("WaitingForReservations:1b") && waiting.contains("Progress:1.0f"), out);
        String closed = after(out, "show 3 64 5", 2);
        // After the clearing, the canopy block is back in the cell at 3 64 5 with progress 0.
        assertTrue(closed.contains("evmevel:long_canopy") && closed.contains("Progress:0.0f"), out);
    }
}
