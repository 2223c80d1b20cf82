/*
 * Registered through the event bus annotation on the client distribution only. Before each
 * rendered frame, the static handler passes the current client level to
 * NativeLightRenderService.flush.
 */
package com.evmevel.neoforge.light.client;

import com.evmevel.neoforge.light.NativeLightRenderService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** Flushes pending light rendering for the client level at the start of each frame. */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeLightProjectionClient {
    /**
     * Not instantiable; the event bus calls only the static handler.
     */
    private NativeLightProjectionClient() {
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        ClientLevel world = Minecraft.getInstance().level;
        // The client level is null while no world is loaded, and then nothing is flushed.
        if (world != null) {
            NativeLightRenderService.flush(world);
        }
    }
}
