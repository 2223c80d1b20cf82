/*
 * Registers client resources for segmented doors and gates: a sprite source type that adds a fixed
 * set of textures to an atlas, and extra standalone gate join models. Both do nothing unless
 * active reports true. CODEC is a unit codec, so this source takes no fields from its atlas
 * definition and every decoded instance behaves the same.
 */
package com.evmevel.neoforge.client;

import com.mojang.serialization.MapCodec;
import com.evmevel.segmented.SegmentedGateJoin;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceType;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeSegmentedResources implements SpriteSource {
    public static final MapCodec<NativeSegmentedResources> CODEC =
        MapCodec.unit(NativeSegmentedResources::new);
    public static final SpriteSourceType TYPE =
        new SpriteSourceType(CODEC);

    @SubscribeEvent
    public static void register(RegisterSpriteSourceTypesEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath("evmevel", "segmented_sprites"), TYPE);
    }

    /**
     * Each environment variable counts only when exactly "true"; an unset variable gives null,
     * which equals nothing. Failing those, the segmented door block must be registered.
     */
    public static boolean active() {
        return "true".equals(System.getenv("VANDOR_SEGMENTED_GATE_RENDER_CHECK"))
            || "true".equals(System.getenv("VANDOR_SEGMENTED_RENDER_CHECK"))
            || "true".equals(System.getenv("VANDOR_SEGMENTED_SCREEN_CHECK"))
            || BuiltInRegistries.BLOCK.containsKey(
                ResourceLocation.fromNamespaceAndPath(
                    "evmevel",
                    "segmented_door"
                )
            );
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        if (!active()) {
            return;
        }
        // Registers 3 densities times 4 masks, 12 models in all; the ids come from
        // SegmentedGateJoin.model and ResourceLocation.parse throws on a malformed id.
        int[] masks = {0, 2, 3, 1};
        for (int density = 0; density < 3; density += 1) {
            for (int mask : masks) {
                event.register(ModelResourceLocation.standalone(
                    ResourceLocation.parse(SegmentedGateJoin.model(density, mask))
                ));
            }
        }
    }

    @Override
    public SpriteSourceType type() {
        return TYPE;
    }

    @Override
    public void run(ResourceManager manager, Output out) {
        if (!active()) {
            return;
        }
        ResourceLocation panel = ResourceLocation.fromNamespaceAndPath(
            "evmevel",
            "segmented-artwork/panel"
        );
        ResourceLocation panelTexture = ResourceLocation.fromNamespaceAndPath(
            "evmevel",
            "textures/segmented-artwork/panel.png"
        );
        // The panel lives under segmented-artwork rather than blocks; the resource lookup sits
        // inside the loader lambda, so a missing file throws from orElseThrow only when the sprite
        // is loaded.
        out.add(panel, loader -> loader.loadSprite(
            panel,
            manager.getResource(panelTexture).orElseThrow()
        ));
        // Seven gate textures and three door textures go through add with their folder prefix.
        for (String name : new String[] {
            "amber", "black", "dark", "lattice", "red", "white", "zinc"
        }) {
            add(manager, out, "segmented_gates/" + name);
        }
        for (String name : new String[] {
            "raised_black_panels",
            "ribbed_blue_steel",
            "spiral_aluminum_glazing"
        }) {
            add(manager, out, "segmented_doors/" + name);
        }
    }

    /**
     * Like the panel, the texture is looked up only when the loader runs, and a missing file
     * throws there rather than at registration.
     */
    private static void add(
        ResourceManager manager,
        Output out,
        String path
    ) {
        // For example, "segmented_gates/red" becomes sprite evmevel:blocks/segmented_gates/red,
        // loaded from textures/blocks/segmented_gates/red.png.
        ResourceLocation sprite = ResourceLocation.fromNamespaceAndPath("evmevel", "blocks/" + path);
        ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("evmevel", "textures/blocks/" + path + ".png");
        out.add(sprite, loader -> loader.loadSprite(
            sprite,
            manager.getResource(texture).orElseThrow()
        ));
    }
}
