/*
 * Registers the screen for the copy menu on the client only. When NeoForge fires the menu-screen
 * registration event on the mod bus, the copy menu type is bound to the NativeCopyScreen
 * constructor.
 */
package com.evmevel.neoforge.copier.client;

import com.evmevel.neoforge.copier.NativeCopyBindings;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeCopyClient {
    @SubscribeEvent
    public static void screens(final RegisterMenuScreensEvent event) {
        event.register(NativeCopyBindings.MENU, NativeCopyScreen::new);
    }

    private NativeCopyClient() {}
}
