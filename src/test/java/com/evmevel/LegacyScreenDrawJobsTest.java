package com.evmevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import net.minecraft.launchwrapper.Launch;
import net.minecraftforge.fml.common.StandInLauncher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

/**
 * Legacy jobs whose result comes through a drawn frame: the rows, instruments and maps a screen's surfaces show, and the
 * segmented door's render sections. Each needs the game window's GL context, so an X display.
 */
@EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
class LegacyScreenDrawJobsTest {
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
        inProcess("place programmable_viewscreen 0 64 30", "place programmable_viewscreen 0 64 2", pick[0],
                "use 0 64 30", pick[1], pick[2], pick[3], pick[4], "use 0 64 2", pick[1], pick[2], pick[3], pick[4],
                "tick 2", "draw", "tick 60");
        // The map reaches the client's cache of the screen it was drawn on (in the game's class loader).
        ClassLoader game = Launch.classLoader;
        Class<?> pos = game.loadClass("net.minecraft.util.math.BlockPos");
        Method ready = game.loadClass("com.evmevel.client.NavigationMapRenderer").getDeclaredMethod("ready", pos);
        ready.setAccessible(true);
        Constructor<?> at = pos.getConstructor(int.class, int.class, int.class);
        assertEquals(true, ready.invoke(null, at.newInstance(0, 64, 2)));
        assertEquals(false, ready.invoke(null, at.newInstance(0, 64, 30)));
    }

    /**
     * Job 14: the client sees the door move only once its render sections are built on a frame and uploaded; until then
     * a click long after the door stopped is refused, after drawn frames it closes the door.
     */
    @Test
    void segmentedDoorClosesOnAClickAfterItStopped() throws Exception {
        String out = paced("place segmented_door 0 64 4", "place segmented_door 0 65 4", "tick 2", "use 0 64 4",
                "tick 60", "use 0 64 4", "tick 30", "show 0 64 4", "draw", "tick 30", "draw", "use 0 64 4", "tick 30",
                "show 0 64 4");
        assertTrue(after(out, "show 0 64 4", 1).contains("SegmentedOpen:1b"), out);
        assertTrue(after(out, "show 0 64 4", 2).contains("SegmentedOpen:0b"), out);
    }

    /** Runs the launcher in this JVM, for what only the game's classes can tell. */
    private static void inProcess(String... actions) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            StandInLauncher.run(EvmeVel.class.getName(),
                    new BufferedReader(new StringReader(String.join("\n", actions) + "\nquit")));
        } finally {
            System.setOut(console);
        }
    }

    // To be removed at the merge: a private copy of com.evmevel.LauncherRun's legacy(...) and after(...), with the
    // paced play of LegacyJobsTest (each tick takes the game's 50 ms, for what the frames' clock times).

    private static String legacy(String... actions) throws Exception {
        return play(false, actions);
    }

    private static String paced(String... actions) throws Exception {
        return play(true, actions);
    }

    private static String play(boolean paced, String... actions) throws Exception {
        File printed = File.createTempFile("evmevel-play", ".txt");
        printed.deleteOnExit();
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), LegacyJobsTest.Game.class.getName(), Boolean.toString(paced))
                .redirectErrorStream(true).redirectOutput(printed).start();
        try (Writer in = new OutputStreamWriter(game.getOutputStream(), StandardCharsets.UTF_8)) {
            in.write(String.join("\n", actions) + "\nquit\n");
        }
        try {
            assertTrue(game.waitFor(3, TimeUnit.MINUTES), "the game did not quit");
        } finally {
            game.destroyForcibly();
        }
        return Files.readString(printed.toPath(), StandardCharsets.UTF_8);
    }

    private static String after(String output, String action) {
        return LegacyJobsTest.after(output, action, 1);
    }

    private static String after(String output, String action, int n) {
        return LegacyJobsTest.after(output, action, n);
    }
}
