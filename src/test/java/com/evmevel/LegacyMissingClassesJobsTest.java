/*
 * Checks two legacy behaviours: ship systems that mount to the face they are placed against, and
 * the Dynmap renderer's report for the segmented door, which a session with no actions prints at
 * start-up.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmevel.tiles.ScreenHousingTextures;

import org.junit.jupiter.api.Test;

/** Legacy jobs that waited on classes the tree used and nothing defined, played in the Forge host stand-in. */
class LegacyMissingClassesJobsTest {
    @Test
    void shipSystemsMountOnTheFaceTheyArePlacedAgainst() throws Exception {
        // The first shield emitter at 2 65 0 is placed before any stone stands near it and fails.
        // Once stone is at 2 64 -1, the emitter one block lower succeeds. The sensor array is
        // placed up under stone at 4 66 0 and reports mount=down.
        String out = legacy("place life_support_unit 0 64 0 down", "place shield_emitter 2 65 0 north",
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
        String out = legacy();
        // Its panel (front, back, two sides, top and bottom), the edges in the last of its textures.
        int textures = ScreenHousingTextures.BUILTIN_COUNT + 9;
        // Texture indices count from 0, so with BUILTIN_COUNT + 9 textures the highest reported
        // index is BUILTIN_COUNT + 8.
        assertTrue(out.contains("Dynmap SegmentedDoorMapRenderer: 1 blocks; evmevel:segmented_door 6 patches, highest texture "
                + (textures - 1) + " of " + textures), out);
    }
}
