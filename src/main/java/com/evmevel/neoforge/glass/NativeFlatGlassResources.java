/*
 * On the client, registers every authored flat glass model as a standalone model during model
 * loading, but only when active() is true. active() is true when any of three environment
 * variables is exactly "true" or the programmable glass block is registered; an unset variable
 * counts as false.
 */
package com.evmevel.neoforge.glass;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(
        modid = "evmevel",
        bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class NativeFlatGlassResources {
    public static boolean active() {
        return "true".equals(System.getenv("VANDOR_FLAT_GLASS_ITEM_CHECK"))
                || "true".equals(System.getenv("VANDOR_FLAT_GLASS_RENDER_CHECK"))
                || "true".equals(System.getenv("VANDOR_FLAT_GLASS_WORLD_CHECK"))
                || BuiltInRegistries.BLOCK.containsKey(
                        ResourceLocation.parse("evmevel:programmable_glass"));
    }

    private NativeFlatGlassResources() {}

    @SubscribeEvent
    public static void additional(ModelEvent.RegisterAdditional event) {
        if (!active()) {
            return;
        }
        // Reading models() here triggers the artwork table's static load, so its coverage checks
        // run during model registration.
        for (String id : NativeFlatGlassAssets.models()) {
            event.register(
                    ModelResourceLocation.standalone(ResourceLocation.parse(id)));
        }
    }
}
