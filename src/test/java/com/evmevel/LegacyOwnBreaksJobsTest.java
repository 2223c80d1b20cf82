/*
 * Replays several own-code breaks of legacy jobs through the launcher, building the larger scenes
 * from action lists filled by loops. Each test checks the dialog, inventory line, drawn text or
 * action-bar message the transcript reports.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Own-code breaks of several legacy jobs (40, 52, 3, 2 and 61, the names), played through the Forge launcher. */
class LegacyOwnBreaksJobsTest {
    @Test
    void configurizerOnACouplerAboardOpensTheCouplerDialog() throws Exception {
        List<String> actions = new ArrayList<>(List.of("tick 1"));
        // A 3 by 2 floor of upward slabs at x 0 to 2, z 0 to 1, y 64 carries the controller, seat,
        // block and coupler one layer up.
        for (int x = 0; x < 3; x++) for (int z = 0; z < 2; z++) actions.add("place programmable_slab " + x + " 64 " + z + " up");
        // The configurizer is used on the vehicle entity at 2.5 65.5 1.5, the centre of the
        // coupler's cell 2 65 1.
        actions.addAll(List.of("place vehicle_controller 1 65 0", "place pilot_seat 1 65 1", "place programmable_block 2 65 0",
                "place square_coupler 2 65 1 north", "place wheel_small -1 64 0 east", "place wheel_small -1 64 1 east",
                "place wheel_small 3 64 0 west", "use 1 65 0", "tick 3", "click 8", "tick 10",
                "hold configurizer", "use-entity EntityGroundVehicle 2.5 65.5 1.5", "tick 3", "gui"));
        String out = legacy(actions.toArray(new String[0]));
        assertTrue(after(out, "gui").contains("screen GuiCoupler"), out);
    }

    @Test
    void towerChipSlotRefusesAStoneThatStaysWithThePlayer() throws Exception {
        List<String> actions = new ArrayList<>(List.of("place synthesis_tower_core 0 64 0"));
        // The frame around the core at the origin has three parts: layer 0 full except the core's
        // cell, layers 1 to 3 only the four corner columns, and layer 4 all but its centre. That
        // makes 8 + 3 * 4 + 8 = 28 programmable blocks. (x | y | z) != 0 is false only at 0 0 0,
        // where the core stands.
        for (int y = 0; y < 5; y++) for (int x = 0; x < 3; x++) for (int z = 0; z < 3; z++)
            if ((y == 0 || x != 1 && z != 1 || y == 4 && (x != 1 || z != 1)) && (x | y | z) != 0)
                actions.add("place programmable_block " + x + " " + (64 + y) + " " + z);
        // The core is used twice with stone in hand. The stone is then shift-clicked at the chip
        // slot's place in the dialog, and the inventory must still list it afterwards.
        actions.addAll(List.of("hold minecraft:stone", "use 0 64 0", "use 0 64 0", "click-at 229 228 shift", "tick 1", "inventory"));
        String out = legacy(actions.toArray(new String[0]));
        assertTrue(after(out, "inventory").contains("1 minecraft:stone"), out);
    }

    @Test
    void sizeIsOfferedOnTheHalfInputButNotOnTheDiagonalHalfScreen() throws Exception {
        // Creative mode and sneaking are set before both screens are placed. The first gui output
        // is the diagonal half screen's dialog, and the second is the half input's.
        String out = legacy("gamemode creative", "sneak on", "place programmable_diagonal_half_screen 0 64 2",
                "place programmable_half_input 2 64 2", "use 0 64 2", "gui", "close", "use 2 64 2", "gui");
        assertFalse(after(out, "gui").contains("Size:"), out);
        assertTrue(after(out, "gui", 2).contains("button \"Size: Full\""), out);
    }

    @Test
    void wailaNamesThePickedScreen() throws Exception {
        String out = legacy("gamemode creative", "sneak on", "place programmable_viewscreen 0 64 2", "use 0 64 2", "draw",
                "click-at 98 137", "close", "tick 2", "waila 0 64 2");
        // The dialog draws the texture name cut to fit at 98 137, and clicking there picks it;
        // WAILA then gives the full name.
        assertTrue(after(out, "draw").contains("text 98 137 \"Cruiser Comma\""), out);
        assertTrue(after(out, "waila 0 64 2").contains("waila Texture: Cruiser Command Left"), out);
    }

    @Test
    void dialogTitlesAndTheActionBarNameBlocksAndItemsInPlainWords() throws Exception {
        String out = legacy("place minecraft:stone 0 64 1", "place access_card_slot 0 64 2", "place console_lamp_off 3 64 2",
                "hold configurizer", "use 0 64 2", "draw", "close", "use 3 64 2", "draw", "close",
                "hold alignifier", "sneak on", "use-item");
        assertTrue(after(out, "draw").contains("text 12 10 \"Access Card Slot\""), out);
        assertTrue(after(out, "draw", 2).contains("text 75 20 \"Console Lamp (Off)\""), out);
        assertTrue(after(out, "use-item").contains("[action bar] Alignifier (Aim)"), out);
    }
}
