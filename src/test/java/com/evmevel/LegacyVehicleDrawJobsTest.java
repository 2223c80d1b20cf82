/*
 * Builds a four-slab wheeled hull with a controller and a pilot seat, and places a screen with a
 * fixed surface value on it from a held item. It then seats the player, drives forward for ten
 * ticks and checks one drawn frame of the moving vehicle.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/** Legacy vehicle jobs whose result comes through a drawn frame of the moving craft; they need an X display. */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class LegacyVehicleDrawJobsTest {
    /** Job 43: a screen showing the altimeter on a wheeled craft is drawn with the craft once it drives. */
    @Test
    void instrumentAboardTheDrivenVehicleIsDrawn() throws Exception {
        String out = legacy("tick 1", "place programmable_slab 0 64 4 up", "place programmable_slab 1 64 4 up",
                "place programmable_slab 0 64 5 up", "place programmable_slab 1 64 5 up", "place vehicle_controller 1 65 4",
                "place pilot_seat 1 65 5", "place wheel_small -1 64 4 east", "place wheel_small -1 64 5 east",
                "place wheel_small 2 64 4 west", "hold programmable_viewscreen 0 1 {BlockEntityTag:{PrimarySurfaceTexture:-23}}",
                "sneak on", "use 0 64 5 up", "sneak off", "hold air", "use 1 65 5", "tick 10", "keys forward", "tick 10", "draw");
        // The pattern accepts any vehicle id and needs the instrument title followed by a reading
        // in whole metres on that entity's line.
        assertTrue(after(out, "draw").matches("(?s).*the EntityGroundVehicle #\\d+ shows [^\\n]*\"ALTIMETER\", \"\\d+ m\".*"), out);
    }
}
