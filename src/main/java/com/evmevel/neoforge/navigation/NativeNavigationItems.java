/*
 * Registers the navigation data module item, which stacks to one and whose tooltip shows either
 * its saved survey area count or a short description, depending on
 * NativeNavigationModuleData.bound. The same registration callback also calls
 * NativeNavigationRuntime.install, and the item is added to the evmevel creative tab once it
 * exists.
 */
package com.evmevel.neoforge.navigation;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeNavigationItems {
    public static Item MODULE;

    @SubscribeEvent
    public static void register(RegisterEvent e) {
        // register invokes this callback only for the item registry, so MODULE stays null until
        // items are registered; creative checks for that.
        e.register(Registries.ITEM, h -> {
            MODULE = new Item(new Item.Properties().stacksTo(1)) {
                @Override
                public void appendHoverText(
                        ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
                    lines.add(Component.literal(NativeNavigationModuleData.bound(stack)
                            ? NativeNavigationModuleData.count(stack) + " saved survey areas"
                            : "Records linked survey coverage"));
                }
            };
            h.register(ResourceLocation.fromNamespaceAndPath("evmevel", "navigation_data_module"), MODULE);
            NativeNavigationRuntime.install();
        });
    }

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent e) {
        if (e.getTabKey().location().equals(ResourceLocation.fromNamespaceAndPath("evmevel", "evmevel"))
                && MODULE != null) e.accept(MODULE);
    }

    private NativeNavigationItems() {
    }
}
