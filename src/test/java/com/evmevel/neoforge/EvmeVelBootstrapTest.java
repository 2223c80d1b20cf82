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
                "hold configurizer",
                "use 0 64 2",
                "type -1 Finish 5",
                "click-at 126 97",
                "close",
                "show 0 64 2",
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

    @Test
    void configurizerDialogSavesTheChosenFinish() {
        assertTrue(output.contains("opened NativeCubeScreen"), output);
        String shown = output.substring(output.lastIndexOf("> show"));
        assertTrue(shown.contains("housingTexture:5"), shown);
    }

    @Test
    void jeiLoadsTheMachinePlugin() {
        assertTrue(output.contains("JEI plugin NativeMachineJeiPlugin: 4 categories; evmevel:infusing: 2 recipes, 1 catalysts"), output);
    }
}
