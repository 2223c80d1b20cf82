package com.evmevel.neoforge;

import com.evmevel.neoforge.client.NativeStorageScreen;
import com.evmevel.neoforge.storage.NativeStorageBlock;
import com.evmevel.neoforge.storage.NativeStorageRegistrations;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeStorageClientBindings {
  private static final ResourceLocation ID =
      ResourceLocation.parse("evmevel:programmable_storage");

  private NativeStorageClientBindings() {}

  public static boolean storage(ResourceLocation id) {
    return ID.equals(id);
  }

  public static boolean installed() {
    // True only when the block registered under ID is a NativeStorageBlock.
    return BuiltInRegistries.BLOCK.get(ID) instanceof NativeStorageBlock;
  }

  @SubscribeEvent
  public static void screens(RegisterMenuScreensEvent event) {
    // Without the block, the screen is never registered and the menu holder is never read.
    if (installed()) NativeStorageScreen.register(event, NativeStorageRegistrations.MENU.get());
  }
}
