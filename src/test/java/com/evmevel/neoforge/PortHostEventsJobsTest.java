/*
 * Builds a formed synthesis tower and a turntable controller holding its capture, both in one
 * launcher run, and sets off an explosion beside each. The printed block states must show the
 * tower core and the controller still standing while the plain block next to each is destroyed.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The port's jobs that rest on host events the NeoForge launcher posts, played through it. */
class PortHostEventsJobsTest {
    /**
     * Jobs 36 and 56: an explosion leaves a formed synthesis tower's core and a turntable controller holding its capture,
     * and blows up the plain block beside each.
     */
    @Test
    void explosionKeepsFormedBuilderAndCapturingTurntable() throws Exception {
        // The list is mutable because the frame's blocks are added in a loop before the remaining
        // actions.
        List<String> actions = new ArrayList<>(List.of("place synthesis_tower_core 0 64 2"));
        // its 3x5x3 frame: the floor but the core, the roof but its centre, the four corner columns between
        for (int y = 64; y <= 68; y++) for (int x = 0; x <= 2; x++) for (int z = 2; z <= 4; z++)
            if (y == 64 ? x + z > 2 : y == 68 ? x != 1 || z != 3 : x != 1 && z != 3) actions.add("place programmable_block " + x + " " + y + " " + z);
        // The empty-handed use of the core and 200 ticks come before the first blast at 0 64 1,
        // beside the core. The turntable is four surfaces in a 2x2, with the controller north of
        // them and a block above; the controller's dialog gets click 8 and 50 ticks before it is
        // closed.
        actions.addAll(List.of("hold minecraft:air", "use 0 64 2", "tick 200", "place programmable_block 0 64 1",
                "explode 0.5 64.5 1.5 1.5", "show 0 64 2", "show 0 64 1",
                "place turntable_surface 10 64 0 down", "place turntable_surface 11 64 0 down", "place turntable_surface 10 64 1 down",
                "place turntable_surface 11 64 1 down", "place turntable_controller 10 64 -1", "place programmable_block 10 65 0", "tick 2",
                "use 10 64 -1 north", "click 8", "tick 50", "close", "place programmable_block 10 64 -2",
                "explode 10.5 64.5 -1.5 1.2", "show 10 64 -1", "show 10 64 -2"));
        // Both scenarios play in one session, so the assertions tell them apart by the explosion
        // and show actions.
        String output = port(actions.toArray(String[]::new));
        // Exactly one block, the plain one at 0 64 1, is reported blown up.
        assertTrue(after(output, "explode 0.5 64.5 1.5 1.5", 1).contains("1 blocks blown up"), output);
        // The core is still there and still formed.
        assertTrue(after(output, "show 0 64 2", 1).contains("Block{evmevel:synthesis_tower_core}[facing=south,formed=true]"), output);
        assertTrue(after(output, "show 0 64 1", 1).contains("Block{minecraft:air}"), output);
        // The second blast also takes exactly one block, the plain one at 10 64 -2.
        assertTrue(after(output, "explode 10.5 64.5 -1.5 1.2", 1).contains("1 blocks blown up"), output);
        assertTrue(after(output, "show 10 64 -1", 1).contains("Block{evmevel:turntable_controller}"), output);
        assertTrue(after(output, "show 10 64 -2", 1).contains("Block{minecraft:air}"), output);
    }
}
