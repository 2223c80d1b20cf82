/*
 * Registers the credential reader's block entity renderer and menu screen on the client and
 * prepares its slot models, each only when both reader slot blocks exist in the block registry.
 * The registration holders are read only after that check passes, so nothing is registered or
 * prepared when either block is absent.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.client.NativeCredentialReaderScreen;
import com.evmevel.neoforge.credentials.NativeCredentialReaderModels;
import com.evmevel.neoforge.credentials.NativeCredentialReaderRenderer;
import com.evmevel.neoforge.credentials.NativeReaderRegistrations;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client-side renderer, menu screen and model bindings for credential readers. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeReaderClientBindings {
    /**
     * Both blocks must be registered; if either is missing, every method here skips its work.
     */
    public static boolean installed() {
        return BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse("evmevel:access_card_slot"))
                && BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse("evmevel:data_chip_slot"));
    }

    @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        if (installed()) {
            event.registerBlockEntityRenderer(
                    NativeReaderRegistrations.ENTITY.get(), NativeCredentialReaderRenderer::new);
        }
    }

    @SubscribeEvent public static void menus(RegisterMenuScreensEvent event) {
        if (installed()) {
            event.register(NativeReaderRegistrations.MENU.get(),
                    (menu, inventory, title) -> new NativeCredentialReaderScreen(menu, inventory, title));
        }
    }

    /**
     * Passes the baked model map and both slot blocks, access card first, to the credential reader
     * model preparation.
     */
    static void prepare(Map<ModelResourceLocation, BakedModel> models) {
        if (installed()) {
            NativeCredentialReaderModels.prepare(models, List.of(
                    NativeReaderRegistrations.ACCESS_CARD_SLOT.get(),
                    NativeReaderRegistrations.DATA_CHIP_SLOT.get()));
        }
    }

    private NativeReaderClientBindings() {}
}
