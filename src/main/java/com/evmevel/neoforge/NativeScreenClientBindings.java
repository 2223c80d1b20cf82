/*
 * Client-only wiring on the mod event bus. Menu screens and shaders are registered only when the
 * programmable_viewscreen block is present in the block registry. The alignifier's alignment_mode
 * item property is registered during client setup. The nested Lifetime subscriber listens on the
 * game bus and drops per-level render groups and render queries when a client level unloads.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.client.NativeScreenScreen;
import com.evmevel.neoforge.screen.NativeAlignifierItem;
import com.evmevel.neoforge.screen.NativeScreenMenu;
import com.evmevel.neoforge.screen.NativeScreenRegistrations;
import com.evmevel.neoforge.screen.NativeScreenRenderGroups;
import com.evmevel.neoforge.screen.NativeScreenRenderQueries;
import com.evmevel.neoforge.seating.client.NativeCockpitScreen;
import com.evmevel.screen.ScreenFamily;

import java.io.IOException;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeScreenClientBindings {
    private NativeScreenClientBindings() {}

    public static boolean installed() {
        return BuiltInRegistries.BLOCK.containsKey(
                ResourceLocation.parse("evmevel:programmable_viewscreen"));
    }

    /**
     * Resolves only ids in the evmevel namespace, comparing the path with each family's id in enum
     * order. An unknown path or another namespace gives null; for example, minecraft:anything
     * returns null without a search.
     */
    static ScreenFamily family(ResourceLocation id) {
        if (!id.getNamespace().equals("evmevel")) {
            return null;
        }
        for (ScreenFamily family : ScreenFamily.values()) {
            if (family.id.equals(id.getPath())) {
                return family;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        if (installed()) {
            // One factory serves the menu type, and the cockpit flag on the opened menu picks the
            // screen class.
            event.register(NativeScreenRegistrations.MENU.get(), (menu, inventory, title) -> {
                NativeScreenMenu screen = (NativeScreenMenu) menu;
                return screen.cockpit()
                        ? new NativeCockpitScreen(screen, inventory, title)
                        : new NativeScreenScreen(screen, inventory, title);
            });
        }
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        if (installed()) {
            NativeScreenLayers.registerShaders(event);
        }
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork runs the registration on the main thread, because client setup handlers may
        // run in parallel with those of other mods.
        event.enqueueWork(() -> {
            ItemProperties.register(NativeScreenRegistrations.ALIGNIFIER.get(),
                    ResourceLocation.parse("evmevel:alignment_mode"),
                    (stack, level, user, seed) -> NativeAlignifierItem.mode(stack));
        });
    }

    /**
     * No bus is given, so this subscribes on the game bus, where level events are posted.
     */
    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class Lifetime {
        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            // getLevel returns a LevelAccessor, and in single-player the server's levels unload
            // too; only client Level instances clear the caches.
            if (event.getLevel() instanceof Level level && level.isClientSide) {
                NativeScreenRenderGroups.clear(level);
                NativeScreenRenderQueries.clear();
            }
        }
    }
}
