/*
 * Starts the legacy mod in process and plays a configurizer session on a programmable block: open
 * the dialog, click 3, close, then show the tile. It checks the printed log and the JEI and Waila
 * lines. It then asks Waila's registrar, reached through the game's class loader, whether the
 * mod's provider is registered for a screen-selector tile.
 */
package com.evmevel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The legacy mod started in its Forge host stand-in as FML starts it, driven by a player's actions. */
class EvmeVelTest {
    @Test
    void configurizerDialogSavesTheTextureLayout() throws Exception {
        String output = LauncherRun.legacyInProcess("place programmable_block 0 64 2", "hold configurizer", "use 0 64 2", "gui",
                "click 3", "close", "show 0 64 2");
        assertTrue(output.contains("SUCCESS: evmevel:programmable_block"), output);
        assertTrue(output.contains("screen GuiProgrammableWall"), output);
        // The layout chosen in the dialog reaches the server's tile through the mod's message.
        assertTrue(output.substring(output.lastIndexOf("> show")).contains("MainTextureLayout:1"), output);
        assertTrue(output.contains("JEI plugin MachineJeiPlugin: 4 categories; evmevel:infusing: 2 recipes, 1 catalysts"), output);
        // Waila, loaded after the mod, asks the mod's plugin for the screen tiles' appearance lines.
        assertTrue(output.contains("Waila plugin WailaCompat registered"), output);
        // The game ran in launchwrapper's class loader, so its registrar is reached there.
        ClassLoader game = net.minecraft.launchwrapper.Launch.classLoader;
        // instance() is static, so it is invoked with null. Reflection is needed because the
        // registrar class exists only in the game's loader.
        Object registrar = game.loadClass("mcp.mobius.waila.api.impl.ModuleRegistrar").getMethod("instance").invoke(null);
        // A fresh tile made by its no-argument constructor serves only as the key for the provider
        // lookup.
        Object tile = game.loadClass("com.evmevel.tiles.TileEntityAnimatedScreenSelector").getDeclaredConstructor().newInstance();
        Map<?, ?> providers = (Map<?, ?>) registrar.getClass().getMethod("getBodyProviders", Object.class).invoke(registrar, tile);
        // The map's values are lists of providers. Providers are matched by class name, not by a
        // class literal, because a literal would be the test loader's class and never equal the
        // game's.
        assertTrue(providers.values().stream().anyMatch(list -> ((List<?>) list).stream()
                .anyMatch(p -> p.getClass().getName().equals("com.evmevel.compat.WailaCompat"))));
    }
}
