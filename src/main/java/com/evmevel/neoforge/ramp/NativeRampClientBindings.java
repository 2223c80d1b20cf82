/*
 * Registers client-side ramp hooks on the mod event bus, and each one does nothing unless
 * NativeRampBindings.enabled() is true. Client setup binds incoming motion to the rider client
 * receiver, and the other two handlers register the ramp menu screen and the block entity renderer
 * for ramp parts.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.client.NativeRampPartBlockRenderer;
import com.evmevel.neoforge.client.NativeRampRiderClient;
import com.evmevel.neoforge.client.NativeRampScreen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD,
    value = Dist.CLIENT)
public final class NativeRampClientBindings {
  private NativeRampClientBindings() {}

  @SubscribeEvent
  public static void setup(FMLClientSetupEvent event) {
    if (!NativeRampBindings.enabled()) return;
    // Client setup can run in parallel with other mods, so the binding is queued with enqueueWork
    // to run on the main thread.
    event.enqueueWork(
        () -> NativeRampBindings.bindMotion(NativeRampRiderClient::receive));
  }

  @SubscribeEvent
  public static void screens(RegisterMenuScreensEvent event) {
    if (NativeRampBindings.enabled())
      NativeRampScreen.register(event, NativeRampBindings.MENU);
  }

  @SubscribeEvent
  public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
    if (NativeRampBindings.enabled())
      event.registerBlockEntityRenderer(NativeRampBindings.PART_ENTITY,
          NativeRampPartBlockRenderer::new);
  }
}
