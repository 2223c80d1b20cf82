/*
 * Plays one long scripted session through the host launcher, with telescopic landing and automatic
 * landing-gear conversion switched on, and then checks slices of its single transcript. The script
 * runs once before any test. Each test reads the text that after returns for a given action,
 * counting repeats of that action from one. The tests count occurrences of "gui", "show 0 64 2",
 * "player" and "use 18 64 2". Inserting or moving a step that repeats one of those actions
 * therefore shifts the slice that every later check reads.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Port jobs that need a player's other actions (sneaking, game mode, stacks with data, aiming, walking, redstone), run through the host launcher. */
class PortLauncherJobsTest {
    /**
     * Transcript of the whole scripted session. start writes it once and the tests only read it.
     * It is also every assertion's failure message, so a failing check prints the full run.
     */
    private static String output;

    /**
     * Runs once before the test methods, so all tests share one world and one player. Held items,
     * sneak state and game mode carry from one block of steps into the next. That is why blocks
     * that change them end with sneak off or mode survival.
     */
    @BeforeAll
    static void start() throws Exception {
        // Job 32's old wheels exist, and convert, only with these options.
        output = port(Map.of("evmevel.telescopicLanding", "true", "evmevel.autoConvertLandingGear", "true"),
                // 12: a trigger on channel 5; the tab's Medium transmitter, its channel editor by sneak-use
                "place programmable_trigger_block 0 64 2",
                "hold configurizer",
                "use 0 64 2",
                "click-at 304 49",
                "type -1 5",
                "click -2",
                "hold tab 1",
                "sneak on",
                "use-item",
                "tick 1",
                "type 0 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,60,61,62,63,64,65",
                "click -1",
                "gui",
                "type 0 5",
                "click -1",
                "sneak off",
                "use-item",
                "tick 3",
                "show 0 64 2",
                // 10: a block of redstone beside the trigger
                "place minecraft:redstone_block 1 64 2",
                "tick 2",
                "show 0 64 2",
                // 27: an unbranded chip cannot be the master; a branded one programs the card
                "place data_chip_programmer 4 64 2",
                "hold data_chip",
                "hold tab 83 slot 1",
                "use 4 64 2",
                "slot 30",
                "slot 0",
                "slot 30",
                "slot 31",
                "slot 1",
                "tick 1",
                "gui",
                "hold tab 91 slot 2",
                "slot 32",
                "slot 0",
                "tick 1",
                "click 7",
                "tick 5",
                "close",
                "show 4 64 2",
                // 35: sneak-use in survival wears the helmet; in creative it opens the editor
                "hold programmable_helmet",
                "sneak on",
                "use-item",
                "player",
                "mode creative",
                "hold programmable_boots",
                "use-item",
                "tick 1",
                "type 0 Finish 5",
                "click-at 150 75",
                "close",
                "player",
                "mode survival",
                "sneak off",
                // 25: an arm with nothing to hang on is refused; the alignifier grabs a hung one by aiming at it and drags it while the player turns
                "place programmable_display_arm 8 64 5",
                "place programmable_block 8 64 1",
                "place programmable_display_arm 8 64 2",
                "hold alignifier",
                "use 8 64 2",
                "turn 30 -10",
                "tick 3",
                "release",
                "show 8 64 2",
                // 49: walking onto the plate presses it; walking on past it lets it go
                "place programmable_pressure_plate 12 64 2",
                "keys forward",
                "tick 8",
                "show 12 64 2",
                "tick 20",
                "keys",
                "tick 30",
                "show 12 64 2",
                // 30: pasting with an empty clipboard is refused; sneak-use copies a block's settings, use pastes them
                "place programmable_block 16 64 2",
                "place programmable_block 18 64 2",
                "hold configurizer",
                "use 16 64 2",
                "type -1 Finish 5",
                "click-at 126 97",
                "close",
                "hold duplifier",
                "use 18 64 2",
                "sneak on",
                "use 16 64 2",
                "sneak off",
                "use 18 64 2",
                "show 18 64 2",
                // 32: an old trigger's single channel through the port's load; old wheel stacks in the inventory become
                // modular parts, but not one whose old tag holds a key the conversion does not know
                "place programmable_trigger_block 20 64 2 {RedstoneChannel:7}",
                "show 20 64 2",
                "hold landing_gear{BlockEntityTag:{GearSize:1,Unknown:1}} slot 3",
                "hold landing_gear{BlockEntityTag:{GearSize:1,ExtensionPixels:8}} 2 slot 4",
                "tick 21",
                "player");
    }

