package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 37: a formed drive draws its meshes from native_drive_surfaces.json. */
class PortDriveDrawJobsTest {
    @Test
    void formedOculusDriveDrawsRunning() throws Exception {
        // the 3x3x3 frame: the whole floor, the corner columns and the top ring, the core at its corner
        List<String> actions = new ArrayList<>(List.of("place oculus_drive_core 0 64 2"));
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
        assertTrue(drawn.matches("(?s).*\n  0 64 2 evmevel:oculus_drive_core: [1-9]\\d* quads\n.*"), drawn);
    }
}
