/*
 * Registers the programmer's block entity renderer, menu screen and reload listener on the client
 * mod bus. Each handler first calls installed(), so the registration entries and the screen are
 * touched only when the block under the fixed id is a NativeProgrammerBlock. programmer tests any
 * id against the same fixed id.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.client.NativeProgrammerScreen;
import com.evmevel.neoforge.programmer.NativeProgrammerBlock;
import com.evmevel.neoforge.programmer.NativeProgrammerRegistrations;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client registrations for the data chip programmer, applied only when its block is installed. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeProgrammerClientBindings {
    private static final ResourceLocation ID = ResourceLocation.parse("evmevel:data_chip_programmer");

    public static boolean programmer(ResourceLocation id) {
        return ID.equals(id);
    }

    public static boolean installed() {
        // A block registered under this id that is not a NativeProgrammerBlock counts as not
        // installed.
        return BuiltInRegistries.BLOCK.get(ID) instanceof NativeProgrammerBlock;
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // ENTITY.get() is read only inside this check, so a missing programmer block leaves the
        // entry untouched.
        if (installed()) {
            event.registerBlockEntityRenderer(
                NativeProgrammerRegistrations.ENTITY.get(), NativeProgrammerBlockRenderer::new
            );
        }
    }

    @SubscribeEvent
    public static void menus(RegisterMenuScreensEvent event) {
        if (installed()) {
            NativeProgrammerScreen.register(event, NativeProgrammerRegistrations.MENU.get());
        }
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        if (installed()) {
            NativeProgrammerScreen.registerReload(event);
        }
    }

    /**
     * Holds only static handlers and cannot be instantiated.
     */
    private NativeProgrammerClientBindings() {
    }
}
