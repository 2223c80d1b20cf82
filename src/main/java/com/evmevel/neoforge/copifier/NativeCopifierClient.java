/*
 * Client-only wiring for the duplifier item: registers its menu screen and a model property that
 * reflects the clipboard state. Both registrations first check that the registered item is a
 * NativeCopifierItem, and skip registration when it is not. The property is registered through
 * enqueueWork during client setup, which defers it to the main client thread.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.client.NativeCopifierScreen;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeCopifierClient {
    public static final ResourceLocation MODE = ResourceLocation.parse("evmevel:duplifier_mode");

    /** 0 = empty, 1 = holds a copy, 2 = holds a copy and is connected. */
    public static int mode(final ItemStack stack) {
        // Missing custom data falls back to the empty tag, and the tag is only read here.
        final CompoundTag root = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe();
        return !NativeCopifierClipboard.hasCopy(root) ? 0
                : NativeCopifierOptions.connected(root) ? 2 : 1;
    }

    public static void bind(final Item item) {
        // Scales the mode to 0, 0.5 or 1.0 for model overrides. Example: a connected copy gives 2
        // * 0.5 = 1.0.
        ItemProperties.register(item, MODE, (stack, level, actor, seed) -> mode(stack) * 0.5F);
    }

    @SubscribeEvent
    public static void menus(final RegisterMenuScreensEvent event) {
        if (BuiltInRegistries.ITEM.get(ResourceLocation.parse("evmevel:duplifier")) instanceof NativeCopifierItem) {
            NativeCopifierScreen.register(event, NativeCopifierRegistrations.MENU.get());
        }
    }

    @SubscribeEvent
    public static void setup(final FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            final Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse("evmevel:duplifier"));
            if (item instanceof NativeCopifierItem) {
                bind(item);
            }
        });
    }

    private NativeCopifierClient() {}
}
