/*
 * Runs one launcher session with telescopic landing on and checks four things in its output. A
 * landing gear dialog reopens with its saved settings, and the duplifier copies a vanilla block's
 * material. Helmets whose stored materials were built from a block name and a number resolve to
 * their blocks, and dialog labels show vanilla's words instead of translation keys. The output is
 * captured once in @BeforeAll, and each test finds its part by the nth occurrence of an action
 * such as gui, player or show.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmevel.tiles.CustomMaterialIdentity;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Port jobs 45 (a re-opened landing gear dialog), 30 and 32 (vanilla and old saved materials), 16 and 21 (vanilla's words in dialogs). */
class PortDialogsLegacyBlocksJobsTest {
    /**
     * Material ids built from a block name and a number; the same ids go into the helmets' custom
     * data and must come back unchanged as inventoryChoice.
     */
    private static final int WET_SPONGE = CustomMaterialIdentity.identifier("minecraft:sponge", 1);
    private static final int MELON = CustomMaterialIdentity.identifier("minecraft:melon_block", 7);
    private static String output;

    @BeforeAll
    static void start() throws Exception {
        // The option map is applied for the whole run, so the landing gear blocks run with
        // telescopic landing on.
        output = port(Map.of("evmevel.telescopicLanding", "true"),
                // 45: wheel A gets Medium and channel 9; its dialog opened again, then one Size click and Done
                "place landing_gear 0 64 2",
                "place ski_landing_gear 6 64 2",
                "tick 3",
                "hold configurizer",
                "use 0 64 2",
                "click 0",
                "click 3",
                "type 0 9",
                "click -1",
                "tick 2",
                "use 0 64 2",
                "tick 2",
                "gui",
                "click 3",
                "gui",
                "click 2",
                "click 0",
                "click -1",
                "tick 2",
                "show 0 64 2",
                // the ski's Size toggles the ski sizes
                "use 6 64 2",
                "tick 1",
                "gui",
                "click 0",
                "click -1",
                "tick 2",
                "show 6 64 2",
                // 30: an iron block's material copied with the duplifier and pasted on a cube
                "place minecraft:iron_block 0 64 6",
                "place programmable_block 2 64 6",
                "hold duplifier",
                "sneak on",
                "use 0 64 6",
                "sneak off",
                "player",
                "use 2 64 6",
                "show 2 64 6",
                // 32: helmets whose inventory samples were saved as old block ids and metadata
                "hold programmable_helmet[custom_data={ArmorInventoryTexture:" + WET_SPONGE + "}] 1 offhand",
                "sneak on",
                "use-item",
                "player",
                "hold programmable_helmet[custom_data={ArmorInventoryTexture:" + MELON + "}] 1 offhand",
                "use-item",
                "player",
                "sneak off",
                "hold minecraft:air 1 offhand",
                // 21 and 16: the light's Join button and a rocker switch's Done
                "place programmable_light 0 64 10",
                "place programmable_block 4 64 11",
                "place rocker_switch 4 64 10 south",
                "hold configurizer",
                "use 0 64 10",
                "gui",
                "close",
                "use 4 64 10",
                "gui");
    }

    @Test
    void reopenedLandingDialogShowsAndKeepsItsSettings() {
        // The first gui print, from the reopened dialog, shows the Medium size chosen before it
        // was closed.
        assertTrue(after(output, "gui", 1).contains("\"Size: Medium\""), output);
        // The second gui print, after one more Size click, still shows receive channel 9.
        assertTrue(after(output, "gui", 2).contains("\"Receive channels\" = \"9\""), output);
        String wheel = after(output, "show 0 64 2");
        // After Done the wheel stores GearSize 2 and channel 9.
        assertTrue(wheel.contains("GearSize:2") && wheel.contains("RedstoneChannels:[I;9]"), output);
        // The third gui print is the ski's dialog after its first Size click.
        assertTrue(after(output, "gui", 3).contains("\"Size: Small (1 block)\""), output);
        // The ski stores GearSize 4 after that click and Done.
        assertTrue(after(output, "show 6 64 2").contains("GearSize:4"), output);
    }

    @Test
    void duplifierCopiesAVanillaBlocksMaterial() {
        // The expected id comes from CustomMaterialIdentity for the iron block's name.
        int iron = CustomMaterialIdentity.flattenedBlockIdentifier("minecraft:iron_block");
        // The first player print follows the sneaking duplifier use and names the copied block.
        assertTrue(after(output, "player", 1).contains("\"Duplifier - Block of Iron\""), output);
        // Pasting onto the cube stores that id as its housing texture, ended by a comma so a
        // longer number cannot match.
        assertTrue(after(output, "show 2 64 6").contains("housingTexture:" + iron + ","), output);
    }

    @Test
    void oldSavedMaterialChoicesResolveToTheirBlocks() {
        // The second and third player prints follow each helmet's use; both stored ids come back
        // as they were written.
        assertTrue(after(output, "player", 2).contains("inventoryChoice:" + WET_SPONGE + "}"), output);
        assertTrue(after(output, "player", 3).contains("inventoryChoice:" + MELON + "}"), output);
    }

    @Test
    void dialogsShowVanillasWords() {
        // The fourth and fifth gui prints are the light's and the rocker switch's dialogs.
        assertTrue(after(output, "gui", 4).contains("\"Join: OFF\""), output);
        assertTrue(after(output, "gui", 5).contains("\"Done\""), output);
        // The raw translation keys must appear nowhere in the output.
        assertFalse(output.contains("options.off") || output.contains("gui.done"), output);
    }
}
