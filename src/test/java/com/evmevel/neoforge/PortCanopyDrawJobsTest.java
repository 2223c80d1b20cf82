package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 29: canopy joins that name an angled variant, and the visors' footprints. */
class PortCanopyDrawJobsTest {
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
        assertTrue(after(output, "place space_visor_5x1 20 64 2").contains("FAIL"), output);
    }
}
