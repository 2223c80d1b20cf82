/*
 * Runs one launcher session through LauncherRun.port that places blocks, uses the configurizer,
 * merges two slabs and prints the result of each step. The output is captured once in @BeforeAll
 * and shared by every test. Each test reads only the text after a given action, so the tests do
 * not depend on their order.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The port started in its host stand-in as NeoForge starts it, driven by a player's actions. */
class EvmeVelBootstrapTest {
    private static String output;

    @BeforeAll
    static void start() throws Exception {
        // Block 1 64 2 is used before the configurizer is held; block 0 64 2 gets the finish its
        // Finish 5 search leaves. The click at 126 97 picks the row the search shows.
        output = port(
                "place programmable_block 0 64 2",
                "place programmable_block 1 64 2",
                "use 1 64 2",
                "hold configurizer",
                "use 0 64 2",
                "type -1 Finish 5",
                "click-at 126 97",
                "close",
                "show 0 64 2",
                "show 1 64 2",
                "place programmable_slab 0 64 4 down",
                "place programmable_slab 0 64 4 down",
                "show 0 64 4");
    }

    @Test
    void configurizerDialogSavesTheChosenFinish() {
        // An empty hand opens no dialog: the cube's dialog wants the configurizer.
        assertTrue(after(output, "use 1 64 2").contains("client PASS, server PASS"), output);
        // With the configurizer held, the cube's own screen opens.
        assertTrue(after(output, "use 0 64 2").contains("opened NativeCubeScreen"), output);
        // The searched finish is saved as housing texture 5.
        assertTrue(after(output, "show 0 64 2").contains("housingTexture:5"), output);
        // The untouched block keeps housing texture 0; the comma ends the value so a longer number
        // cannot match.
        assertTrue(after(output, "show 1 64 2").contains("housingTexture:0,"), output);
    }

    @Test
    void slabPlacedOnAProgrammableSlabMergesIntoAFullBlock() {
        // Placing a second down slab on the first turns that position into a full programmable
        // block.
        assertTrue(after(output, "show 0 64 4").contains("Block{evmevel:programmable_block}"), output);
    }

    @Test
    void jeiLoadsTheMachinePlugin() {
        // The whole line is matched exactly, including four categories and the infusing category's
        // counts of 2 recipes and 1 catalyst.
        assertTrue(output.contains("JEI plugin NativeMachineJeiPlugin: 4 categories; evmevel:infusing: 2 recipes, 1 catalysts"), output);
    }
}
