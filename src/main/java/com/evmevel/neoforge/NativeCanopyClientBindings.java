/*
 * Client-side mod-bus subscriber that registers the canopy menu screen and block entity renderer
 * and wraps the baked canopy glass models. Each handler first calls installed(), which requires a
 * canopy block, a block entity type and a menu all registered under one id, and does nothing when
 * any is absent.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.canopy.NativeCanopyBlock;
import com.evmevel.neoforge.canopy.NativeCanopyRegistrations;
import com.evmevel.neoforge.client.NativeCanopyBlockRenderer;
import com.evmevel.neoforge.client.NativeCanopyScreen;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/** Client-only canopy callbacks, applied only when the canopy content is registered. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeCanopyClientBindings {
    /**
     * One id shared by the block, block entity type and menu.
     */
    private static final ResourceLocation TYPE =
            ResourceLocation.fromNamespaceAndPath("evmevel", "canopy");

    public static boolean installed() {
        // A block of another class registered under this id also fails the check.
        return BuiltInRegistries.BLOCK.get(TYPE) instanceof NativeCanopyBlock
                && BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(TYPE)
                && BuiltInRegistries.MENU.containsKey(TYPE);
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        if (!installed()) return;
        NativeCanopyScreen.register(event, NativeCanopyRegistrations.MENU.get());
    }

    @SubscribeEvent
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        if (!installed()) return;
        event.registerBlockEntityRenderer(
                (BlockEntityType) NativeCanopyRegistrations.ENTITY.get(),
                NativeCanopyBlockRenderer::new);
    }

    /**
     * LOW priority runs after normal-priority handlers, so it wraps whatever models they have
     * already set.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void terrain(ModelEvent.ModifyBakingResult event) {
        if (!installed()) return;
        ResourceLocation regular =
                ResourceLocation.fromNamespaceAndPath("evmevel", "regular_canopy_glass");
        // Every variant of regular_canopy_glass except the inventory one is wrapped by
        // NativeCanopyRenderer.terrain; all other models stay as they are.
        event.getModels().replaceAll((id, model) ->
                id.id().equals(regular) && !id.getVariant().equals("inventory")
                        ? NativeCanopyRenderer.terrain(event.getModelBakery(), model)
                        : model);
    }

    private NativeCanopyClientBindings() {}
}
