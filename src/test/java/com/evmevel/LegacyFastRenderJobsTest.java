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
        String draw = after(out, "draw");
        assertFalse(draw.contains("failed"), out);
        assertTrue(draw.contains("drew a frame"), out);
    }

    /** The core at (x, 64, 0), its frame of programmable blocks (the full bottom layer, the upright edges, the top's rim), then a click. */
    private static void machine(List<String> actions, String core, int x0, int w, int h, int d) {
        actions.add("place " + core + " " + x0 + " 64 0");
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                for (int z = 0; z < d; z++) {
                    boolean side = x == 0 || x == w - 1, end = z == 0 || z == d - 1;
                    if ((x | y | z) != 0 && (y == 0 || side && end || y == h - 1 && (side || end)))
                        actions.add("place programmable_block " + (x0 + x) + " " + (64 + y) + " " + z);
                }
        actions.add("use " + x0 + " 64 0 north");
    }
}
