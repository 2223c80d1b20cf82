/*
 * Calls NativeFluidClient.reload on the client each time model baking completes, so the reload
 * runs after every model reload.
 */
package com.evmevel.neoforge.fluid.client;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeFluidReload {

    private NativeFluidReload() {
    }

    @SubscribeEvent
    public static void baked(ModelEvent.BakingCompleted event) {
        NativeFluidClient.reload();
    }
}
