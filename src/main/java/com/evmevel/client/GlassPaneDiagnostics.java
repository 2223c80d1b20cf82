package com.evmevel.client;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class GlassPaneDiagnostics
{
    private static final boolean ENABLED =
            Boolean.getBoolean("evmevel.staticGlassDiagnostics");
    private static int ticks;

    @SubscribeEvent public static void tick(final TickEvent.ClientTickEvent event)
    {
        // Fires on the end phase of tick 1 and then every 200 ticks (1, 201, 401 and so on), and
        // only when the evmevel.staticGlassDiagnostics property was set at class load.
        if (ENABLED && event.phase == TickEvent.Phase.END && ++ticks % 200 == 1)
            System.out.println("[evmevel] native-glass " + report());
    }

    /**
     * Joins the four subsystems' diagnostic strings with single spaces.
     */
    public static String report()
    {
        return GlassPanePolicy.diagnostics() + ' ' + GlassPaneTerrain.diagnostics()
                + ' ' + GlassFrameRetained.diagnostics() + ' ' + PortholeRetained.diagnostics();
    }

    private GlassPaneDiagnostics() {}
}
