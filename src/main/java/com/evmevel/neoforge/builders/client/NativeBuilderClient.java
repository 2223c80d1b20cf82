/*
 * Hooks the builder and drive rendering into the NeoForge client lifecycle through mod-bus event
 * handlers. Client setup installs per-update and per-tick callbacks on NativeBuilderEntity. The
 * model handlers run only when active() is true: RegisterAdditional asks for the standalone
 * models, ModifyBakingResult wraps core models in NativeCoreModel, and BakingCompleted passes the
 * baked map to NativeBuilderModelCache and NativeDriveRenderer before clearing renderer state. A
 * nested subscriber on the default game bus also clears that state when a client level unloads.
 */
package com.evmevel.neoforge.builders.client;

import com.evmevel.geometry.CoreMesh;
import com.evmevel.neoforge.builders.NativeBuilderBindings;
import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.builders.NativeDriveBindings;
import com.evmevel.neoforge.builders.NativeDriveDesign;

import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Client wiring for the builder renderers, models, sprites and screens.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeBuilderClient {
    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the static assignments to the main thread, outside the parallel
        // mod-loading dispatch.
        event.enqueueWork(() -> {
            NativeBuilderEntity.CLIENT_UPDATES = NativeBuilderRenderer::observe;
            // Each client tick begins sound tracking for tiles whose maxwell() is true and always
            // advances the drive renderer for the tile.
            NativeBuilderEntity.CLIENT_TICKS = tile -> {
                if (tile.maxwell()) NativeMaxwellSound.track(tile);
                NativeDriveRenderer.tick(tile);
            };
        });
    }

    /**
     * Model handlers use this gate, while menus() and renderers() check only enabled(). The
     * environment variable therefore makes models bake without registering the screen or block
     * entity renderer.
     */
    private static boolean active() {
        return NativeBuilderBindings.enabled()
                || "true".equals(System.getenv("VANDOR_BUILDER_RENDER_CHECK"));
    }

    @SubscribeEvent
    public static void sprites(RegisterSpriteSourceTypesEvent event) {
        // Registered whether or not active() is true, unlike the model handlers.
        event.register(ResourceLocation.parse("evmevel:builder_sprites"),
                NativeBuilderSpriteSource.TYPE);
    }

    /** Registers the standalone builder and drive models so they get baked. */
    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        // When this returns early, cores() and completed() also skip, so bake() never looks for
        // models that were not requested.
        if (!active()) return;
        // Both the complete and core variants of each builder are requested, and bake() later
        // requires each of them with requireNonNull.
        for (String id : NativeBuilderModelCache.IDS) {
            event.register(ModelResourceLocation.standalone(NativeBuilderModelCache.model(id, false)));
            event.register(ModelResourceLocation.standalone(NativeBuilderModelCache.model(id, true)));
        }
        for (String part : NativeBuilderModelCache.GANTRY_PARTS)
            event.register(ModelResourceLocation.standalone(NativeBuilderModelCache.gantryPart(part)));
        // Each supported drive requests its core model and then every part model named by
        // parts(drive).
        for (NativeDriveDesign drive : NativeDriveDesign.SUPPORTED) {
            event.register(ModelResourceLocation.standalone(NativeDriveRenderer.model(drive, "core")));
            for (String part : NativeDriveRenderer.parts(drive))
                event.register(ModelResourceLocation.standalone(NativeDriveRenderer.model(drive, part)));
        }
    }

    @SubscribeEvent
    public static void cores(ModelEvent.ModifyBakingResult event) {
        if (!active()) return;
        // Every baked entry is visited, and the first matching builder or drive returns a wrapper.
        // For example, assembly_press matches block-state models of evmevel:assembly_press_core
        // whose variant lacks formed=true, and also evmevel:block/builders/assembly_press/core.
        event.getModels().replaceAll((key, source) -> {
            for (String id : NativeBuilderModelCache.IDS)
                if ((key.id().toString().equals("evmevel:" + id + "_core")
                        && !key.getVariant().contains("formed=true"))
                        || key.id().equals(NativeBuilderModelCache.model(id, true)))
                    return new NativeCoreModel(source, id,
                            event.getTextureGetter().apply(new Material(InventoryMenu.BLOCK_ATLAS,
                                    ResourceLocation.parse("evmevel:blocks/core_flat"))),
                            event.getTextureGetter().apply(new Material(InventoryMenu.BLOCK_ATLAS,
                                    ResourceLocation.parse(CoreMesh.legacyTexture(id)))));
            // Drives use the same rule, matching on drive.block for block states and on the
            // drive's standalone core model. Textures are picked by drive.id.
            for (NativeDriveDesign drive : NativeDriveDesign.SUPPORTED)
                if ((key.id().toString().equals("evmevel:" + drive.block)
                        && !key.getVariant().contains("formed=true"))
                        || key.id().equals(NativeDriveRenderer.model(drive, "core")))
                    return new NativeCoreModel(source, drive.id,
                            event.getTextureGetter().apply(new Material(InventoryMenu.BLOCK_ATLAS,
                                    ResourceLocation.parse("evmevel:blocks/core_flat"))),
                            event.getTextureGetter().apply(new Material(InventoryMenu.BLOCK_ATLAS,
                                    ResourceLocation.parse(CoreMesh.legacyTexture(drive.id)))));
            // Models that match no builder or drive keep their baked form.
            return source;
        });
    }

    /** Builds the native meshes from the freshly baked models. */
    @SubscribeEvent
    public static void completed(ModelEvent.BakingCompleted event) {
        if (!active()) return;
        // NativeBuilderModelCache.bake throws on a missing model or an exceeded byte budget, and
        // then the drive bake and clear() below do not run.
        NativeBuilderModelCache.bake(event.getModels());
        NativeDriveRenderer.bake(event.getModels());
        NativeBuilderRenderer.clear();
    }

    @SubscribeEvent
    public static void menus(RegisterMenuScreensEvent event) {
        // Follows only enabled(), so the render-check variable alone never registers the screen.
        if (NativeBuilderBindings.enabled())
            event.register(NativeDriveBindings.MENU, NativeDriveScreen::new);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        if (NativeBuilderBindings.enabled())
            event.registerBlockEntityRenderer(NativeBuilderBindings.ENTITY, NativeBuilderRenderer::new);
    }

    /** Clears renderer state when a client level unloads. */
    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class Lifecycle {
        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            // Only client-side levels trigger the clear; server level unloads in the same process
            // are ignored.
            if (event.getLevel().isClientSide()) NativeBuilderRenderer.clear();
        }
    }

    private NativeBuilderClient() {}
}
