/*
 * Runs a separate scripted session through the port in each test, then checks the transcript after
 * chosen actions. The sessions cover cores that form over frames of programmable blocks, landing
 * gear conversion, an appliance dialog and a deploying ramp. frame turns a Cell predicate over box
 * offsets into place actions, so frame shapes are written as lambdas. Cores are shown before and
 * after their frames, so one position is checked for formed=false and then formed=true.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The port's jobs that rest on its mixins, played through the NeoForge host stand-in, which applies them. The mod's
 * journals write on their own threads while the launcher's ticks take no wall time, so the waits are thousands of ticks.
 */
class PortMixinJobsTest {
    /** Programmable blocks on the cells of a box (from its corner x0 y0 z0) that keep takes. */
    private static void frame(List<String> actions, int x0, int y0, int z0, int w, int h, int d, Cell keep) {
        // Y is the outer loop, so blocks are placed layer by layer from the bottom; each offset
        // runs from 0 to its size minus one.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) for (int z = 0; z < d; z++) {
            if (keep.at(x, y, z)) actions.add("place programmable_block " + (x0 + x) + " " + (y0 + y) + " " + (z0 + z));
        }
    }

    private interface Cell {
        boolean at(int x, int y, int z);
    }

    @Test
    void synthesisTowerFormsOnlyOnceItsFrameIsBuilt() throws Exception {
        // Using and showing the bare core first gives the unformed state that the first show check
        // reads.
        List<String> actions = new ArrayList<>(List.of("place synthesis_tower_core 0 64 2", "use 0 64 2", "tick 6000", "show 0 64 2"));
        // floor, corner columns, top ring of a 3 x 5 x 3 frame around the core in its corner; the interior stays empty
        frame(actions, 0, 64, 2, 3, 5, 3, (x, y, z) -> (x | y | z) != 0 && (y == 0 || x != 1 && z != 1 || y == 4 && (x != 1 || z != 1)));
        actions.addAll(List.of("use 0 64 2", "tick 6000", "show 0 64 2"));
        String out = port(actions.toArray(String[]::new));
        // The last argument picks which show 0 64 2 to read after: 1 is the bare core and 2 the
        // framed one.
        assertTrue(after(out, "show 0 64 2", 1).contains("formed=false"), out);
        assertTrue(after(out, "show 0 64 2", 2).contains("formed=true"), out);
        assertTrue(after(out, "show 0 64 2", 2).contains("ConstructorCoreX:2"), out);
    }

    @Test
    void navigationComputersFormOverTheirFrames() throws Exception {
        // Only the Paladyne core is shown alone. Both cores then get two blocks stacked above them
        // and are used together, so they share one wait.
        String out = port(
                "place paladyne_navigation_core 0 64 2", "use 0 64 2", "tick 6000", "show 0 64 2",
                "place programmable_block 0 65 2", "place programmable_block 0 66 2",
                "place seyr_navigation_core 3 64 2", "place programmable_block 3 65 2", "place programmable_block 3 66 2",
                "use 0 64 2", "use 3 64 2", "tick 6000", "show 0 64 2", "show 3 64 2");
        assertTrue(after(out, "show 0 64 2", 1).contains("formed=false"), out);
        assertTrue(after(out, "show 0 64 2", 2).contains("Block{evmevel:paladyne_navigation_core}[facing=south,formed=true]"), out);
        assertTrue(after(out, "show 3 64 2", 1).contains("Block{evmevel:seyr_navigation_core}[facing=south,formed=true]"), out);
    }

    @Test
    void convertLandingGearCommandTurnsTheWheelIntoModularGear() throws Exception {
        // The property enables telescopic landing, and a programmable block sits above the wheel
        // before the commands run.
        String out = port(Map.of("evmevel.telescopicLanding", "true"),
                "place programmable_block 0 65 2", "place landing_gear 0 64 2", "place landing_strut 3 64 2", "tick 3",
                "command evmevel convert-landing-gear 3 64 2", "command evmevel convert-landing-gear 0 64 2",
                "tick 6000", "show 0 64 2", "show 0 63 2");
        // The first command aims at the strut and gets the selection prompt instead of a
        // conversion.
        assertTrue(after(out, "command evmevel convert-landing-gear 3 64 2", 1).contains("Select a loaded stationary telescopic wheel"), out);
        assertTrue(after(out, "show 0 64 2", 1).contains("Block{evmevel:gear_extender}"), out);
        // The extender takes the wheel's place, and the wheel sits one block below.
        assertTrue(after(out, "show 0 63 2", 1).contains("Block{evmevel:landing_wheel}"), out);
    }

    @Test
    void applianceDialogMovesItsSlotsBetweenPages() throws Exception {
        // The scanner is used on its up face while holding a programmable block. An empty hand
        // then opens the dialog, click 1 moves the page, and gui lists the controls.
        String out = port(
                "place scanner 3 64 2", "hold programmable_block", "use 3 64 2 up", "show 3 64 2",
                "hold minecraft:air", "use 3 64 2", "click 1", "gui");
        assertTrue(after(out, "show 3 64 2", 1).contains("ApplianceRevision:1"), out);
        assertFalse(after(out, "show 3 64 2", 1).contains("ApplianceFrame"), out);
        assertTrue(after(out, "use 3 64 2", 1).contains("opened NativeApplianceScreen"), out);
        assertTrue(after(out, "gui", 1).contains("button \"Redstone\" (inactive)"), out);
        // The trailing line break makes the match end at the label.
        assertTrue(after(out, "gui", 1).contains("button \"Trigger: Manual\"\n"), out);
    }

    @Test
    void rampDeploysOverTheBlocksItCaptured() throws Exception {
        // Field 9 is set to 0 before close. The rocker switch east of the ramp then starts the
        // deploy over the blocks at z 1 and z 0.
        String out = port(
                "place programmable_ramp 0 64 2", "place programmable_block 0 64 1", "place programmable_block 0 64 0",
                "use 0 64 2", "type 9 0", "close", "show 0 64 2",
                "place rocker_switch 1 64 2 west", "use 1 64 2", "tick 6000", "show 0 64 1");
        assertTrue(after(out, "show 0 64 2", 1).contains("TreadPixels:8"), out);
        assertTrue(after(out, "show 0 64 1", 1).contains("Block{evmevel:controlled_ramp}"), out);
        assertTrue(after(out, "show 0 64 1", 1).contains("Observed:1.0d"), out);
    }

    @Test
    void deployingRampTreadSidesSpanTheirHeight() throws Exception {
        // Part way down, treads whose top edge lies on a block boundary still show their sides' texture.
        String drawn = after(port("place programmable_ramp 0 64 2", "place programmable_block 0 64 1",
                "place programmable_block 0 64 0", "place rocker_switch 1 64 2 west", "use 1 64 2", "tick 30", "draw"), "draw");
        assertTrue(drawn.contains("0 64 1 evmevel:controlled_ramp"), drawn);
        assertFalse(drawn.contains("enclose no area"), drawn);
    }

    @Test
    void observerFormsOverItsCompletedFrameAndOpensItsDialog() throws Exception {
        List<String> actions = new ArrayList<>(List.of("place standalone_antenna_core 10 64 10"));
        // the 2 x 4 x 2 frame around the core without its top layer, then the top layer
        frame(actions, 10, 64, 10, 2, 3, 2, (x, y, z) -> (x | y | z) != 0);
        actions.addAll(List.of("use 10 64 10 north", "tick 6000", "show 10 64 10"));
        frame(actions, 10, 67, 10, 2, 1, 2, (x, y, z) -> true);
        // A third use after forming opens the dialog that gui then reports.
        actions.addAll(List.of("use 10 64 10 north", "tick 6000", "show 10 64 10", "use 10 64 10 north", "gui"));
        String out = port(actions.toArray(String[]::new));
        assertTrue(after(out, "show 10 64 10", 1).contains("formed=false"), out);
        assertTrue(after(out, "show 10 64 10", 2).contains("formed=true"), out);
        assertTrue(after(out, "gui", 1).contains("screen NativeObserverScreen"), out);
    }
}
