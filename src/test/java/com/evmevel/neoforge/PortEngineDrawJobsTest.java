/*
 * Places one of each engine type in a single launcher run and sets some of them to particles, off,
 * or powered on a channel. After drawing a frame, it checks that every engine printed a positive
 * quad count and that nothing failed.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 22: placed engines draw in every facing, part and mode their visual takes. */
class PortEngineDrawJobsTest {
    @Test
    void enginesDrawTheirQuads() throws Exception {
        // Powering happens by using a redstone transmitter whose custom data sets channel 7. Three
        // ticks pass between the last action and the draw.
        String drawn = after(port(
                // a joined 2x2 of rocket thrusters facing south; an impulse engine facing down
                "place rocket_thruster 0 64 2", "place rocket_thruster 1 64 2",
                "place rocket_thruster 0 65 2", "place rocket_thruster 1 65 2",
                "place impulse_engine 3 64 2 up",
                // the ion drive toggled by hand to particles on (powered and selected), the hover thruster to off
                "place ion_drive 5 64 2 east", "place vertical_hover_thruster 7 64 2 west",
                "hold minecraft:air", "use 5 64 2", "use 7 64 2", "use 7 64 2",
                // an antigravity plate facing up, powered on channel 7
                "place antigravity_plate 9 64 2 down", "hold configurizer", "use 9 64 2", "click 1", "type 3 7", "click 2",
                "hold redstone_transmitter[custom_data={TransmitterTier:0,RedstoneChannels:[I;7]}]", "use-item",
                "tick 3", "draw"), "draw");
        // No drawn block may report a failure.
        assertFalse(drawn.contains("failed"), drawn);
        for (String engine : new String[] {"0 64 2 evmevel:rocket_thruster", "1 65 2 evmevel:rocket_thruster",
                "3 64 2 evmevel:impulse_engine", "5 64 2 evmevel:ion_drive", "7 64 2 evmevel:vertical_hover_thruster",
                "9 64 2 evmevel:antigravity_plate"})
            assertTrue(drawn.matches("(?s).*\n  " + engine + ": [1-9]\\d* quads\n.*"), engine + "\n" + drawn);
    }
}
