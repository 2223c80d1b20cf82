/*
 * Copies the iron block's material with the duplifier while sneaking, pastes it onto a
 * programmable block, opens that block's configurizer screen and then draws the world. The test
 * checks that all six quads of the pasted block sample the iron texture and none shows the
 * placeholder.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The port's vanilla block models as the mod samples them: job 30's pasted material as drawn, and a dialog's title. */
class PortVanillaModelsJobsTest {
    @Test
    void duplifierPastesTheIronBlocksMaterialAndItDrawsOnTheIronTexture() throws Exception {
        String out = port(
                "place programmable_block 0 64 2",
                "place minecraft:iron_block 4 64 2",
                "hold duplifier",
                "sneak on",
                "use 4 64 2",
                "sneak off",
                "use 0 64 2",
                "hold configurizer",
                "use 0 64 2",
                "gui",
                "close",
                "tick 2",
                "draw");
        assertTrue(after(out, "gui").contains("screen NativeCubeScreen \"Programmable Block\""), out);
        String drawn = after(out, "draw");
        int at = drawn.indexOf("0 64 2 evmevel:programmable_block: 6 quads\n");
        assertTrue(at >= 0, drawn);
        // Splitting on a newline followed by exactly two spaces ends the block's section at the
        // next line of that depth and keeps its deeper-indented quad lines. Seven pieces in the
        // next split mean six occurrences of the iron texture, one per quad.
        String cube = drawn.substring(at).split("\n  (?! )")[0];
        assertTrue(cube.split("minecraft:block/iron_block").length == 7 && !cube.contains("placeholder"), drawn);
    }
}
