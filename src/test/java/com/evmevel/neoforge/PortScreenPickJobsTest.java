/*
 * Runs two launcher sessions. A creative one checks which picks on a viewscreen hand out its item.
 * A survival one reuses the custom data of the picked stack to check where pick moves a stack
 * already carried.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 23: the pick-block key on a display screen, through the NeoForge launcher. */
class PortScreenPickJobsTest {
    @Test
    void pickOnAScreenGivesItsItemFromTheServer() throws Exception {
        // Creative: a hidden screen and one picked with its dialog open give nothing; an empty hand takes the clone.
        String creative = port("place programmable_viewscreen 0 64 2", "place programmable_viewscreen 3 64 2",
                "place programmable_block 3 64 3", "mode creative", "pick 3 64 2",
                "hold configurizer", "use 0 64 2", "pick 0 64 2", "close", "hold minecraft:air", "pick 0 64 2");
        assertTrue(after(creative, "pick 3 64 2").contains("pick taken by the client's key event\n  holding nothing in hotbar slot 0"), creative);
        assertTrue(after(creative, "pick 0 64 2", 1).contains("holding 1 evmevel:configurizer \"Configurizer\" in hotbar slot 0"), creative);
        String picked = after(creative, "pick 0 64 2", 2);
        assertTrue(picked.contains("pick taken by the client's key event\n  holding 1 evmevel:programmable_viewscreen"), creative);
        assertTrue(picked.contains("selectedScreen:\"engineering_screen\""), creative);
        // Offset 25 is the length of {"minecraft:custom_data":. The slice therefore starts just
        // after its colon and ends before the last "} in hotbar slot", leaving the custom data
        // compound that the survival run puts into slot 12.
        String data = picked.substring(picked.indexOf("{\"minecraft:custom_data\":") + 25, picked.lastIndexOf("} in hotbar slot"));

        // Survival: the same stack in inventory slot 12 is swapped into the first free hotbar slot.
        String survival = port("place programmable_viewscreen 0 64 2", "mode survival", "hold configurizer",
                "hold programmable_viewscreen[custom_data=" + data + "] slot 12", "pick 0 64 2", "player");
        assertTrue(after(survival, "pick 0 64 2").contains("taken by the client's key event\n  holding 1 evmevel:programmable_viewscreen"), survival);
        // The configurizer fills hotbar slot 0, so the first free hotbar slot is 1. The stack
        // leaves inventory slot 12, so the player dump then has no slot 12 line.
        assertTrue(after(survival, "pick 0 64 2").contains("in hotbar slot 1\n"), survival);
        assertTrue(after(survival, "player").contains("slot 0: 1 evmevel:configurizer"), survival);
        assertTrue(!after(survival, "player").contains("slot 12"), survival);
    }
}
