/*
 * Client-side mod-bus hooks that register each distinct track part model so it gets baked, swap
 * the baked models of the three track blocks for one shared NativeTrackModel, and bind the track
 * menu to its screen. Each hook does nothing when the track runtime is switched off.
 */
package com.evmevel.neoforge.gear.track.client;

import com.evmevel.gear.track.core.TrackMeshPolicy;
import com.evmevel.neoforge.gear.track.NativeTracks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeTrackResources {
    @SubscribeEvent
    public static void additional(ModelEvent.RegisterAdditional event) {
        if (!NativeTracks.enabled()) return;
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < TrackMeshPolicy.templateCount(); i++) {
            TrackMeshPolicy.Part part = TrackMeshPolicy.template(i);
            // Several templates can share a part name, so the set makes sure each model is
            // registered once.
            if (names.add(part.name)) {
                event.register(ModelResourceLocation.standalone(
                        ResourceLocation.parse("evmevel:block/track/" + part.name)));
            }
        }
    }

    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        if (!NativeTracks.enabled()) return;
        // A one-element array lets the lambda create the wrapper lazily. The first matching
        // block-state model becomes the wrapped original for every matching variant.
        NativeTrackModel[] wrapper = {null};
        event.getModels().replaceAll((id, model) -> {
            if (!id.id().getNamespace().equals("evmevel") || !Set.of(
                    "compact_track", "armoured_track", "bogie_track").contains(id.id().getPath())
                    || id.getVariant().equals("inventory")) return model;
            if (wrapper[0] == null) wrapper[0] = new NativeTrackModel(model, event.getModels());
            return wrapper[0];
        });
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        if (NativeTracks.enabled()) {
            // MENU is assigned only under the same enabled check, so this never registers a null
            // menu type.
            event.register(NativeTracks.MENU, NativeTrackScreen::new);
        }
    }

    private NativeTrackResources() {
    }
}
