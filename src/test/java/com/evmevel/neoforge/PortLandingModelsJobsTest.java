/*
 * Starts a client run with the telescopic landing option on, places a wheeled and a ski landing
 * gear, ticks twice and draws, then checks the log for no failures, a completed bake with the
 * wrapped models, and the parts each gear draws.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;

/** Job 45's client start with the telescopic landing option: the gear's part models bake and every wrapper runs. */
class PortLandingModelsJobsTest {
    @Test
    void startWithTheOptionWrapsTheModelsAndTheGearDrawsItsParts() throws Exception {
        // The commands run in order, so both gears are placed and ticked before the draw.
        String output = port(Map.of("evmevel.telescopicLanding", "true"),
                "place landing_gear 0 64 2",
                "place ski_landing_gear 6 64 2",
                "tick 2",
                "draw");
        // Passing the whole output as the message prints the log when this fails.
        assertFalse(output.contains("failed:"), output);
        // The four kinds' inventory models are wrapped beside the other wrappers, and the bake completes.
        assertTrue(output.matches("(?s).*  ModelEvent.ModifyBakingResult: the mod wrapped \\d+ baked models \\{[^\\n]*ItemsModel=4, [^\\n]*"
                + "NativeFluidModel=\\d+[^\\n]*\\n  ModelEvent.BakingCompleted\\n.*"), output);
        // The renderer draws the parts' bodies: fixed and wheel, and on the ski its two nose parts too.
        String drawn = after(output, "draw");
        // If either gear's entry is missing, indexOf gives -1 and substring throws, so the test
        // fails there.
        int at = drawn.indexOf("6 64 2 evmevel:ski_landing_gear");
        // The draw must list the gear at 0 64 2 before the one at 6 64 2, since the text between
        // the two entries is taken as the wheel gear's.
        String wheel = drawn.substring(drawn.indexOf("0 64 2 evmevel:landing_gear"), at), ski = drawn.substring(at);
        assertTrue(wheel.contains("cutout up light 0/15 evmevel:block/placeholder [u 0.00-1.00 v 0.00-1.00] x2"), drawn);
        // The count doubles from x2 to x4 because the ski also draws its two nose parts.
        assertTrue(ski.contains("cutout up light 0/15 evmevel:block/placeholder [u 0.00-1.00 v 0.00-1.00] x4"), drawn);
    }
}
