/*
 * Exposes each data chip's type to item models as the evmevel:chip_type property, with values 0 to
 * 4 taken from NativeChipTypes.appearance.
 */
package com.evmevel.neoforge.credentials;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeChipTypeClient {
  @SubscribeEvent
  public static void setup(FMLClientSetupEvent event) {
    // enqueueWork moves the registration onto the main thread, because client setup handlers run
    // in parallel.
    event.enqueueWork(() -> ItemProperties.register(
        NativeCredentialItems.DATA_CHIP.get(),
        ResourceLocation.parse("evmevel:chip_type"),
        (stack, world, entity, seed) -> NativeChipTypes.appearance(stack)));
  }

  private NativeChipTypeClient() { }
}
