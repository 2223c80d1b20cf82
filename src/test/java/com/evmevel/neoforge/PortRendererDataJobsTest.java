/*
 * Launches separate port runs that place blocks, tick, and then read the launcher's draw dump, its
 * block data or its model-bake summary. The tests check that the chosen blocks draw without
 * failures, that canopy joins and visor footprints come out right, and that a telescopic-landing
 * start bakes the expected number of models other than from files.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/**
 * Jobs 26, 27, 29, 37 and 45: the programmer's part models, the readers' mount cache, the canopies' meshes and the visors'
 * footprints, the drives' meshes and the landing gear's model files.
 */
class PortRendererDataJobsTest {
    @Test
    void programmerAndRaisedSouthChipReaderDraw() throws Exception {
        // The chip reader is placed against the programmable block at 4 64 1. Its dialog clicks
        // run before the two ticks and the draw, so the dump shows its final state.
        String drawn = after(port("place data_chip_programmer 0 64 2",
                "place programmable_block 4 64 1", "place data_chip_slot 4 64 2 north",
                "hold configurizer", "use 4 64 2", "click 2", "click 5",
                "tick 2", "draw"), "draw");
        // The programmer draws its screen and static parts; a raised chip reader facing south keys past 2304.
        assertTrue(drawn.contains("0 64 2 evmevel:data_chip_programmer: 12 quads")
                && drawn.contains("4 64 2 evmevel:data_chip_slot:") && !drawn.contains("failed"), drawn);
    }

    @Test
    void telescopicLandingStartBakesItsBlocksAndItemsFromFiles() throws Exception {
        String output = port(Map.of("evmevel.telescopicLanding", "true"));
        // Finds the first bake summary in the launch output. Group 1 is all baked models and group
        // 2 those baked from model files.
        Matcher bake = Pattern.compile("baked (\\d+) models, (\\d+) from model files").matcher(output);
        assertTrue(bake.find(), output);
        // The difference must be exactly 18. For example, 120 baked with 102 from files passes. A
        // model added from a file raises both numbers equally and keeps the check passing, while
        // one baked any other way breaks it.
        assertEquals(18, Integer.parseInt(bake.group(1)) - Integer.parseInt(bake.group(2)), output);
    }

    @Test
    void angledFrontJoinedOnBothSidesWithGlassBehindDrawsAndAWideVisorIsRefusedByABlockInItsFarCell() throws Exception {
        String output = port(
                // The middle angled_front_1x2 (owner 1 64 5, facing south) joins both sides and the glass behind: mask 11.
                "place angled_front_1x2 0 64 4", "place angled_front_1x2 1 64 4", "place angled_front_1x2 2 64 4",
                "place regular_canopy_glass 1 64 3",
                // The 5x1 visor, centred on 20 64 2, spans 18..22.
                "place minecraft:iron_block 22 64 2", "place space_visor_5x1 20 64 2",
                "tick 2", "show 1 64 5", "draw");
        assertTrue(after(output, "show 1 64 5").contains("CanopyMask:11"), output);
        assertTrue(after(output, "draw").contains("1 64 5 evmevel:angled_front_1x2: 1 quads"), output);
        assertFalse(output.contains("failed"), output);
        // The visor is placed after the iron block at 22 64 2, which lies inside its 18 to 22
        // span, and must report FAIL.
        assertTrue(after(output, "place space_visor_5x1 20 64 2").contains("FAIL"), output);
    }

    @Test
    void formedOculusDriveDrawsRunning() throws Exception {
        // the 3x3x3 frame: the whole floor, the corner columns and the top ring, the core at its corner
        List<String> actions = new ArrayList<>(List.of("place oculus_drive_core 0 64 2"));
        // Same rule as the synthesis tower's frame, on a 3 x 3 x 3 box with y == 2 as the top
        // ring. That gives 8 floor cells, 4 corner cells at y 1 and 8 top cells, 20 blocks in all.
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 3; x++)
                for (int z = 0; z < 3; z++)
                    if ((x | y | z) != 0 && (y == 0 || x != 1 && z != 1 || y == 2 && (x != 1 || z != 1)))
                        actions.add("place programmable_block " + x + " " + (64 + y) + " " + (2 + z));
        actions.addAll(List.of("use 0 64 2", "tick 300", "show 0 64 2", "tick 2", "draw"));
        String output = port(actions.toArray(String[]::new));
        assertTrue(after(output, "show 0 64 2").contains("formed=true"), output);
        String drawn = after(output, "draw");
        assertFalse(drawn.contains("failed"), drawn);
        // (?s) lets .* cross lines. The pattern needs the core's own two-space-indented line with
        // a count that starts with 1 to 9, so 0 quads fails.
        assertTrue(drawn.matches("(?s).*\n  0 64 2 evmevel:oculus_drive_core: [1-9]\\d* quads\n.*"), drawn);
    }
}
