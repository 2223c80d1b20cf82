/*
 * Drives the game through scripted player actions and checks drawn frames for the chip text a
 * screen's Chip display shows. Each test passes legacy one flat list of actions and reads the
 * output that follows a chosen action, counted by occurrence. PICK_CHIP's four actions are spliced
 * into each script one by one, so they must stay in the order listed.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/** Legacy job 25 on screens: the chip of a reader shown by a screen's Chip display, seen through a drawn frame. */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class LegacyScreenChipJobsTest {
    /**
     * Held item: one data chip whose journal carries the title and the single page that the drawn
     * frames are expected to show.
     */
    private static final String JOURNAL = "hold data_chip 0 1 {ChipType:\"journal\",JournalTitle:\"Ship Log\",JournalPages:[\"Fuel low\"]}";
    /** In the screen dialog's list, opened at the top: the Chip category, then its one row. */
    private static final String[] PICK_CHIP = {"scroll 100 150 20", "click-at 100 93", "click-at 100 115", "close"};

    /** A chip slot beside a screen feeds its Chip display; a screen without a reader offers no Chip display. */
    @Test
    void screenShowsTheJournalOfTheChipInTheReaderBesideIt() throws Exception {
        // The second screen at 4 64 2 has no reader beside it, and its dialog is drawn before any
        // pick. The chip goes in by using the slot at 0 64 3 from the north while holding the
        // journal.
        String out = legacy("place programmable_viewscreen 0 64 2", "place data_chip_slot 0 64 3",
                "place programmable_viewscreen 4 64 2", JOURNAL, "use 0 64 3 north", "hold configurizer", "use 4 64 2",
                "scroll 100 150 20", "draw", "close", "use 0 64 2", PICK_CHIP[0], PICK_CHIP[1], PICK_CHIP[2], PICK_CHIP[3],
                "tick 2", "draw");
        assertTrue(after(out, "draw", 1).contains("text 78 93 \"+ Controls\""), out);
        assertFalse(after(out, "draw", 1).contains("+ Chip"), out);
        assertTrue(after(out, "draw", 2).contains("the tile at 0 64 2 shows \"Ship Log\", \"Fuel low\""), out);
        assertFalse(after(out, "draw", 2).contains("the tile at 4 64 2"), out);
    }

    /** A console's own chip deck refuses an access card and takes a data chip, which its Chip display shows. */
    @Test
    void consoleDeckTakesOnlyADataChip() throws Exception {
        // The same use, aimed at one spot on the console's top face, is tried first with the
        // access card and then with the journal chip.
        String deck = "use 0 64 2 up 0.78 0.1 0.76";
        String out = legacy("place programmable_console 0 64 2", "hold configurizer", "use 0 64 2", PICK_CHIP[0],
                PICK_CHIP[1], PICK_CHIP[2], PICK_CHIP[3], "hold access_card", deck, "tick 2", "draw", JOURNAL, deck,
                "tick 2", "draw");
        assertTrue(after(out, deck, 1).contains("server PASS"), out);
        assertTrue(after(out, "draw", 1).contains("the tile at 0 64 2 shows \"Insert a Data Chip\""), out);
        assertTrue(after(out, "draw", 2).contains("the tile at 0 64 2 shows \"Ship Log\", \"Fuel low\""), out);
    }
}