    @Test
    void handheldTransmitterRefusesSixtyFiveChannelsAndTogglesItsChannel() {
        // The first "gui" dump is taken right after the sixty-five-channel list is submitted with
        // click -1. The editor is still titled Transmitter Channels and still holds the typed
        // list, which is how the refusal shows. The first "show 0 64 2" comes after channel 5 was
        // entered and reads ChannelLevel:15.
        assertTrue(after(output, "gui", 1).contains("Transmitter Channels"), output);
        assertTrue(after(output, "gui", 1).contains("= \"1,2,3"), output);
        assertTrue(after(output, "show 0 64 2", 1).contains("ChannelLevel:15"), output);
    }

    @Test
    void blockOfRedstonePowersTheTrigger() {
        // Both checks read the same block. The first "show 0 64 2" comes before the redstone block
        // is placed at 1 64 2, and the second comes after it, so the local level goes from 0 to
        // 15.
        assertTrue(after(output, "show 0 64 2", 1).contains("TriggerLocalLevel:0"), output);
        assertTrue(after(output, "show 0 64 2", 2).contains("TriggerLocalLevel:15"), output);
    }

    @Test
    void programmerBrandsTheCardOnlyWithACompanyMaster() {
        // The second "gui" follows the unbranded chip put in slot 0: its Program button is
        // inactive and the dump lists no slot 0 line. The branded chip from tab 91 then leaves an
        // access card with custom model data 1 in the programmer's slot 2.
        assertTrue(after(output, "gui", 2).contains("\"Program\" (inactive)") && !after(output, "gui", 2).contains("slot 0:"), output);
        assertTrue(after(output, "show 4 64 2", 1).contains("{components:{\"minecraft:custom_model_data\":1},count:1,Slot:2b,id:\"evmevel:access_card\"}"), output);
    }

    @Test
    void armourIsWornInSurvivalAndEditedInCreative() {
        // "player" appears three times in the script. The first dump follows the survival
        // sneak-use of the helmet. The second follows the creative edit of the boots with finish
        // 5. The third ends the run and lists the carried stacks read by the conversion test.
        assertTrue(after(output, "player", 1).contains("head: 1 evmevel:programmable_helmet"), output);
        assertTrue(after(output, "player", 2).contains("ArmorTexture:5"), output);
    }

    @Test
    void alignifierDragMovesTheArm() {
        // The arm at 8 64 5 is placed before any block it could hang on, so the launcher reports
        // FAIL. The arm at 8 64 2 is placed after the block at 8 64 1, and it is the one the
        // alignifier grabs.
        assertTrue(after(output, "place programmable_display_arm 8 64 5", 1).contains("FAIL"), output);
        assertTrue(after(output, "release", 1).contains("released the item in use"), output);
        // After the turn of 30 and -10, three ticks and the release, the saved offsets must no
        // longer match the exact string Right:0,Pitch:0,Forward:4,Height:0.
        assertFalse(after(output, "show 8 64 2", 1).contains("Right:0,Pitch:0,Forward:4,Height:0"), output);
    }

    @Test
    void duplifierPastesOnlyWhatSneakUseCopied() {
        // The first "use 18 64 2" is the duplifier's paste before anything was copied, hence
        // server FAIL. The second comes after the sneak-use on 16 64 2 and pastes finish 5, seen
        // as housingTexture:5.
        assertTrue(after(output, "use 18 64 2", 1).contains("server FAIL"), output);
        assertTrue(after(output, "show 18 64 2", 1).contains("housingTexture:5"), output);
    }

    @Test
    void oldTagsAndStacksGoThroughThePortsConversion() {
        assertTrue(after(output, "show 20 64 2", 1).contains("RedstoneChannels:[I;7]"), output);
        // The third "player" dump is the last step, 21 ticks after the two old wheel stacks were
        // given. The stack whose tag holds Unknown stays landing_gear in slot 3, while the
        // two-count stack turns into an extender and two wheels.
        String carried = after(output, "player", 3);
        assertTrue(carried.contains("slot 3: 1 evmevel:landing_gear"), output);
        assertTrue(carried.contains("evmevel:gear_extender") && carried.contains("2 evmevel:landing_wheel"), output);
    }

    @Test
    void plateFollowsThePlayerWalkingOverIt() {
        // After eight ticks of walking forward, the plate at 12 64 2 reads power=15. Twenty more
        // ticks of walking follow, then an empty keys step, and after thirty ticks the plate reads
        // power=0.
        assertTrue(after(output, "show 12 64 2", 1).contains("power=15"), output);
        assertTrue(after(output, "show 12 64 2", 2).contains("power=0"), output);
    }
}
