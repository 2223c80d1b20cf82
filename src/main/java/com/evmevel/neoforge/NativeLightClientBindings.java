/*
 * Client-side registration for the programmable light blocks on the mod event bus, with each step
 * skipped when its block is not in the block registry. Item models are requested for every
 * configured texture style in both on and off states. The block entity renderer and menu screen
 * are registered only when the full programmable_light block exists. kind maps a block id to the
 * light's shape.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.client.NativeLightBlockEntityRenderer;
import com.evmevel.neoforge.client.NativeLightScreen;
import com.evmevel.neoforge.light.NativeLightBlock;
import com.evmevel.neoforge.light.NativeLightMenu;
import com.evmevel.neoforge.light.NativeLightRegistrations;
import com.evmevel.tiles.ProgrammableLightTextures;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeLightClientBindings {
    /**
     * Only evmevel ids map to a kind; anything else gives null.
     */
    static NativeLightBlock.Kind kind(ResourceLocation id) {
        if (!id.getNamespace().equals("evmevel")) return null;
        // Matched on the path alone, since the namespace has already been checked.
        return switch (id.getPath()) {
            case "programmable_light" -> NativeLightBlock.Kind.FULL;
            case "programmable_light_frame" -> NativeLightBlock.Kind.FRAME;
            case "programmable_light_slab" -> NativeLightBlock.Kind.SLAB;
            default -> null;
        };
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        for (String name : new String[] {
            "programmable_light", "programmable_light_frame", "programmable_light_slab"}) {
            // Blocks absent from the registry get no extra models, so their configured item models
            // are never loaded.
            if (!BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("evmevel", name))) continue;
            for (String style : ProgrammableLightTextures.IDS) {
                for (String state : new String[] {"_on", "_off"}) {
                    // One model per style and state, such as
                    // evmevel:item/configured/programmable_light_frame_<style>_on.
                    event.register(ModelResourceLocation.standalone(ResourceLocation.parse(
                        "evmevel:item/configured/" + name + "_" + style + state)));
                }
            }
        }
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Only the full light's presence is checked here, not the frame or the slab.
        if (BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("evmevel", "programmable_light"))) {
            // Raw casts let the registered entity type accept the renderer factory without
            // matching generics.
            event.registerBlockEntityRenderer(
                (BlockEntityType) NativeLightRegistrations.ENTITY.get(), NativeLightBlockEntityRenderer::new);
        }
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        if (BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath("evmevel", "programmable_light"))) {
            // The factory narrows the menu to NativeLightMenu, which the screen constructor needs.
            event.register((MenuType) NativeLightRegistrations.MENU.get(),
                (menu, inventory, title) -> new NativeLightScreen((NativeLightMenu) menu, inventory, title));
        }
    }

    private NativeLightClientBindings() {}
}
