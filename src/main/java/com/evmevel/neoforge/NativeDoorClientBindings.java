/*
 * Registers the block entity renderers and menu screens for the ordinary, large and segmented
 * doors, on the client mod bus only. It also offers id tests that sort a model id into one of the
 * three door groups. The ordinary and large doors share one renderer class and one menu screen,
 * while the segmented door has its own renderer and screen. Each test first requires the evmevel
 * namespace, then compares the path with a door id constant.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.client.NativeCredentialFilterPicker;
import com.evmevel.neoforge.client.NativeDoorScreen;
import com.evmevel.neoforge.client.NativeSegmentedBlockRenderer;
import com.evmevel.neoforge.client.NativeSegmentedScreen;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.door.NativeDoorRegistrations;
import com.evmevel.neoforge.door.NativeDoorSettings;
import com.evmevel.neoforge.door.NativeLargeDoorRegistrations;
import com.evmevel.neoforge.door.NativeProgrammableDoorEntity;
import com.evmevel.neoforge.segmented.NativeSegmentedRegistrations;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client registrations of the doors: the ordinary and large door renderers and their shared
 * configuration screen, and the segmented door's renderer and screen. The id checks tell the model
 * bake which door models to wrap.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeDoorClientBindings {
    private NativeDoorClientBindings() {
    }

    /**
     * Null-safe, so the public tests return false for a missing id instead of throwing, and ids
     * from other namespaces are rejected before any path is compared.
     */
    private static boolean ours(ResourceLocation id) {
        return id != null && id.getNamespace().equals("evmevel");
    }

    /** The ordinary door and the two legacy ids it also serves. */
    public static boolean ordinary(ResourceLocation id) {
        return ours(id) && (id.getPath().equals(NativeDoorSettings.ORDINARY_ID)
                || id.getPath().equals(NativeDoorSettings.LEGACY_ROTATING_ID)
                || id.getPath().equals(NativeDoorSettings.LEGACY_SLIDING_ID));
    }

    /**
     * Only the exact LARGE_ID path matches; unlike the ordinary door, no legacy ids map here.
     */
    public static boolean large(ResourceLocation id) {
        return ours(id) && id.getPath().equals(NativeDoorSettings.LARGE_ID);
    }

    public static boolean segmented(ResourceLocation id) {
        return ours(id) && id.getPath().equals(NativeSegmentedRegistrations.ID);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Both door entity types get a fresh NativeDoorRenderer for each registration; the
        // provider context is not used.
        event.<NativeProgrammableDoorEntity>registerBlockEntityRenderer(NativeDoorRegistrations.ENTITY.get(),
                context -> new NativeDoorRenderer());
        event.<NativeProgrammableDoorEntity>registerBlockEntityRenderer(NativeLargeDoorRegistrations.ENTITY.get(),
                context -> new NativeDoorRenderer());
        event.registerBlockEntityRenderer(NativeSegmentedRegistrations.ENTITY.get(), NativeSegmentedBlockRenderer::new);
    }

    /**
     * Ordinary and large doors share one menu; its screen picks door credentials from access
     * cards. The segmented door has a menu of its own.
     */
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        // A new credential picker is made for every screen that opens, so no picker state carries
        // over from one screen to the next.
        event.register(NativeDoorRegistrations.MENU.get(), (menu, inventory, title) -> new NativeDoorScreen(menu, inventory,
                title, new NativeCredentialFilterPicker(NativeCredentialItems::accessCard, false)));
        event.register(NativeSegmentedRegistrations.MENU.get(),
                (menu, inventory, title) -> new NativeSegmentedScreen(menu, inventory, title));
    }
}
