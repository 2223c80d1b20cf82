package com.evmevel.neoforge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The port started in its host stand-in as NeoForge starts it, driven by a player's actions. */
class EvmeVelBootstrapTest {
    private static String output;

    @BeforeAll
    static void start() throws Exception {
        String actions = String.join("\n",
                "place programmable_block 0 64 2",
                "place programmable_block 1 64 2",
                "use 1 64 2",
                "hold configurizer",
                "use 0 64 2",
                "type -1 Finish 5",
                "click-at 126 97",
                "close",
                "show 0 64 2",
                "show 1 64 2",
                "place programmable_slab 0 64 4 down",
                "place programmable_slab 0 64 4 down",
                "show 0 64 4",
                "quit");
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            StandInLauncher.run(EvmeVelBootstrap.class.getName(), new BufferedReader(new StringReader(actions)));
        } finally {
            System.setOut(console);
        }
        output = captured.toString(StandardCharsets.UTF_8);
    }

    /** What the launcher printed for the action line, up to the next action. */
    private static String after(String action) {
        int start = output.indexOf("> " + action + "\n");
        assertTrue(start >= 0, output);
        int end = output.indexOf("\n> ", start + 1);
        return output.substring(start, end < 0 ? output.length() : end);
    }

    @Test
    void configurizerDialogSavesTheChosenFinish() {
        // An empty hand opens no dialog: the cube's dialog wants the configurizer.
        assertTrue(after("use 1 64 2").contains("client PASS, server PASS"), output);
        assertTrue(after("use 0 64 2").contains("opened NativeCubeScreen"), output);
        assertTrue(after("show 0 64 2").contains("housingTexture:5"), output);
        assertTrue(after("show 1 64 2").contains("housingTexture:0,"), output);
    }

    @Test
    void slabPlacedOnAProgrammableSlabMergesIntoAFullBlock() {
        assertTrue(after("show 0 64 4").contains("Block{evmevel:programmable_block}"), output);
    }

    @Test
    void jeiLoadsTheMachinePlugin() {
        assertTrue(output.contains("JEI plugin NativeMachineJeiPlugin: 4 categories; evmevel:infusing: 2 recipes, 1 catalysts"), output);
    }
}
