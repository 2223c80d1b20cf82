package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Legacy dialogs and rules driven through the Forge launcher as a player drives them. */
class LegacyDialogJobsTest {
    @Test
    void wallDialogsSaveDiagonalGeometryAndPortholeGlass() throws Exception {
        String out = legacy("place programmable_diagonal_wall 2 64 2", "place programmable_porthole_wall 4 64 2", "use 2 64 2",
                "gui", "hold configurizer", "use 2 64 2", "click 6", "click 6", "click 7", "close",
                "use 4 64 2", "click 7", "click 1", "click 7", "close", "tick 2", "show 2 64 2", "show 4 64 2");
        // Without the configurizer a survival player gets no dialog.
        assertTrue(after(out, "gui").contains("no screen open"), out);
        String diagonal = after(out, "show 2 64 2"), porthole = after(out, "show 4 64 2");
        assertTrue(diagonal.contains("DiagonalFullWidth:1b") && diagonal.contains("DiagonalHalfHeight:1b")
                && diagonal.contains("DiagonalFill:1"), out);
        assertTrue(porthole.contains("PortholeShape:1") && porthole.contains("GlassTint:2"), out);
    }

    /** The Redstone surface is picked by clicks on the picker's rows (General closed, Redstone opened, its row). */
    @Test
    void redstoneRowEditorSavesTheRows() throws Exception {
        String out = legacy("place programmable_half_console 0 64 2", "use 0 64 2", "hold configurizer", "use 0 64 2",
                "click-at 100 93", "click-at 100 159", "click-at 100 181", "gui", "click 1", "click 5", "click 0",
                "tick 2", "show 0 64 2");
        // An empty-hand click on a screen without rows is left to the game.
        assertTrue(out.contains("> use 0 64 2\n  client PASS, server PASS"), out);
        assertTrue(after(out, "gui").contains("\"Artwork\""), out);
        assertTrue(after(out, "show 0 64 2").contains("RedstonePrimary:{Enabled:1b,Title:\"\",Rows:[{Label:\"Item 1\""), out);
        assertTrue(after(out, "show 0 64 2").contains("Slider:1b"), out);
    }

    @Test
    void halfConsoleActivationStepsOncePerClick() throws Exception {
        String out = legacy("place programmable_half_console 0 64 2", "hold configurizer", "use 0 64 2",
                "click 5", "type -1 abc", "type -1 7", "click 2", "gui", "click 0", "tick 2", "show 0 64 2");
        // The channel field refuses letters; one click on the mode moves it one step and keeps the typed
        // channel, and the server keeps the mode.
        assertTrue(after(out, "type -1 abc").contains("typed: \"\""), out);
        assertTrue(after(out, "gui").contains("\"Activation: Digital\"") && after(out, "gui").contains("field = \"7\""), out);
        assertTrue(after(out, "show 0 64 2").contains("DisplayActivation:{Mode:1"), out);
    }

    @Test
    void lightFrameDialogSavesSizeAndTrigger() throws Exception {
        String out = legacy("place programmable_light_frame 6 64 2", "hold configurizer", "use 6 64 2",
                "click 6", "click 3", "type -1 abc", "click 5", "close", "tick 2", "show 6 64 2");
        assertTrue(after(out, "type -1 abc").contains("typed: \"\""), out);
        String saved = after(out, "show 6 64 2");
        assertTrue(saved.contains("smallInput:1b") && saved.contains("LightTrigger:1"), out);
    }

    @Test
    void duplifierPastesTheCopiedDiagonalJoin() throws Exception {
        String out = legacy("hold programmable_diagonal_wall 0 1 {BlockEntityTag:{DiagonalJoin:3}}", "use 0 63 0 up",
                "place programmable_diagonal_wall 2 64 0", "hold duplifier", "sneak on", "use 0 64 0", "sneak off",
                "use 2 64 0", "tick 2", "show 2 64 0");
        assertTrue(after(out, "show 2 64 0").contains("DiagonalJoin:3"), out);
    }

    @Test
    void duplifierPastesTheCopiedTextureLayout() throws Exception {
        String out = legacy("place programmable_block 0 64 0", "place programmable_block 2 64 0", "hold configurizer",
                "use 0 64 0", "click 3", "close", "hold duplifier", "use 2 64 0", "show 2 64 0",
                "sneak on", "use 0 64 0", "sneak off", "use 2 64 0", "tick 2", "show 2 64 0");
        // A duplifier holding no copy refuses the block; a sneaking use copies, a plain use pastes the layout.
        assertTrue(out.substring(out.indexOf("> use 2 64 0"), out.indexOf("> show 2 64 0")).contains("server FAIL"), out);
        assertTrue(after(out, "show 2 64 0", 2).contains("MainTextureLayout:1"), out);
    }

    private static final String[] ARMS = { "place programmable_block 0 69 4", "place gear_extender 0 68 4 up",
            "place gear_extender 0 67 4 up", "place programmable_block 0 66 4 up",
            "place programmable_block 6 69 4", "place gear_extender 6 68 4 up", "place gear_extender 6 67 4 up",
            "place minecraft:bedrock 6 66 4 up", "tick 5" };

    /** Ticks are unpaced and the arm's journal is written on its own thread, so the waits are long. */
    @Test
    void armCarriesItsTipBlockAndRefusesBedrock() throws Exception {
        String out = legacy(String.join("\n", ARMS), "use 0 67 4", "use 6 67 4", "tick 300", "show 0 66 4",
                "show 0 68 4", "show 6 68 4");
        assertTrue(after(out, "show 0 66 4").contains("minecraft:air"), out);
        assertTrue(after(out, "show 0 68 4").contains("ArmPayload:{Blocks:"), out);
        assertTrue(after(out, "show 6 68 4").contains("GearError:\"Unsupported arm attachment: Bedrock\""), out);
    }

    @Test
    void armSetsItsPayloadDownAgain() throws Exception {
        String out = legacy(String.join("\n", ARMS), "use 0 67 4", "tick 300", "use 0 68 4", "tick 300",
                "show 0 66 4", "hold configurizer", "use 0 68 4", "gui");
        assertTrue(after(out, "show 0 66 4").contains("evmevel:programmable_block"), out);
        assertTrue(after(out, "gui").contains("screen GuiModularGear"), out);
    }
}
