/*
 * Registers the gear client resources on the mod event bus and holds the baked meshes that the
 * renderer reads. Handlers register a sprite source type that loads a fixed texture list, the
 * standalone models named in MODELS, the block entity renderer and the menu screen. When model
 * baking completes, the baked models are wrapped in NativeGearMeshes and published through a
 * volatile field, and the visual clock and payload renderer caches are cleared. Each handler does
 * nothing while NativeGearBindings reports the bindings as disabled, in which case bake() is never
 * set.
 */
package com.evmevel.neoforge.gear.client;

import com.mojang.serialization.MapCodec;
import com.evmevel.gear.core.ArmResource;
import com.evmevel.gear.core.ArmResourceIndicator;
import com.evmevel.gear.track.core.TrackMeshPolicy;
import com.evmevel.neoforge.gear.NativeGearBindings;
import com.evmevel.neoforge.gear.track.NativeTracks;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

/// Client-side sprite source and model registration for gear blocks.
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeGearResources implements SpriteSource {
    /**
     * Fixed part names registered as standalone models; together with the generated names in
     * models(), they cover the literal part names emit draws.
     */
    private static final String[] BASE_MODELS = {"empty", "extender", "extender_large_icon", "fixed_mount",
            "fixed_mount_compact", "fixed_mount_large_icon", "mount",
            "plate_0", "plate_1", "plate_10", "plate_11", "plate_12", "plate_13", "plate_14", "plate_15",
            "plate_2", "plate_3", "plate_4", "plate_5", "plate_6", "plate_7", "plate_8", "plate_9", "rod",
            "ski_0", "ski_1", "ski_10", "ski_11", "ski_12", "ski_13", "ski_14", "ski_15", "ski_2",
            "ski_3", "ski_4", "ski_5", "ski_6", "ski_7", "ski_8", "ski_9", "sleeve", "socket", "swing_arm",
            "swing_arm_large_icon", "swing_linkage", "swing_linkage_lower", "swing_linkage_upper",
            "swing_linkage_upper_body", "swing_linkage_elbow", "swivel", "wheel", "wheel_bracket", "wheel_connector",
            "wheel_large", "wheel_large_bracket", "wheel_large_connector", "wheel_large_tyre", "wheel_tyre"};
    /**
     * BASE_MODELS must stay declared above this line, because static fields initialize in order
     * and models() reads it.
     */
    public static final String[] MODELS = models();

    private static String[] models() {
        ArrayList<String> names = new ArrayList<>(Arrays.asList(BASE_MODELS));
        // Each resource other than DISABLED adds two bar models and eight face models, one per
        // combination of output, active and inner, covering every indicator call emit can make.
        for (ArmResource resource : ArmResource.values()) {
            if (resource == ArmResource.DISABLED) continue;
            names.add(ArmResourceIndicator.model(resource, false));
            names.add(ArmResourceIndicator.model(resource, true));
            for (boolean output : new boolean[]{false, true}) {
                for (boolean active : new boolean[]{false, true}) {
                    for (boolean inner : new boolean[]{false, true}) {
                        names.add(ArmResourceIndicator.faceModel(resource, output, active, inner));
                    }
                }
            }
        }
        // Track templates are registered only while tracks are enabled.
        if (NativeTracks.enabled()) {
            for (int index = 0; index < TrackMeshPolicy.templateCount(); index++) {
                names.add("track/" + TrackMeshPolicy.template(index).name);
            }
        }
        return names.toArray(String[]::new);
    }

    public static final MapCodec<NativeGearResources> CODEC = MapCodec.unit(NativeGearResources::new);
    public static final SpriteSourceType TYPE = new SpriteSourceType(CODEC);
    /**
     * Written by the baking handler and read by renderers; volatile makes a replacement visible to
     * other threads without locking.
     */
    private static volatile NativeGearMeshes bake;

    /**
     * Returns null until the first bake has completed.
     */
    public static NativeGearMeshes bake() { return bake; }

    /**
     * Track parts resolve under block/, others under block/gear/. For example, "rod" becomes
     * evmevel:block/gear/rod and "track/x" becomes evmevel:block/track/x.
     */
    public static ResourceLocation model(String name) {
        return ResourceLocation.fromNamespaceAndPath("evmevel",
                name.startsWith("track/") ? "block/" + name : "block/gear/" + name);
    }

    @SubscribeEvent
    public static void types(RegisterSpriteSourceTypesEvent event) {
        event.register(ResourceLocation.parse("evmevel:gear_sprites"), TYPE);
    }

    @Override
    public SpriteSourceType type() { return TYPE; }

    @Override
    public void run(ResourceManager resources, Output output) {
        // Example: "gear/steel" becomes sprite id evmevel:blocks/gear/steel, read from
        // evmevel:textures/blocks/gear/steel.png. A missing file makes orElseThrow throw
        // NoSuchElementException.
        if (!NativeGearBindings.enabled()) return;
        for (String texture : new String[]{"gear/steel", "gear/steel_top", "gear/housing", "gear/piston",
                "gear/sole", "gear/indicator", "landing_gear/metal", "landing_gear/strut",
                "landing_gear/panel", "landing_gear/rubber", "landing_gear/hub"}) {
            ResourceLocation id = ResourceLocation.parse("evmevel:blocks/" + texture);
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                    "textures/" + id.getPath() + ".png");
            Resource resource = resources.getResource(file).orElseThrow();
            // The lambda runs only when the atlas requests the sprite, which is when the
            // SpriteContents is built.
            output.add(id, loaded -> loaded.loadSprite(id, resource,
                    (sprite, size, image, metadata) -> new SpriteContents(sprite, size, image, metadata)));
        }
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        if (!NativeGearBindings.enabled()) return;
        for (String model : MODELS) event.register(ModelResourceLocation.standalone(model(model)));
    }

    @SubscribeEvent
    public static void completed(ModelEvent.BakingCompleted event) {
        if (!NativeGearBindings.enabled()) return;
        // A new bake replaces the meshes wholesale, and both caches are cleared straight
        // afterwards so they start fresh against the new meshes.
        bake = new NativeGearMeshes(event.getModels());
        NativeGearVisualClock.clear();
        NativeGearPayloadRenderer.clear();
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The renderer and the screen below are registered only while the bindings are enabled.
        if (NativeGearBindings.enabled()) event.registerBlockEntityRenderer(NativeGearBindings.ENTITY,
                NativeGearRenderer::new);
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        if (NativeGearBindings.enabled()) event.register(NativeGearBindings.MENU, NativeGearScreen::new);
    }
}
