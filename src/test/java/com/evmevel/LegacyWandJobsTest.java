/*
 * Scripts a use with another mod's wand against a segmented door, with door items in hotbar slot 2
 * and the wand in slot 1. It checks that the door is unchanged, a cell appears to its north and
 * one door item is spent, then that an empty-handed use still opens the door.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 61's Better Builders Wands part: a builder's wand (another mod's item) held at the mod's blocks. */
class LegacyWandJobsTest {
    /** A segmented door lets a wand's click through to the wand, which places a cell; an empty hand still opens it. */
    @Test
    void segmentedDoorLeavesWandClickToTheWand() throws Exception {
        String out = legacy("place segmented_door 5 64 4", "tick 2", "show 5 64 4", "slot 2", "hold segmented_door 0 3",
                "slot 1", "hold betterbuilderswands:wand_stone", "use 5 64 4 north", "tick 30", "show 5 64 4",
                "show 5 64 3", "inventory", "hold air", "use 5 64 4", "tick 30", "show 5 64 4");
        // The client's controller asks the server (no door message), the door stays as it was, the wand placed a cell.
        assertTrue(after(out, "use 5 64 4 north").contains("client SUCCESS, server SUCCESS"), out);
        // Every line but the first of the door's first two shows must match.
        assertEquals(after(out, "show 5 64 4").lines().skip(1).toList(), after(out, "show 5 64 4", 2).lines().skip(1).toList(), out);
        // Slot 2 held three door items, so two left means the wand spent exactly one on the cell.
        assertTrue(after(out, "show 5 64 3").contains("SegmentedDoorTile") && after(out, "inventory").contains("slot 2: 2 evmevel:segmented_door"), out);
        assertTrue(after(out, "use 5 64 4").contains("server not asked") && after(out, "show 5 64 4", 3).contains("SegmentedOpen:1b"), out);
    }
}
