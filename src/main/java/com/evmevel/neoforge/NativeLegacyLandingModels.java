/*
 * Client-side model wiring for the legacy landing blocks, active only when its bindings report
 * enabled. At registration it requests one standalone model per kind, size and part, and hooks up
 * the block entity renderer and the menu screen. At bake time it flattens each of those models
 * into a quad list and rejects missing-texture sprites or an estimated total over 16 MiB. Only
 * then does it publish the lists for quads() to serve. It also replaces each kind's inventory item
 * model with a wrapper that picks one of four padded size variants from the stack's custom data,
 * and clears the visual clock after a rebake.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingBindings;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingEntity;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingKind;
import com.evmevel.neoforge.legacylanding.client.NativeLegacyLandingRenderer;
import com.evmevel.neoforge.legacylanding.client.NativeLegacyLandingScreen;
import com.evmevel.neoforge.legacylanding.client.NativeLegacyVisualClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeLegacyLandingModels {
    /**
     * Order matters: index 0..3 is also the GearSize value that ItemsModel uses to pick a variant.
     */
    public static final String[] SIZES = {"small", "medium", "large", "extra_large"};
    /**
     * Replaced wholesale by bake; empty until the first successful bake.
     */
    private static Map<String, List<BakedQuad>> bodies = Map.of();

    private static ResourceLocation id(String name) {
        return ResourceLocation.parse("evmevel:block/native_legacy_landing/" + name);
    }

    /**
     * Each kind yields 16 names (four sizes times fixed, wheel, piston and item), or 24 when
     * kind.ski adds front and rear nose parts, such as <kind>_large_nose_front.
     */
    private static List<String> names() {
        ArrayList<String> names = new ArrayList<>();
        for (NativeLegacyLandingKind kind : NativeLegacyLandingKind.values()) {
            for (String size : SIZES) {
                String prefix = kind.id + "_" + size;
                for (String part : new String[] {"fixed", "wheel", "piston", "item"}) {
                    names.add(prefix + "_" + part);
                }
                if (kind.ski) {
                    names.add(prefix + "_nose_front");
                    names.add(prefix + "_nose_rear");
                }
            }
        }
        return names;
    }

    @SubscribeEvent
    public static void register(ModelEvent.RegisterAdditional event) {
        if (!NativeLegacyLandingBindings.enabled()) return;
        for (String name : names()) event.register(ModelResourceLocation.standalone(id(name)));
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        if (!NativeLegacyLandingBindings.enabled()) return;
        for (var type : NativeLegacyLandingBindings.types()) {
            event.<NativeLegacyLandingEntity>registerBlockEntityRenderer(type, NativeLegacyLandingRenderer::new);
        }
    }

    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        if (!NativeLegacyLandingBindings.enabled()) return;
        event.register(NativeLegacyLandingBindings.MENU, NativeLegacyLandingScreen::new);
    }

    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        if (!NativeLegacyLandingBindings.enabled()) return;
        HashMap<String, List<BakedQuad>> next = new HashMap<>();
        long bytes = 0L;
        for (String name : names()) {
            // A model missing from the baking result throws, with its name as the message.
            BakedModel model = Objects.requireNonNull(event.getModels().get(ModelResourceLocation.standalone(id(name))), name);
            ArrayList<BakedQuad> quads = new ArrayList<>();
            // The null direction collects the unculled quads, then the six faces follow; the fixed
            // seed keeps the result the same on every bake.
            for (Direction side : new Direction[] {null, Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) {
                quads.addAll(model.getQuads(null, side, RandomSource.create(0L), ModelData.EMPTY, null));
            }
            for (BakedQuad quad : quads) {
                // Any quad on the missing-texture sprite aborts the bake instead of storing broken
                // geometry.
                if (quad.getSprite().contents().name().getPath().contains("missingno")) {
                    throw new IllegalStateException("Missing legacy landing sprite");
                }
                // Rough footprint of 96 bytes per quad plus 4 per vertex int, so a quad with 32
                // ints counts as 224 bytes.
                bytes += 96L + quad.getVertices().length * 4L;
            }
            next.put(name, List.copyOf(quads));
        }
        // Both checks run before bodies is assigned, so a failed bake leaves the previous quads in
        // place.
        if (bytes > 16L * 1024L * 1024L) throw new IllegalArgumentException("Legacy landing model bound");
        bodies = Map.copyOf(next);
        for (NativeLegacyLandingKind kind : NativeLegacyLandingKind.values()) {
            ModelResourceLocation location = new ModelResourceLocation(
                ResourceLocation.parse("evmevel:" + kind.id), "inventory");
            // The original inventory model is required and kept as the wrapper's base for
            // everything except overrides.
            event.getModels().put(location,
                new ItemsModel(Objects.requireNonNull(event.getModels().get(location)), kind, event.getModels()));
        }
        NativeLegacyVisualClock.clear();
    }

    /**
     * Unknown names give an empty list rather than null.
     */
    public static List<BakedQuad> quads(String name) {
        return bodies.getOrDefault(name, List.of());
    }

    private static final class ItemsModel extends BakedModelWrapper<BakedModel> {
        private final BakedModel[] variants = new BakedModel[4];
        /**
         * Guava weak keys compare by identity, so only the same CustomData instance hits; at most
         * 256 entries are kept.
         */
        private final Cache<CustomData, Integer> choices =
            CacheBuilder.newBuilder().weakKeys().maximumSize(256L).build();

        private final ItemOverrides overrides = new ItemOverrides() {
            @Override
            public BakedModel resolve(
                BakedModel original,
                ItemStack stack,
                ClientLevel level,
                LivingEntity actor,
                int seed
            ) {
                CustomData data = stack.get(DataComponents.CUSTOM_DATA);
                // Stacks without custom data fall back to size 0, the small variant.
                int size = 0;
                if (data != null) {
                    Integer cached = choices.getIfPresent(data);
                    if (cached == null) {
                        CompoundTag tag = data.copyTag();
                        // LegacyLandingSettings wins when present; otherwise BlockEntityTag is
                        // read, and a missing compound or key reads as 0.
                        CompoundTag settings = tag.contains("LegacyLandingSettings")
                            ? tag.getCompound("LegacyLandingSettings")
                            : tag.getCompound("BlockEntityTag");
                        // Clamped into the variant range: GearSize 7 gives 3, and -2 gives 0.
                        cached = Math.max(0, Math.min(3, settings.getInt("GearSize")));
                        choices.put(data, cached);
                    }
                    size = cached;
                }
                return variants[size];
            }
        };

        ItemsModel(BakedModel base, NativeLegacyLandingKind kind, Map<ModelResourceLocation, BakedModel> models) {
            super(base);
            // Variants follow SIZES order and are built from the per-kind _item models registered
            // earlier.
            for (int size = 0; size < 4; size++) {
                variants[size] = new Padded(Objects.requireNonNull(models.get(ModelResourceLocation
                    .standalone(id(kind.id + "_" + SIZES[size] + "_item")))));
            }
        }

        @Override public ItemOverrides getOverrides() { return overrides; }
    }

    private static final class Padded extends BakedModelWrapper<BakedModel> {
        private final ItemTransforms transforms;

        /**
         * Transforms are computed once from the wrapped model and reused for every render.
         */
        Padded(BakedModel base) {
            super(base);
            this.transforms = NativeItemPadding.fit(base, base.getTransforms());
        }

        @Override public ItemTransforms getTransforms() { return transforms; }

        @Override
        public BakedModel applyTransform(
            ItemDisplayContext context,
            PoseStack pose,
            boolean left
        ) {
            // Applies the padded transform itself and returns the wrapper rather than the base, so
            // the base's own transforms are not applied.
            transforms.getTransform(context).apply(left, pose);
            return this;
        }

        /**
         * Variants are final choices, so no further override resolution happens on them.
         */
        @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    }

    private NativeLegacyLandingModels() {}
}
