/*
 * Registers, on the client mod bus, the block entity renderers for both trapdoor kinds and the
 * menu screen for the plain trapdoor. Each is registered only when the matching evmevel block id
 * exists in the block registry.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.client.NativeTrapdoorBlockRenderer;
import com.evmevel.neoforge.client.NativeTrapdoorScreen;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorRegistrations;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid="evmevel",bus=EventBusSubscriber.Bus.MOD,value=Dist.CLIENT)
public final class NativeTrapdoorClientBindings {
    /**
     * Matches only the two trapdoor paths in the evmevel namespace.
     */
    static boolean trapdoor(ResourceLocation id) {
        // Comparison is exact on both parts: evmevel:programmable_trapdoor matches, while the same
        // path under another namespace or with any suffix does not.
        return id.getNamespace().equals("evmevel")
                && (id.getPath().equals("programmable_trapdoor")
                || id.getPath().equals("programmable_diagonal_trapdoor"));
    }

    /**
     * Registrations for a block absent from the registry are skipped, so their related holders are
     * never resolved.
     */
    private static boolean installed(String id) {
        return BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("evmevel", id));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        if (installed("programmable_trapdoor"))
            event.registerBlockEntityRenderer(NativeTrapdoorRegistrations.ENTITY.get(), NativeTrapdoorBlockRenderer::new);
        if (installed("programmable_diagonal_trapdoor"))
            event.registerBlockEntityRenderer(NativeTrapdoorRegistrations.DIAGONAL_ENTITY.get(), NativeTrapdoorBlockRenderer::new);
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        // Only the plain trapdoor id gates the screen; the diagonal kind gets a renderer above but
        // no screen here.
        if (installed("programmable_trapdoor")) event.register(NativeTrapdoorRegistrations.MENU.get(),
                (menu, inventory, title) -> new NativeTrapdoorScreen(menu, inventory, title));
    }

    private NativeTrapdoorClientBindings() {
    }
}
