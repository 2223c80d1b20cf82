/*
 * Runs scripted play whose checks depend on frames the game window draws, plus one test that reads
 * client state by reflection. Most tests call legacy and search its output after the nth draw or
 * show action. The navigation test uses legacyInProcess instead, so the game runs in this JVM and
 * its launch class loader can be asked for the renderer once the script ends. Each script places
 * its draws so that every numbered draw sees one step of the job.
 */
package com.evmevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static com.evmevel.LauncherRun.legacyInProcess;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.minecraft.launchwrapper.Launch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/**
 * Legacy jobs whose result comes through a drawn frame: the rows, instruments and maps a screen's surfaces show, and the
 * segmented door's render sections. Each needs the game window's GL context, so an X display.
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class LegacyScreenDrawJobsTest {
    /**
     * One use aimed at a fixed point on the half console's south face; the test sends it twice,
     * sneaking the first time.
     */
    private static final String ROW = "use 0 64 2 south 0.5 0.4375 0.62";

    /** Job 4: the rows picked on a half console are drawn; a sneaking click on a row leaves it, a plain one toggles it. */
    @Test
    void redstoneRowsAreDrawnAndToggledOnTheScreen() throws Exception {
        String out = legacy("place programmable_half_console 0 64 2", "hold configurizer", "use 0 64 2", "click-at 100 93",
                "click-at 100 159", "click-at 100 181", "click 1", "click 0", "tick 2", "hold air", "sneak on", ROW,
                "sneak off", "tick 2", "draw", ROW, "tick 2", "draw");
        assertTrue(after(out, "draw", 1).contains("the tile at 0 64 2 shows \"Item 1\", \"OFF\""), out);
        assertTrue(after(out, "draw", 2).contains("the tile at 0 64 2 shows \"Item 1\", \"ON\""), out);
    }

    /** Job 43: a screen showing the Status instrument says when no vehicle controller is joined to it, else reads it. */
    @Test
    void statusInstrumentOnAScreenReadsItsController() throws Exception {
        // The screen stands one block up so the controller placed later at 0 64 2 is right below
        // it. The first draw comes before that controller exists.
        String out = legacy("place programmable_viewscreen 0 65 2", "hold configurizer", "use 0 65 2", "click-at 100 93",
                "click-at 100 203", "scroll 100 150 -20", "click-at 100 203", "close", "tick 2", "show 0 65 2", "draw",
                "place vehicle_controller 0 64 2 east", "tick 40", "draw");
        assertTrue(after(out, "show 0 65 2").contains("PrimarySurfaceTexture:-3,"), out);
        assertTrue(after(out, "draw", 1).contains("\"Park\", \"Taxi\", \"Hover\", \"Flight\", \"Vehicle Controller"), out);
        assertTrue(after(out, "draw", 2).contains("\"VEHICLE STATUS\""), out);
    }

    /** Job 55: a screen showing the navigation display asks for its map once drawn; only a player near it gets one. */
    @Test
    void navigationScreenGetsItsMapOnlyNearThePlayer() throws Exception {
        String[] pick = {"hold configurizer", "click-at 100 93", "click-at 100 93", "click-at 100 115", "close"};
        // A single draw starts the map requests, and the sixty ticks after it let the answers
        // arrive before the cache is read.
        legacyInProcess("place programmable_viewscreen 0 64 30", "place programmable_viewscreen 0 64 2", pick[0],
                "use 0 64 30", pick[1], pick[2], pick[3], pick[4], "use 0 64 2", pick[1], pick[2], pick[3], pick[4],
                "tick 2", "draw", "tick 60");
        // The map reaches the client's cache of the screen it was drawn on (in the game's class loader).
        ClassLoader game = Launch.classLoader;
        // BlockPos is loaded from the game's loader as well, since getDeclaredMethod must be given
        // the very class that ready takes.
        Class<?> pos = game.loadClass("net.minecraft.util.math.BlockPos");
        Method ready = game.loadClass("com.evmevel.client.NavigationMapRenderer").getDeclaredMethod("ready", pos);
        ready.setAccessible(true);
        Constructor<?> at = pos.getConstructor(int.class, int.class, int.class);
        // The expected results mark the screen at 0 64 2 as near the player and the one at 0 64 30
        // as too far away.
        assertEquals(true, ready.invoke(null, at.newInstance(0, 64, 2)));
        assertEquals(false, ready.invoke(null, at.newInstance(0, 64, 30)));
    }

    /**
     * Job 14: the client sees the door move only once its render sections are built on a frame and uploaded; until then
     * a click long after the door stopped is refused, after drawn frames it closes the door.
     */
    @Test
    void segmentedDoorClosesOnAClickAfterItStopped() throws Exception {
        // The waits add real time between ticks. The second use comes before any draw and is the
        // refused one; the third comes after two draws.
        String out = legacy("place segmented_door 0 64 4", "place segmented_door 0 65 4", "tick 2", "use 0 64 4",
                "tick 60", "wait 3000", "use 0 64 4", "tick 30", "wait 1500", "show 0 64 4", "draw", "tick 30", "wait 1500",
                "draw", "use 0 64 4", "tick 30", "show 0 64 4");
        assertTrue(after(out, "show 0 64 4", 1).contains("SegmentedOpen:1b"), out);
        assertTrue(after(out, "show 0 64 4", 2).contains("SegmentedOpen:0b"), out);
    }

}
