/*
 * Plays a list of player actions in a launcher and returns everything the game printed. run starts
 * a child JVM, writes the actions to its standard input as a script ending in quit, waits for it
 * to exit and reads its redirected output. legacyInProcess runs the Forge launcher inside this JVM
 * and captures System.out instead. after cuts the output of one action out of the whole log, using
 * the "> action" lines that open each action's output.
 */
package com.evmevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraftforge.fml.common.StandInLauncher;

/**
 * A player's actions played in a host launcher, and what each action printed. Each run is a game in a JVM of its own,
 * as the game has its process: a game started in the test's JVM stays reachable after it quits (its journal threads
 * and netty's per-thread map keep its class loader, about 270 MB a run).
 */
public final class LauncherRun {
    private LauncherRun() {
    }

    /** The Forge launcher (the legacy mod) on the actions, then quit: what it printed. */
    public static String legacy(String... actions) throws IOException, InterruptedException {
        return legacy(Map.of(), actions);
    }

    /** The Forge launcher with the system properties the game reads (evmevel.gameDir ...). */
    public static String legacy(Map<String, String> properties, String... actions) throws IOException, InterruptedException {
        return run(StandInLauncher.class.getName(), properties, actions);
    }

    /** The NeoForge launcher (the port) on the actions, then quit: what it printed. */
    public static String port(String... actions) throws IOException, InterruptedException {
        return port(Map.of(), actions);
    }

    /** The NeoForge launcher with the system properties the port reads (evmevel.telescopicLanding ...). */
    public static String port(Map<String, String> properties, String... actions) throws IOException, InterruptedException {
        return run(net.neoforged.fml.loading.StandInLauncher.class.getName(), properties, actions);
    }

    /**
     * Output and errors go to temp files rather than pipes, so the game can print any amount
     * without waiting for a reader.
     */
    private static String run(String launcher, Map<String, String> properties, String... actions) throws IOException, InterruptedException {
        // A game of seconds: a bounded heap, the serial collector and the quick compiler keep its memory and CPU low.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xmx1g", "-XX:+UseSerialGC", "-XX:TieredStopAtLevel=1", "-cp", System.getProperty("java.class.path")));
        // Each property becomes a -Dkey=value argument. These must come before the main class
        // name, or they would be passed as program arguments.
        properties.forEach((key, value) -> command.add("-D" + key + "=" + value));
        command.add(launcher);
        Path printed = Files.createTempFile("evmevel-run", ".txt"), errors = Files.createTempFile("evmevel-run", ".err");
        try {
            Process game = new ProcessBuilder(command).redirectOutput(printed.toFile()).redirectError(errors.toFile()).start();
            // Closing the writer closes the game's standard input, so after quit the game also
            // sees end of input.
            try (Writer in = new OutputStreamWriter(game.getOutputStream(), StandardCharsets.UTF_8)) {
                in.write(script(actions));
            }
            // A false result means the game was still running after three minutes. destroyForcibly
            // then ends it, so no child process outlives the test.
            boolean quit = game.waitFor(3, TimeUnit.MINUTES);
            game.destroyForcibly();
            String output = Files.readString(printed, StandardCharsets.UTF_8);
            String errorOutput = Files.readString(errors, StandardCharsets.UTF_8);
            // When the game timed out, the && stops before exitValue, which would throw for a
            // process that has not exited. The message includes both outputs.
            assertTrue(quit && game.exitValue() == 0, () -> "the game did not quit cleanly:\n" + output + errorOutput);
            return output;
        } finally {
            // The finally block removes both temp files even when the assertion above fails.
            Files.delete(printed);
            Files.delete(errors);
        }
    }

    /**
     * The Forge launcher in the test's own JVM, for a test that reads the game's state after the run through
     * launchwrapper's class loader. The game stays in this JVM until it exits.
     */
    public static String legacyInProcess(String... actions) throws IOException {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // The capturing stream flushes on every println. The original console is put back in
        // finally, even if the run throws.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            StandInLauncher.run(EvmeVel.class.getName(), new BufferedReader(new StringReader(script(actions))));
        } finally {
            System.setOut(console);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    private static String script(String... actions) {
        // A trailing quit always ends the script. With no actions the script is "\nquit\n": an
        // empty first line, then quit.
        return String.join("\n", actions) + "\nquit\n";
    }

    /** What the first run of the action printed, up to the next action. */
    public static String after(String output, String action) {
        return after(output, action, 1);
    }

    /** What the n-th (from 1) run of the action printed: its line and those that follow, up to the next action. */
    public static String after(String output, String action, int n) {
        // Each search starts one character past the previous hit. For example, with n = 2 the
        // first loop finds the first "> show 2 64 0\n" and the second finds the next one after it.
        int at = -1;
        for (int i = 0; i < n; i++) {
            // The newline in the pattern makes the match exact, so "tick 2" does not match a ">
            // tick 20" line. Each of the n searches must succeed, or the assertion fails and
            // prints the whole output.
            at = output.indexOf("> " + action + "\n", at + 1);
            assertTrue(at >= 0, output);
        }
        int end = output.indexOf("\n> ", at + 1);
        // end + 1 keeps the newline that ends the action's last printed line. When no later action
        // exists, the slice runs to the end of the output.
        return output.substring(at, end < 0 ? output.length() : end + 1);
    }
}
