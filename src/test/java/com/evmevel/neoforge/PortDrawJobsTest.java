/*
 * Writes a blank 32x32 PNG into a temporary game directory's evmevel texture config, then plays
 * one scripted session through the port for the whole class and keeps its transcript, so each test
 * checks a different part of it. The script finishes a block with that image, fills a viewscreen's
 * rows, joins two stacked blocks and draws twice. The draw tests slice the transcript by block
 * position.
 */
package com.evmevel.neoforge;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.port;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's start events and drawn frames of the port: finishes and joins (jobs 1, 3) and a screen's rows (job 23). */
class PortDrawJobsTest {
    @TempDir
    static Path game;
    private static String output;

    @BeforeAll
    static void start() throws Exception {
        Path metal = Files.createDirectories(game.resolve("config/evmevel/textures/Metal"));
        // A new ARGB image has every pixel zero, so this is a transparent 32x32 PNG, and the pack
        // check below expects that size.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB), "PNG", metal.resolve("brushed_steel.png").toFile());
        // The gamedir property points the session at the temp directory. The first draw serves the
        // finish and screen test, and the second serves the joined-block test.
        output = port(Map.of("neoforge.gamedir", game.toString()),
                "place programmable_block 0 64 2",
                "place programmable_viewscreen 3 64 2",
                "hold configurizer",
                "use 0 64 2",
                "type -1 brushed steel",
                "click-at 126 97",
                "close",
                "use 3 64 2",
                "type 4 Redstone controls",
                "click-at 126 97",
                "type 4 Deck",
                "click 6",
                "type 10 Lights",
                "type 11 4",
                "click -1",
                "place programmable_block 0 64 5",
                "place programmable_block 0 65 5",
                "hold configurizer",
                "use 0 64 5",
                "click 3",
                "close",
                "use 0 65 5",
                "click 3",
                "close",
                "tick 2",
                "draw",
                "tick 2",
                "draw");
    }

    @Test
    void clientStartFiresItsEventsAndTheFilesystemPackServesThePng() {
        for (String event : new String[] {"AddPackFindersEvent: 1 packs", "RegisterRenderBuffersEvent:", "RegisterClientReloadListenersEvent:",
                "EntityRenderersEvent.RegisterRenderers:", "ModelEvent.RegisterAdditional:", "ModelEvent.ModifyBakingResult: the mod wrapped", "RegisterShadersEvent"})
            assertTrue(output.contains("  " + event), event + "\n" + output);
        // (?s) lets .* cross line breaks, so the pack name, the resource and its size may sit on
        // different lines.
        assertTrue(output.matches("(?s).*pack evmevel_filesystem .* serves .*evmevel:textures/filesystem/[^ ]*\\.png \\(a 32x32 PNG\\).*"), output);
    }

    @Test
    void drawShowsTheChosenFinishAndTheScreenRows() {
        String drawn = after(output, "draw");
        // Keeps only the lines of the 0 64 2 block, up to where 0 64 5 begins. If either entry is
        // missing, indexOf gives -1 and substring throws.
        String block = drawn.substring(drawn.indexOf("0 64 2 evmevel:programmable_block"), drawn.indexOf("0 64 5 evmevel:programmable_block"));
        assertTrue(block.contains("evmevel:filesystem/"), drawn);
        // Each face shows the finish across its area, not a line of it.
        assertFalse(block.contains("enclose no area"), drawn);
        // Deck and Lights were typed into fields 4 and 10 of the viewscreen dialog in start.
        assertTrue(drawn.contains("3 64 2 evmevel:programmable_viewscreen") && drawn.contains("texts \"Deck\", \"Lights\""), drawn);
    }

    @Test
    void framedHalfInputsSideBySideDrawEachItsWholeFrame() throws Exception {
        // Half input screens never join: each of the pair keeps the frame edges one alone draws.
        String out = port("place programmable_half_input 0 64 2 south", "place programmable_half_input 1 64 2 south", "hold configurizer",
                "use 0 64 2", "click 2", "click 6", "click 7", "use 1 64 2", "click 2", "click 6", "click 7", "tick 2", "draw");
        String drawn = after(out, "draw");
        assertTrue(drawn.contains("0 64 2 evmevel:programmable_half_input: 15 quads")
                && drawn.contains("1 64 2 evmevel:programmable_half_input: 15 quads"), out);
    }

    @Test
    void drawShowsTwoJoinedBlocksSharingTheirFinish() {
        // Fit keeps the square image's aspect on the 1x2 joined side: its middle half across, the lower block the lower half.
        String drawn = after(output, "draw", 2);
        String lower = drawn.substring(drawn.indexOf("0 64 5 evmevel:programmable_block"), drawn.indexOf("0 65 5 evmevel:programmable_block"));
        // Worked numbers: the square image fitted to a side 1 wide and 2 high is 2 wide, so only
        // its middle strip shows, u 0.25 to 0.75. The lower block takes the image's lower half, v
        // 0.50 to 1.00.
        assertTrue(lower.contains("solid south light 0/15 evmevel:block/placeholder [u 0.25-0.75 v 0.50-1.00]"), drawn);
        // The upper block's quad is searched for in the whole draw, not in a slice.
        assertTrue(drawn.contains("solid south light 0/15 evmevel:block/placeholder [u 0.25-0.75 v 0.00-0.50]"), drawn);
    }
}
