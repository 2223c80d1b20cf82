/*
 * Checks clicks that the client's pick steers into the mod. The controller installed for the
 * selection either answers a use on the client and sends a mod message, reported as "client
 * SUCCESS, server not asked", or leaves the use to the game. Each test builds the structure,
 * drives uses, attacks or held keys with ticks between them, and reads the pick line, the tile NBT
 * or the refusal text from the transcript.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Legacy jobs whose clicks reach the mod through the client's pick and the controller its selection installs
 * (client/OffsetTrapdoorController), played in the Forge launcher, each with the mistake the mod refuses.
 */
class LegacyPickJobsTest {
    /**
     * Shared setup for the arm tests: a block at y 72 anchors two gear extenders placed up below
     * it at y 71 and 70. The lower one is then used and given 40 ticks.
     */
    private static final String[] STOWED_ARM = { "place programmable_block 0 72 4", "place gear_extender 0 71 4 up",
            "place gear_extender 0 70 4 up", "tick 5", "use 0 70 4", "tick 40" };

    /** Job 11: nine canopies pair into one owned at its far end; a click there goes to the owner as MessageCanopyUse. */
    @Test
    void farCanopyOpensThroughItsMessage() throws Exception {
        List<String> actions = new ArrayList<>();
        // Canopies stand at x 0 to 8 on row z 4. The uses aim into 0 64 5, and the pick reports 8
        // 64 5.
        for (int x = 0; x < 9; x++) actions.add("place canopy " + x + " 64 4");
        actions.addAll(List.of("tick 5", "hold programmable_block", "use 0 64 5", "tick 20", "show 8 64 5", "hold air",
                "use 0 64 5", "tick 20", "show 8 64 5"));
        String out = legacy(actions.toArray(new String[0]));
        // The second use of 0 64 5 is the empty-hand one, which the controller answers on the
        // client.
        assertTrue(after(out, "use 0 64 5", 2).contains("pointing at 8 64 5 south\n  client SUCCESS, server not asked"), out);
        // The mistake: with a block item in hand the message uses nothing.
        assertTrue(after(out, "show 8 64 5", 1).contains("Open:0b"), out);
        // The second show follows the empty-hand use and 20 ticks.
        assertTrue(after(out, "show 8 64 5", 2).contains("Open:1b"), out);
    }

    /** Job 14: the door is used through MessageSegmentedDoorUse, also while it moves; a block item is placed instead. */
    @Test
    void segmentedDoorIsUsedThroughItsMessage() throws Exception {
        // Two door blocks are stacked at y 64 and 65. The door is used and shown after 10 ticks,
        // then used again and shown after 40 ticks, and finally a programmable_block is used on
        // it.
        String out = legacy("place segmented_door 0 64 4", "place segmented_door 0 65 4", "tick 2", "use 0 64 4", "tick 10",
                "show 0 64 4", "use 0 64 4", "tick 40", "show 0 64 4", "hold programmable_block", "use 0 64 4",
                "show 0 64 5");
        assertTrue(after(out, "use 0 64 4", 1).contains("client SUCCESS, server not asked"), out);
        assertTrue(after(out, "show 0 64 4", 1).contains("SegmentedOpen:1b"), out);
        assertTrue(after(out, "show 0 64 4", 2).contains("SegmentedOpen:0b"), out);
        // The mistake: the controller leaves a block item to the game, which places it against the door.
        assertTrue(after(out, "show 0 64 5", 1).contains("evmevel:programmable_block"), out);
    }

    /** Job 15: a sliding trapdoor's leaf is clicked where it lies, in the next cell; beside it the click meets the ground. */
    @Test
    void slidLeafIsClickedWhereItLies() throws Exception {
        // The configurizer's click 2 and click -1 set the trapdoor up before an empty hand opens
        // it from above. After 20 ticks, uses aim into the cells on either side at y 64.
        String out = legacy("place programmable_trapdoor 0 64 4", "tick 2", "hold configurizer", "use 0 64 4", "click 2",
                "click -1", "hold air", "use 0 64 4 up", "tick 20", "use 0 64 3 up", "show 0 64 4", "use 0 64 5 up",
                "tick 20", "show 0 64 4");
        // Aiming into 0 64 3 falls through to the ground below it, 0 63 3, so the door stays open.
        assertTrue(after(out, "use 0 64 3 up", 1).contains("pointing at 0 63 3 up"), out);
        assertTrue(after(out, "show 0 64 4", 1).contains("open=true"), out);
        // Aiming into 0 64 5 is picked as the trapdoor at 0 64 4, and the show that follows
        // reports it closed.
        assertTrue(after(out, "use 0 64 5 up", 1).contains("pointing at 0 64 4 up"), out);
        assertTrue(after(out, "show 0 64 4", 2).contains("open=false"), out);
    }

