/*
 * Runs port() with no actions and reads its start-up text: the summary must report 12 of the mod's
 * types run and no failure, and every indented evmevel source line gives a name and a sprite
 * count.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The client's start: the block atlas runs the 12 sprite sources the mod's atlases/blocks.json lists (one that throws fails the start). */
class PortSpriteSourcesJobsTest {
    @Test
    void theBlockAtlasRunsTheModsTwelveSpriteSourcesOnTheirTextures() throws Exception {
        String start = port();
        assertTrue(start.contains(", 12 of the mod's types run\n") && !start.contains("failed"), start);
        Set<String> run = new TreeSet<>(), empty = new TreeSet<>();
        // Each match is a line indented four spaces, such as "evmevel:frame_edges: 0 sprites"; the
        // name goes into run, and also into empty when the count is exactly 0.
        for (Matcher source = Pattern.compile("\n    evmevel:(\\w+): (\\d+) sprites").matcher(start); source.find(); ) {
            run.add(source.group(1));
            if (source.group(2).equals("0")) empty.add(source.group(1));
        }
        assertEquals(12, run.size(), start);
        // No finish of housing_finishes.json has a frame rail, and programmer_artwork.json lists no texture.
        assertEquals(Set.of("frame_edges", "programmer_sprites"), empty, start);
    }
}
