/*
 * Runs one survival session with telescopic landing on before all tests, then checks slices of its
 * transcript. It covers large doors, the landing gear, the yoke screen, canopies and the rocket
 * thruster. Tests pick readings by counting repeats of an action. Inserting a "gui", "show" or
 * "use" step that matches one already checked shifts which reading later tests get.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Port jobs whose breaks lay in the port's own code, played through the NeoForge launcher as a survival player. */
class PortOwnBreaksJobsTest {
    private static String output;

    @BeforeAll
    static void play() throws Exception {
        // The six iron blocks at y 63 from x 19 to 24 lie under the doors at 20 64 2 and 23 64 2.
        // The door at 20 64 12 has no such blocks and must fail.
        output = port(Map.of("evmevel.telescopicLanding", "true"),
                // 18: two large doors made sliding and joined; one with no floor is refused
                "place minecraft:iron_block 19 63 2", "place minecraft:iron_block 20 63 2", "place minecraft:iron_block 21 63 2",
                "place minecraft:iron_block 22 63 2", "place minecraft:iron_block 23 63 2", "place minecraft:iron_block 24 63 2",
                "place large_programmable_door 20 64 12", "place large_programmable_door 20 64 2",
                "place large_programmable_door 23 64 2", "hold configurizer",
                "use 20 64 2", "click 0", "click 4", "click 5", "tick 2", "use 23 64 2", "click 0", "click 4", "click 5", "tick 2",
                "use 20 64 2", "gui", "close", "show 19 64 2", "hold minecraft:air", "use 20 64 2", "tick 30", "show 23 64 2",
                // 45: a click with a block in hand leaves the gear; an empty-hand click extends it
                "place landing_gear 40 64 2", "tick 3", "hold minecraft:iron_block", "use 40 64 2", "tick 20", "show 40 64 2",
                "hold minecraft:air", "use 40 64 2", "tick 20", "show 40 64 2",
                // 24: an empty hand opens the yoke's rows; a bad channel list is refused
                "place yoke_screen 60 64 2", "use 60 64 2", "click 3", "type 7 Gear", "type 8 3,,", "click 2", "show 60 64 2",
                "type 8 3", "click 2", "show 60 64 2", "close",
                // 29: the canopy opens on its front cell; the space visor does not open
                "place canopy 80 64 2", "place space_visor_2x1 84 64 2", "use 80 64 2", "use 84 64 2", "tick 20",
                "show 80 64 3", "show 84 64 2",
                // 22 (last: the plume's particles need an atlas the stand-in lacks): the configurizer's edit of a
                // rocket thruster in survival; a bad channel list leaves Done inactive
                "place rocket_thruster 100 64 2", "hold configurizer", "use 100 64 2", "type 3 Finish 5", "click-at 126 97",
                "click 4", "click 6", "click 1", "type 3 2,,", "gui", "type 3 7", "click 2", "show 100 64 2");
    }

    @Test
    void largeDoorKeepsItsSlidingMotionAndOpensWithTheDoorItJoined() {
        assertTrue(after(output, "place large_programmable_door 20 64 12", 1).contains("FAIL"), output);
        // The first "gui" is the reopened door dialog after its clicks, so it shows the saved
        // Sideways motion. The door at 23 64 2 reads open=true after the joined door at 20 64 2 is
        // used by hand.
        assertTrue(after(output, "gui", 1).contains("\"Motion: Sideways\""), output);
        assertTrue(after(output, "show 19 64 2", 1).contains("SpaceDoorSliding:1b"), output);
        assertTrue(after(output, "show 19 64 2", 1).contains("LargeDoorJoin:1b"), output);
        assertTrue(after(output, "show 23 64 2", 1).contains("open=true"), output);
    }

    @Test
    void emptyHandClickExtendsTheTelescopicGear() {
        assertTrue(after(output, "show 40 64 2", 1).contains("extended=false"), output);
        // The first "use 40 64 2" is made holding an iron block and the second with an empty hand.
        // Only the second is checked for client SUCCESS. The extended state is shown after each
        // use, with 20 ticks between.
        assertTrue(after(output, "use 40 64 2", 2).contains("client SUCCESS"), output);
        assertTrue(after(output, "show 40 64 2", 2).contains("extended=true"), output);
    }

    @Test
    void anyoneEditsTheYokeRows() {
        assertTrue(after(output, "use 60 64 2", 1).contains("opened NativeScreenScreen"), output);
        // The first show follows the channel list 3,, and keeps the default label Item 1. The
        // second follows the list 3 and saves label Gear with channel 3.
        assertTrue(after(output, "show 60 64 2", 1).contains("Label:\"Item 1\""), output);
        assertTrue(after(output, "show 60 64 2", 2).contains("Label:\"Gear\",LevelChannels:[I;3]"), output);
    }

    @Test
    void canopyOpensAndTheSpaceVisorStaysShut() {
        assertTrue(after(output, "show 80 64 3", 1).contains("Open:1b"), output);
        // The space visor's use returns server PASS and the visor stays Open:0b. The canopy's open
        // state is read from its front cell at 80 64 3, not from the placed cell.
        assertTrue(after(output, "use 84 64 2", 1).contains("server PASS"), output);
        assertTrue(after(output, "show 84 64 2", 1).contains("Open:0b"), output);
    }

    @Test
    void survivalConfigurizerEditsTheRocketThruster() {
        // The second "gui" is taken after 2,, was typed as the channel list, so Done is inactive.
        // Typing 7 then lets click 2 save, seen as RedstoneChannels:[I;7].
        assertTrue(after(output, "gui", 2).contains("\"Done\" (inactive)"), output);
        String saved = after(output, "show 100 64 2", 1);
        assertTrue(saved.contains("PropulsionSideTexture:5,") && saved.contains("ParticleLevel:1,"), output);
        assertTrue(saved.contains("PropulsionJoin:0b") && saved.contains("RedstoneChannels:[I;7]"), output);
    }
}
