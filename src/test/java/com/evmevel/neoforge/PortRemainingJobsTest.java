package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Port jobs played through the NeoForge launcher: preset names, drawn controls reached by aimed clicks, the two copy
 * recipes and the APU on fuel (this test's data pack, src/test/resources, tags lava as a Maxwell fuel).
 */
class PortRemainingJobsTest {
    private static String output;

    @BeforeAll
    static void play() throws Exception {
        output = port(
                // 2: the tab's presets; the slab palette on a cube item is no preset
                "hold tab 101", "hold tab 103", "use 2 64 2", "show 2 64 2",
                "hold programmable_block[block_entity_data={id:\"evmevel:programmable_viewscreen\",FaceTexturesEnabled:1b,"
                        + "MainTextureLayout:0,FaceTextures:[I;18,19,20,21,22,23]}]",
                // 9: a status glass on a scanned craft: beside the controls, then Taxi
                "place vehicle_controller 10 64 2", "place programmable_block 11 64 2", "place programmable_block 9 64 2",
                "place pilot_seat 10 64 3", "place programmable_glass 10 65 2", "hold configurizer", "use 10 65 2",
                "type -1 Status", "click-at 126 97", "close", "hold minecraft:air", "use 10 64 2", "click 6", "close", "tick 5",
                "use 10 65 2 south 0.5 0.9 1", "use 10 65 2 south 0.76 0.3654 1",
                // 13: two transmitters in the top row, then in the middle row
                "hold redstone_transmitter[custom_data={TransmitterTier:0}] 1 slot 1",
                "hold redstone_transmitter[custom_data={TransmitterTier:2,RedstoneChannels:[I;3,5]}] 1 slot 2",
                "craft 1 2 - - - - - - -", "craft - - - 1 2 - - - -",
                // 23: a toggle row and a slider row, clicked beside the slider and on both rows
                "place programmable_viewscreen 20 64 2", "hold configurizer", "use 20 64 2", "type 4 Redstone controls",
                "click-at 126 97", "type 4 Deck", "click 6", "type 10 Lights", "type 11 4", "click 6", "type 11 6", "click 12",
                "click -1", "hold minecraft:air", "use 20 64 2 south 0.2 0.65 1", "use 20 64 2 south 0.5 0.75 1",
                "use 20 64 2 south 0.8 0.65 1", "tick 2", "show 20 64 2",
                // 24: a row on each yoke surface; a click below them opens the configuration
                "place yoke_screen 30 64 2", "use 30 64 2", "click 3", "type 7 Gear", "type 8 3", "click 2", "click 1",
                "click 3", "type 7 Flaps", "type 8 8", "click -1", "use 30 64 2 south 0.5 0.5 1", "close",
                "use 30 64 2 south 0.5 0.97 1", "use 30 64 2 south 0.5 1.12 1", "tick 2", "show 30 64 2",
                // 30: a duplifier with nothing copied, then one that copied a finish, each with a block
                "place programmable_block 40 64 2", "hold configurizer", "use 40 64 2", "type -1 Finish 5", "click-at 126 97",
                "close", "hold duplifier 1 slot 3", "hold programmable_block 1 slot 4", "craft - - - 3 4 - - - -",
                "hold duplifier", "sneak on", "use 40 64 2", "sneak off", "craft - - - 0 4 - - - -", "use 42 64 2",
                "show 42 64 2",
                // 34: lava, then water, into an APU's inlet through a fluid port
                "place apu 50 64 2", "place fluid_port 49 64 2", "place hexagonal_fuel_tank 48 64 2 east",
                "hold minecraft:lava_bucket", "use 48 64 2 north", "hold minecraft:air", "use 49 64 2 north", "click 7",
                "click 8", "click 8", "click 9", "type 12 250", "click 11",
                "place apu 50 64 6", "place fluid_port 49 64 6", "place hexagonal_fuel_tank 48 64 6 east",
                "hold minecraft:water_bucket", "use 48 64 6 north", "hold minecraft:air", "use 49 64 6 north", "click 7",
                "click 8", "click 8", "click 9", "type 12 250", "click 11", "tick 40", "show 50 64 2", "show 50 64 6");
    }

    @Test
    void presetsShowTheirNamesAndPlaceTheirFaces() {
        assertTrue(after(output, "hold tab 101", 1).contains("\"Indoor AC (Dark Cyan)\""), output);
        assertTrue(after(output, "show 2 64 2", 1).contains("FaceTextures:[I;30,31,32,33,34,35]"), output);
        assertTrue(output.contains("evmevel:programmable_block \"Programmable Block\" {\"minecraft:block_entity_data\""), output);
    }

    @Test
    void statusGlassAssemblesTheScannedCraftFromItsTaxiButton() {
        assertTrue(after(output, "use 10 65 2 south 0.5 0.9 1", 1).contains("server PASS"), output);
        assertTrue(after(output, "use 10 65 2 south 0.76 0.3654 1", 1).contains("action bar | Preparing vehicle assembly"), output);
    }

    @Test
    void transmitterCopyTakesTheMiddleRowOnly() {
        assertTrue(after(output, "craft 1 2 - - - - - - -", 1).contains("no recipe gives anything"), output);
        String crafted = after(output, "craft - - - 1 2 - - - -", 1);
        assertTrue(crafted.contains("crafted 1 evmevel:redstone_transmitter \"Short Redstone Transmitter [3, 5]\""), output);
        assertTrue(crafted.contains("handed back 1 evmevel:redstone_transmitter \"Long Redstone Transmitter [3, 5]\""), output);
    }

    @Test
    void screenRowsTakeClicksWhereTheyAreDrawn() {
        assertTrue(after(output, "use 20 64 2 south 0.2 0.65 1", 1).contains("server PASS"), output);
        String saved = after(output, "show 20 64 2", 1);
        assertTrue(saved.contains("Label:\"Lights\",LevelChannels:[I;4],Levels:[I;15]"), output);
        assertTrue(saved.contains("Label:\"Item 2\",LevelChannels:[I;6],Levels:[I;10]"), output);
    }

    @Test
    void yokeRowsTakeClicksOnTheirOwnSurfaces() {
        assertTrue(after(output, "use 30 64 2 south 0.5 0.5 1", 1).contains("opened NativeScreenScreen"), output);
        String saved = after(output, "show 30 64 2", 1);
        assertTrue(saved.contains("Label:\"Gear\",LevelChannels:[I;3],Levels:[I;15]"), output);
        assertTrue(saved.contains("Label:\"Flaps\",LevelChannels:[I;8],Levels:[I;15]"), output);
    }

    @Test
    void copiedSettingsCraftNeedsACopyAndPlacesWithIt() {
        assertTrue(after(output, "craft - - - 3 4 - - - -", 1).contains("no recipe gives anything"), output);
        assertTrue(after(output, "craft - - - 0 4 - - - -", 1).contains("by evmevel:copied_settings"), output);
        assertTrue(after(output, "show 42 64 2", 1).contains("housingTexture:5,"), output);
    }

    /** Job 30: a ramp's copy with every option it carries turned off leaves nothing to craft onto a ramp item. */
    @Test
    void copiedSettingsCraftRefusesARampCopyWithNothingSelected() throws Exception {
        String out = port("place programmable_block 0 64 1", "place programmable_ramp 0 64 2", "hold duplifier", "sneak on",
                "use 0 64 2", "sneak off", "use-item", "tick 2", "click 11", "click 12", "click 7", "click 8", "click 9",
                "click 10", "click 11", "click 12", "click 13", "click 14", "click 15", "click 16", "click 17", "click 18",
                "click 19", "click 20", "close", "hold programmable_ramp slot 1", "craft - - - 0 1 - - - -");
        assertTrue(after(out, "craft - - - 0 1 - - - -").contains("no recipe gives anything"), out);
    }

    @Test
    void apuRunsOnFuelFromItsInletAndNotOnWater() {
        String fuelled = after(output, "show 50 64 2", 1);
        assertTrue(fuelled.contains("running=true") && fuelled.contains("id:\"minecraft:lava\""), output);
        assertFalse(fuelled.contains("ApuEnergy:0,"), output);
        String watered = after(output, "show 50 64 6", 1);
        assertTrue(watered.contains("running=false") && watered.contains("ApuEnergy:0,"), output);
    }
}
