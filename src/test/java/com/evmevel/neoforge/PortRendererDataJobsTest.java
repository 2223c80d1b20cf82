package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Jobs 26, 27 and 45: the programmer's part models, the readers' mount cache and the landing gear's model files. */
class PortRendererDataJobsTest {
    @Test
    void programmerAndRaisedSouthChipReaderDraw() throws Exception {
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
        Matcher bake = Pattern.compile("baked (\\d+) models, (\\d+) from model files").matcher(output);
        assertTrue(bake.find(), output);
        assertEquals(18, Integer.parseInt(bake.group(1)) - Integer.parseInt(bake.group(2)), output);
    }
}
