/*
 * Each test plays actions through the Forge launcher in a separate JVM, then checks the printed
 * NBT, item lists or Waila lines. Texture indexes are looked up in the test's own JVM with
 * ScreenHousingTextures.screenIndex and compared with the numbers the game saved, so both sides
 * must resolve a name to the same index.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmevel.tiles.ScreenHousingTextures;

import org.junit.jupiter.api.Test;

/** Legacy jobs that rest on the bundled data files: the housing and screen catalogs, the language file. */
class LegacyDataJobsTest {
    /** Job 2: a new viewscreen gets the default bolted frame; a plain click opens nothing, the configurizer its dialog. */
    @Test
    void viewscreenGetsItsDefaultFrame() throws Exception {
        // The first use comes before the configurizer is held, so the first gui reports the plain
        // click and the second gui reports the configurizer's dialog.
        String output = legacy("place programmable_viewscreen 0 64 2", "use 0 64 2", "gui",
                "hold configurizer", "use 0 64 2", "gui", "show 0 64 2");
        // Slicing from the first "> gui" to "> hold" isolates the gui action that ran before the
        // configurizer was taken.
        assertTrue(output.substring(output.indexOf("> gui"), output.indexOf("> hold")).contains("no screen open"), output);
        assertTrue(output.contains("screen GuiAnimatedScreenSelector"), output);
        int bolted = ScreenHousingTextures.screenIndex("frames/frames-screen-full/frame_bolted_1254");
        assertTrue(bolted > 0);
        // The trailing comma makes the match exact, so an index of 12 does not also match a saved
        // 123.
        assertTrue(after(output, "show 0 64 2").contains("FrameFront:" + bolted + ","), output);
    }

    /** Job 3: a console's and a half input's settings reach the server, which knows their screen from the catalog. */
    @Test
    void consoleSettingsReachTheServer() throws Exception {
        String output = legacy("place programmable_console 0 64 2", "place programmable_half_input 2 64 2",
                "hold configurizer", "use 0 64 2", "click 3", "close", "use 2 64 2", "click 1", "close",
                "show 0 64 2", "show 2 64 2");
        assertTrue(after(output, "show 0 64 2").contains("selectedScreen:\"engineering_screen\",redstoneEnabled:0b,displayMode:1,"), output);
        assertTrue(after(output, "show 2 64 2").contains("smallInput:1b"), output);
    }

    /** Job 5: the display arm gets its tile; the Alignifier on plain stone does nothing; the arm page saves its size. */
    @Test
    void displayArmGetsItsTileAndSettings() throws Exception {
        String output = legacy("place minecraft:stone 0 64 3", "place programmable_display_arm 2 64 2",
                "hold alignifier", "use 0 64 3", "hold configurizer", "use 2 64 2", "click 13", "click 1", "close",
                "show 2 64 2");
        assertTrue(after(output, "use 0 64 3").contains("client PASS, server PASS"), output);
        assertTrue(after(output, "show 2 64 2").contains("DisplayArm:{Half:1b,"), output);
    }

    /** Job 18: the programmable cube lists its outdoor and the slab its indoor air-conditioner presets, faced with appliance finishes. */
    @Test
    void airConditionerPresetsAreListed() throws Exception {
        String output = legacy("creative programmable_block", "creative programmable_slab");
        // The cube's listing is everything between the two creative actions. The slab's listing
        // runs from its action to the end.
        String cube = output.substring(output.indexOf("> creative programmable_block"), output.indexOf("> creative programmable_slab"));
        String slab = after(output, "creative programmable_slab");
        // Each preset prints as a line starting with "  1x", so three such lines mean three
        // presets.
        assertEquals(3, cube.lines().filter(line -> line.startsWith("  1x")).count(), output);
        assertEquals(3, slab.lines().filter(line -> line.startsWith("  1x")).count(), output);
        int front = ScreenHousingTextures.screenIndex("appliances/outdoor_ac_dark_cyan/front");
        // Commas on both sides keep the index from matching as part of a longer number.
        assertTrue(front > 0 && cube.contains("," + front + ","), output);
    }

    /** Job 61: Waila's line for a programmable block reads words from the language file. */
    @Test
    void wailaLineReadsWords() throws Exception {
        String output = legacy("place programmable_block 0 64 0", "waila 0 64 0");
        // The two leading spaces and the newline make this match one whole output line, not text
        // inside another line.
        assertTrue(after(output, "waila 0 64 0").contains("  waila Texture: Door Inner\n"), output);
    }
}
