/*
 * Registers the propulsion menu screen on the client mod bus, but only when a block is registered
 * under "evmevel:rocket_thruster". engine matches resource ids against propulsion definition ids:
 * it rejects other namespaces first, then scans the definitions until one matches.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.client.NativePropulsionScreen;
import com.evmevel.neoforge.propulsion.NativePropulsionRegistrations;
import com.evmevel.propulsion.PropulsionDefinition;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativePropulsionClientBindings {
    /**
     * True only for the evmevel namespace with a path equal to some propulsion definition id.
     */
    static boolean engine(ResourceLocation id) {
        if (!id.getNamespace().equals("evmevel")) return false;
        for (PropulsionDefinition definition : PropulsionDefinition.values()) {
            if (definition.id.equals(id.getPath())) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        // The thruster block's presence gates the registration, so the menu type entry is read
        // only in that case.
        if (BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse("evmevel:rocket_thruster"))) {
            event.register(
                NativePropulsionRegistrations.MENU.get(), (menu, inventory, title) ->
                    new NativePropulsionScreen(menu, inventory, title)
            );
        }
    }

    /**
     * Holds only static members and cannot be instantiated.
     */
    private NativePropulsionClientBindings() {
    }
}
