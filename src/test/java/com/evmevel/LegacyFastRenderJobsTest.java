/*
 * Builds a player script for two formed frame machines, ticks the game, shows both cores and draws
 * one frame, then reads LauncherRun's text output. The machine helper appends the place, frame and
 * click actions for one core to a shared list, so calling it twice sets the order in which the
 * player builds the two machines. The test then passes that list to LauncherRun.legacy. It checks
 * that both cores report formed and that the draw completes without a failed renderer.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Jobs 53 and 54: formed frame machines drawn in the world by their fast renderers (TEConstructor, MaxwellRenderer). */
class LegacyFastRenderJobsTest {
    /** A formed longburn drive and a formed standalone dish are drawn whole, with no renderer failing. */
    @Test
    void formedDriveAndDishObserverDraw() throws Exception {
        List<String> actions = new ArrayList<>();
        machine(actions, "longburn_drive_core", 0, 3, 3, 4);
        machine(actions, "standalone_dish_core", 10, 3, 3, 3);
        actions.addAll(List.of("tick 2", "show 0 64 0", "show 10 64 0", "draw"));
        String out = legacy(actions.toArray(String[]::new));
        assertTrue(after(out, "show 0 64 0").contains("formed=true") && after(out, "show 10 64 0").contains("formed=true"), out);
        // Only the text after the draw action is searched for "failed", so a failure printed while
        // placing or forming the machines does not trip this check.
        String draw = after(out, "draw");
        assertFalse(draw.contains("failed"), out);
        assertTrue(draw.contains("drew a frame"), out);
    }

    /** The core at (x, 64, 0), its frame of programmable blocks (LegacyMachineDataJobsTest.frame), then a click. */
    private static void machine(List<String> actions, String core, int x0, int w, int h, int d) {
        actions.add("place " + core + " " + x0 + " 64 0");
        actions.addAll(LegacyMachineDataJobsTest.frame(x0, 64, 0, w, h, d, 0, h));
        actions.add("use " + x0 + " 64 0 north");
    }
}
