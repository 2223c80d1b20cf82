/*
 * Wires the Observer's client-side pieces into the mod event bus, on the client only: a custom
 * atlas sprite source type, three standalone models that are turned into meshes once baking
 * completes, the block-entity renderer and the menu screen. The nested Lifecycle class subscribes
 * to the game bus instead and resets the renderer's animation clock when a client level unloads.
 * Model registration has to come before baking, because bake throws if any listed model is missing
 * from the baked map.
 */
package com.evmevel.neoforge.navigation.observer.client;

import com.evmevel.neoforge.navigation.observer.NativeObserverBindings;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeObserverClient {

  private NativeObserverClient() {}

  @SubscribeEvent
  public static void sprites(RegisterSpriteSourceTypesEvent e) {
    // The registered id is the type name that an atlas definition entry uses to select this sprite
    // source.
    e.register(
        ResourceLocation.parse("evmevel:observer_sprites"),
        NativeObserverSpriteSource.TYPE);
  }

  @SubscribeEvent
  public static void models(ModelEvent.RegisterAdditional e) {
    // Registering each id as a standalone model gets it baked even though no block state refers to
    // it; bake later looks it up under the same standalone key.
    for (String id : NativeObserverRenderer.MODELS)
      e.register(ModelResourceLocation.standalone(NativeObserverRenderer.model(id)));
  }

  @SubscribeEvent
  public static void completed(ModelEvent.BakingCompleted e) {
    NativeObserverRenderer.bake(e.getModels());
  }

  @SubscribeEvent
  public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
    e.registerBlockEntityRenderer(NativeObserverBindings.ENTITY, NativeObserverRenderer::new);
  }

  @SubscribeEvent
  public static void screens(RegisterMenuScreensEvent e) {
    e.register(NativeObserverBindings.MENU, NativeObserverScreen::new);
  }

  /**
   * With no bus argument this subscriber listens on the game event bus, not the mod bus.
   */
  @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
  public static final class Lifecycle {
    @SubscribeEvent
    public static void unload(LevelEvent.Unload e) {
      // Level unload also fires for the integrated server's levels, so the client-side check stops
      // those unloads from resetting the clock.
      if (e.getLevel().isClientSide()) NativeObserverRenderer.clearClock();
    }
  }
}
