/*
 * Registers the client side of the surface block, and does nothing unless
 * NativeSurfaceBindings.enabled() is true. When enabled, the surface menu is bound to
 * NativeSurfaceScreen. Each non-inventory facing variant of the turntable_surface baked model is
 * also swapped for a NativeSurfaceModel. Both handlers listen on the mod bus and are registered
 * only on the client distribution.
 */
package com.evmevel.neoforge.surface.client;

import com.evmevel.neoforge.surface.NativeSurfaceBindings;

import java.util.EnumMap;

import net.minecraft.core.Direction;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeSurfaceClient {
    /**
     * When the feature is disabled, no screen factory is bound to the menu, so opening it has no
     * client screen.
     */
    @SubscribeEvent public static void screens(RegisterMenuScreensEvent ev){ if(NativeSurfaceBindings.enabled())ev.register(NativeSurfaceBindings.MENU,NativeSurfaceScreen::new); }
    // Wraps each facing variant of the surface block model, sharing one wrapper per facing.
    @SubscribeEvent public static void models(ModelEvent.ModifyBakingResult ev){ if(!NativeSurfaceBindings.enabled())return; EnumMap<Direction,NativeSurfaceModel> wrappers=new EnumMap<>(Direction.class); ev.getModels().replaceAll((id,model)->{ if(!id.id().equals(NativeSurfaceBindings.id("turntable_surface"))||id.getVariant().equals("inventory"))return model; Direction face=null; for(String part:id.getVariant().split(",")) if(part.startsWith("facing="))face=Direction.byName(part.substring(7)); if(face==null)throw new IllegalStateException("Surface facing model variant"); return wrappers.computeIfAbsent(face,key->new NativeSurfaceModel(model,key)); }); }
    /**
     * Holds only static event handlers and is never instantiated.
     */
    private NativeSurfaceClient(){}
}
