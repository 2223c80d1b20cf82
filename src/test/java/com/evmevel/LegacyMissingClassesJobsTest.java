package com.evmevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmevel.tiles.ScreenHousingTextures;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import net.minecraftforge.fml.common.StandInLauncher;

import org.junit.jupiter.api.Test;

/** Legacy jobs that waited on classes the tree used and nothing defined, played in the Forge host stand-in. */
class LegacyMissingClassesJobsTest {
    /** Runs the actions in the legacy launcher and returns what it printed. */
    private static String play(String... actions) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            StandInLauncher.run(EvmeVel.class.getName(), new BufferedReader(new StringReader(String.join("\n", actions))));
        } finally {
            System.setOut(console);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /** What the action printed, up to the next action. */
    private static String after(String output, String action) {
        int at = output.indexOf("> " + action + "\n");
        assertTrue(at >= 0, output);
        int end = output.indexOf("\n> ", at + 1);
        return output.substring(at, end < 0 ? output.length() : end);
    }

    @Test
    void shipSystemsMountOnTheFaceTheyArePlacedAgainst() throws Exception {
        String out = play("place life_support_unit 0 64 0 down", "place shield_emitter 2 65 0 north",
                "place minecraft:stone 2 64 -1 down", "place shield_emitter 2 64 0 north",
                "place minecraft:stone 4 66 0 down", "place sensor_array 4 65 0 up", "show 4 65 0");
        assertTrue(after(out, "place life_support_unit 0 64 0 down").contains("SUCCESS: evmevel:life_support_unit[facing=north,mount=up]"), out);
        // The mistake: nothing solid behind the clicked face to mount it on.
        assertTrue(after(out, "place shield_emitter 2 65 0 north").contains("FAIL: minecraft:air"), out);
        assertTrue(after(out, "place shield_emitter 2 64 0 north").contains("SUCCESS: evmevel:shield_emitter[facing=south,mount=south]"), out);
        assertTrue(after(out, "show 4 65 0").contains("evmevel:sensor_array[facing=north,mount=down]"), out);
    }

    @Test
    void dynmapDrawsTheSegmentedDoorThroughItsRenderer() throws Exception {
        String out = play("quit");
        // Its panel (front, back, two sides, top and bottom), the edges in the last of its textures.
        int textures = ScreenHousingTextures.BUILTIN_COUNT + 9;
        assertTrue(out.contains("Dynmap SegmentedDoorMapRenderer: 1 blocks; evmevel:segmented_door 6 patches, highest texture "
                + (textures - 1) + " of " + textures), out);
    }
}
