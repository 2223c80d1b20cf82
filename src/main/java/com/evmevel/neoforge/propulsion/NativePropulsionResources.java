package com.evmevel.neoforge.propulsion;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

/**
 * Registers the propulsion models as additional models while native propulsion is active.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativePropulsionResources {
    private NativePropulsionResources() {
    }

    /** True when a propulsion check variable is set or the native rocket thruster block is registered. */
    public static boolean active() {
        // Each check variable must equal exactly "true"; any other value, or an unset variable,
        // counts as false.
        return "true".equals(System.getenv("VANDOR_PROPULSION_PARTICLE_CHECK"))
            || "true".equals(System.getenv("VANDOR_PROPULSION_WORLD_CHECK"))
            || "true".equals(System.getenv("VANDOR_PROPULSION_RENDER_CHECK"))
            || BuiltInRegistries.BLOCK.get(ResourceLocation.parse("evmevel:rocket_thruster"))
                instanceof NativePropulsionBlock;
    }

    @SubscribeEvent
    public static void additional(ModelEvent.RegisterAdditional event) {
        // Inactive sessions register no extra models. active() re-reads the environment on every
        // call.
        if (!active()) return;
        for (String id : NativePropulsionAssets.models()) {
            // Each id must be a valid resource location; an invalid id makes parse throw during
            // registration.
            event.register(ModelResourceLocation.standalone(ResourceLocation.parse(id)));
        }
    }
}
