package com.evmevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import net.minecraftforge.fml.common.StandInLauncher;

import org.junit.jupiter.api.Test;

/** The legacy mod started in its Forge host stand-in as FML starts it, driven by a player's actions. */
class EvmeVelTest {
    @Test
    void configurizerDialogSavesTheTextureLayout() throws Exception {
        String actions = String.join("\n",
                "place programmable_block 0 64 2",
                "hold configurizer",
                "use 0 64 2",
                "gui",
                "click 3",
                "close",
                "show 0 64 2",
                "quit");
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            StandInLauncher.run(EvmeVel.class.getName(), new BufferedReader(new StringReader(actions)));
        } finally {
            System.setOut(console);
        }
        String output = captured.toString(StandardCharsets.UTF_8);
        assertTrue(output.contains("SUCCESS: evmevel:programmable_block"), output);
        assertTrue(output.contains("screen GuiProgrammableWall"), output);
        // The layout chosen in the dialog reaches the server's tile through the mod's message.
        assertTrue(output.substring(output.lastIndexOf("> show")).contains("MainTextureLayout:1"), output);
        // JEI, loaded after the mod, runs the mod's plugin (which refuses a catalyst block the registry does not hold).
        assertTrue(output.contains("JEI plugin MachineJeiPlugin") || output.contains("JEI plugin com.evmevel.compat.jei.MachineJeiPlugin"), output);
        // Waila, loaded after the mod, asks the mod's plugin for the screen tiles' appearance lines.
        assertTrue(output.contains("Waila plugin WailaCompat registered"), output);
        assertTrue(mcp.mobius.waila.api.impl.ModuleRegistrar.instance()
                .getBodyProviders(new com.evmevel.tiles.TileEntityAnimatedScreenSelector()).values().stream()
                .anyMatch(providers -> providers.stream().anyMatch(p -> p instanceof com.evmevel.compat.WailaCompat)));
    }
}
