/*
 * Starts the game in the test's own JVM through the Forge launcher, then checks two things. The
 * printed log must show that the coremod was found and that its transformers rewrote each listed
 * game class. The transformers' static state is then read back through launchwrapper's class
 * loader.
 */
package com.evmevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.launchwrapper.Launch;

import org.junit.jupiter.api.Test;

/** The Forge launcher finds the coremod by the manifest and starts the game with its transformers applied. */
class CoremodLaunchTest {
    @Test
    void coremodTransformersApplyToTheGame() throws Exception {
        // The tp action is what makes CommandTP load, so the FlightViewTransformer line and its
        // "result 1" can appear in the log.
        String output = LauncherRun.legacyInProcess("place programmable_block 0 64 2", "tick 2", "command tp 6 64 6");
        assertTrue(output.contains("coremod com.evmevel.core.EvmeVelLoadingPlugin (its jar holds the mod too)"), output);
        for (String target : new String[] {"server.management.PlayerChunkMap", "entity.EntityTrackerEntry", "world.World",
                "world.chunk.Chunk", "client.entity.EntityPlayerSP", "network.NetHandlerPlayServer", "entity.player.EntityPlayerMP"})
            assertTrue(output.contains("CruiseTrackingTransformer transformed net.minecraft." + target), output);
        // /tp hands the dismount to the mod's teleport hook and still completes.
        assertTrue(output.contains("FlightViewTransformer transformed net.minecraft.command.CommandTP\n  result 1"), output);
        // Classes must be loaded through the game's loader. A class loaded by the test's own
        // loader would be a separate class with separate static fields that were never set.
        ClassLoader game = Launch.classLoader;
        Class<?> tracking = game.loadClass("com.evmevel.core.CruiseTrackingTransformer");
        // Both methods are static, so they are invoked with a null receiver. assertEquals compares
        // the boxed Boolean they return.
        assertEquals(true, tracking.getMethod("serverReady").invoke(null));
        assertEquals(true, tracking.getMethod("clientReady").invoke(null));
        // The launcher's flat world never uses IntCache; the layer hook goes in once the game loads it.
        Class<?> layer = game.loadClass("com.evmevel.core.CruiseLayerTransformer");
        // The order matters. The field is read as false before IntCache is loaded, and
        // Class.forName with initialize true then pulls IntCache through the game loader and its
        // transformers, which flips it to true.
        assertFalse(layer.getField("installed").getBoolean(null));
        Class.forName("net.minecraft.world.gen.layer.IntCache", true, game);
        assertTrue(layer.getField("installed").getBoolean(null));
    }
}