    /** Job 42: no cockpit where its parts overlap a block; the screen button raises the screens; the dialog sets a screen. */
    @Test
    void cockpitScreensRiseAndTakeTheirSettings() throws Exception {
        // The cockpit at 10 65 4 has the block at 10 66 4 over it. The one at 0 65 4 is built, and
        // a use at 1 65 4 with hit 0.71875 0.6875 0.128 presses its screen button.
        String out = legacy("place programmable_block 10 66 4", "place cockpit 10 65 4", "place cockpit 0 65 4",
                "use 1 65 4 up 0.71875 0.6875 0.128", "tick 20", "show 0 65 4", "hold configurizer", "use 0 65 4",
                "click 7", "click 17", "click 12", "show 0 65 4");
        assertTrue(after(out, "place cockpit 10 65 4", 1).contains("FAIL: minecraft:air"), out);
        assertTrue(after(out, "show 0 65 4", 1).contains("CockpitScreenLift:{Target:1b"), out);
        // The second show, after the dialog's clicks 7, 17 and 12, holds the saved settings of
        // screen_left.
        assertTrue(after(out, "show 0 65 4", 2).contains("{Id:\"screen_left\",Texture:69,BottomRows:3,Rows:3,Speed:1,Gate:0,Animated:0b"), out);
    }

    /** Job 45: a stowed swing arm takes a landing plate only at its end socket, through MessageModularGearUse. */
    @Test
    void swingArmTakesALandingPlateAtItsEndSocket() throws Exception {
        // The arm is configured with click 3, then used and given 60 ticks. The plate is used
        // first on the arm's cell and then on its north face at 0.5 0.5 -0.0625, and a last
        // empty-hand use is followed by 60 ticks.
        String out = legacy("place programmable_block 0 70 4", "place gear_swing_arm 0 69 4 up", "tick 5",
                "hold configurizer", "use 0 69 4", "click 3", "close", "hold air", "use 0 69 4", "tick 60",
                "hold landing_plate", "use 0 69 4", "use 0 69 4 north 0.5 0.5 -0.0625", "hold air", "use 0 69 4",
                "tick 60", "show 0 69 4");
        // The third plain use of 0 69 4 is the plate aimed at the arm's body, which is refused
        // with the hint.
        assertTrue(after(out, "use 0 69 4", 3).contains("Click the visible end socket to attach landing gear"), out);
        assertTrue(after(out, "show 0 69 4", 1).contains("GearKind:\"PLATE\""), out);
    }

    /** Job 46: a held track attaches to the stowed arm's outward end, not to its side. */
    @Test
    void trackAttachesToTheArmsOutwardEnd() throws Exception {
        List<String> actions = new ArrayList<>(List.of(STOWED_ARM));
        actions.addAll(List.of("hold compact_track 0 2", "use 0 71 4", "use 0 71 4 down 0.5 0.0 0.5", "tick 5",
                "show 0 71 4", "show 0 69 4"));
        String out = legacy(actions.toArray(new String[0]));
        // The first use of 0 71 4 is refused. The next one, on the down face at 0.5 0.0 0.5,
        // attaches the track.
        assertTrue(after(out, "use 0 71 4", 1).contains("Click the outward end of the extended arm to attach a Track"), out);
        assertTrue(after(out, "show 0 71 4", 1).contains("GearKind:\"TRACK\""), out);
        // The track's own block, shown at 0 69 4, reports assembled=true.
        assertTrue(after(out, "show 0 69 4", 1).contains("evmevel:compact_track[assembled=true"), out);
    }

    /** Job 47: a carried block is dug through MessageArmPayloadDig only while the left button stays down. */
    @Test
    void carriedBlockIsDugWhileTheButtonIsHeld() throws Exception {
        // A block at 0 68 4 is taken as the arm's payload, and 100 ticks pass after the arm is
        // used. A single pickaxe attack follows, then the attack key is held for 150 ticks and
        // released.
        String out = legacy("place programmable_block 0 70 4", "place gear_swing_arm 0 69 4 up",
                "place programmable_block 0 68 4 up", "tick 5", "hold configurizer", "use 0 69 4", "click-at 326 144",
                "close", "hold air", "use 0 69 4", "tick 100", "hold minecraft:diamond_pickaxe",
                "attack 0 68 3 south 0.5 0.8 0.8", "tick 5", "show 0 69 4", "keys attack", "tick 150", "keys", "tick 5",
                "show 0 69 4", "entities");
        // The arm rests at 45 degrees, so its payload stays carried; a click alone breaks nothing.
        assertTrue(after(out, "show 0 69 4", 1).contains("ArmPayload:{Blocks:"), out);
        // After the held button, the second show has no ArmPayload, and the dropped block lies in
        // the world as an item entity.
        assertTrue(!after(out, "show 0 69 4", 2).contains("ArmPayload:"), out);
        assertTrue(after(out, "entities", 1).contains("EntityItem"), out);
    }
}
