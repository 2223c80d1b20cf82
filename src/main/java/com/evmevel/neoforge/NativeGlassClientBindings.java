/*
 * Registers the client-side parts of Programmable Glass on the mod bus. The block entity renderer
 * and the menu screen are registered only when the glass id resolves to a NativeGlassBlock. The
 * reload listener is always registered, and on every resource reload it calls
 * `NativeGlassInstrumentRenderer.clear`. The id predicates let other code recognise the plain and
 * corner glass blocks.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.client.NativeGlassBlockEntityRenderer;
import com.evmevel.neoforge.client.NativeGlassScreen;
import com.evmevel.neoforge.glass.NativeGlassBlock;
import com.evmevel.neoforge.glass.NativeGlassRegistrations;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Subscribes only on the physical client, on the mod event bus.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
/** Client-side renderer, screen and reload registrations for Programmable Glass. */
public final class NativeGlassClientBindings {
    /**
     * The plain glass id. The corner variants are matched separately by `corner`.
     */
    private static final ResourceLocation ID = ResourceLocation.parse("evmevel:programmable_glass");

    /** True for the Programmable Glass block id. */
    public static boolean glass(ResourceLocation id) { return ID.equals(id); }

    /** True for the corner Programmable Glass block ids. */
    public static boolean corner(ResourceLocation id) {
        // Matches only the two corner paths in the evmevel namespace, and the plain glass id is
        // not one of them.
        return id.getNamespace().equals("evmevel")
                && (id.getPath().equals("programmable_corner_glass")
                || id.getPath().equals("programmable_diagonal_corner_glass"));
    }

    /** True when the Programmable Glass block is registered as a NativeGlassBlock. */
    public static boolean installed() {
        // Any other block registered under the id makes this false.
        return BuiltInRegistries.BLOCK.get(ID) instanceof NativeGlassBlock;
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        // Skipped unless the glass block is installed, so the glass entity type is looked up only
        // then.
        if (!installed()) return;
        e.registerBlockEntityRenderer(NativeGlassRegistrations.ENTITY.get(),
                NativeGlassBlockEntityRenderer::new);
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent e) {
        // Registered only when the glass block is installed.
        if (!installed()) return;
        e.register(NativeGlassRegistrations.MENU.get(),
                (menu, inventory, title) -> new NativeGlassScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
        // Registered whether or not the glass block is installed.
        e.registerReloadListener((ResourceManagerReloadListener) ignored ->
                NativeGlassInstrumentRenderer.clear());
    }

    private NativeGlassClientBindings() {}
}
