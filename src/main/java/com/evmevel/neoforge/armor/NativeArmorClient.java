/*
 * Client-side wiring for programmable armor: screen registration, the world-sample callback, and
 * item model substitution. Each catalog design model and each armor type's material geometry is
 * registered as an extra model so baking produces it. After baking, each armor item's inventory
 * model is wrapped in SelectDesign, whose overrides choose per stack between a world-sampled
 * material model, an inventory-sampled or listed material model, and the design's baked model.
 * When baking completes, NativeArmorMaterials.clear is queued on the client thread.
 */
package com.evmevel.neoforge.armor;

import com.evmevel.neoforge.ModernFinishCatalog;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeArmorClient {
    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(NativeArmorBindings.MENU, NativeArmorScreen::new);
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Set at client setup so sampling results reach NativeArmorWorldClient.sample.
        NativeArmorWorldSampling.receive = NativeArmorWorldClient::sample;
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        // Extra models are baked only if registered here; bake reads them back by the same
        // locations.
        for (NativeArmorCatalog.Design design : NativeArmorCatalog.designs()) {
            event.register(model(design));
        }
        for (ArmorItem.Type type : NativeArmorBindings.IDS.keySet()) {
            event.register(materialModel(type));
        }
    }

    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        Map<Integer, BakedModel> designs = new HashMap<>();
        for (NativeArmorCatalog.Design design : NativeArmorCatalog.designs()) {
            BakedModel baked = event.getModels().get(model(design));
            // A design whose model did not bake is left out and falls back to the item's base
            // model.
            if (baked != null) designs.put(design.choice(), baked);
        }
        NativeArmorBindings.IDS.forEach((type, id) -> {
            BakedModel geometry = event.getModels().get(materialModel(type));
            // computeIfPresent replaces only inventory models that actually baked; the geometry
            // may be null, which turns off material models for that type.
            event.getModels().computeIfPresent(ModelResourceLocation.inventory(id),
                    (ignored, base) -> new SelectDesign(base, designs, geometry));
        });
    }

    @SubscribeEvent
    public static void reload(ModelEvent.BakingCompleted event) {
        // Queued with execute so clear runs on the client thread.
        Minecraft.getInstance().execute(NativeArmorMaterials::clear);
    }

    private static ModelResourceLocation materialModel(ArmorItem.Type type) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(
                "evmevel", "item/armor/material_" + type.getName()));
    }

    private static ModelResourceLocation model(NativeArmorCatalog.Design design) {
        // Design models live under "item/" in the design's namespace. For example,
        // "evmevel:armor/x" becomes "evmevel:item/armor/x".
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(
                design.model().getNamespace(), "item/" + design.model().getPath()));
    }

    /**
     * Wraps the item's base model and changes only its overrides, so the stack decides the model
     * while everything else comes from base.
     */
    private static final class SelectDesign extends BakedModelWrapper<BakedModel> {
        private final ItemOverrides selector;

        SelectDesign(BakedModel base, Map<Integer, BakedModel> designs, BakedModel geometry) {
            super(base);
            this.selector = new ItemOverrides() {
                // Per-choice material models, used least-recently-used: getAndMoveToLast marks a
                // hit as recent and removeFirst drops the oldest past 32 entries.
                private final Int2ObjectLinkedOpenHashMap<NativeArmorMaterialModel> materials
                        = new Int2ObjectLinkedOpenHashMap<>();
                // Access-ordered LinkedHashMap, so the first key is the least recently used
                // sample; adding a 25th entry evicts it.
                private final Map<String, NativeArmorMaterialModel> samples =
                        new LinkedHashMap<>(16, 0.75F, true);
                @Override public BakedModel resolve(BakedModel original, ItemStack stack, ClientLevel level,
                        LivingEntity entity, int seed) {
                    // Stacks of any other item keep the base model.
                    if (!(stack.getItem() instanceof NativeArmorItem)) return base;
                    String sample = NativeArmorItem.worldSample(stack);
                    // A world sample takes priority over the stack's choice.
                    if (geometry != null && sample != null) {
                        NativeArmorMaterialModel found = samples.get(sample);
                        if (found != null) return found;
                        ModernFinishCatalog.Entry material =
                                NativeArmorMaterials.sampleMaterial(sample);
                        // An unknown material is not cached, so the lookup repeats on the next
                        // resolve.
                        if (material == null) return base;
                        NativeArmorMaterialModel created =
                                new NativeArmorMaterialModel(geometry, material);
                        samples.put(sample, created);
                        if (samples.size() > 24) samples.remove(samples.keySet().iterator().next());
                        return created;
                    }
                    int choice = NativeArmorItem.choice(stack);
                    // Material models apply only when geometry baked and the stack has an
                    // inventory sample or a listed material choice.
                    if (geometry != null
                            && (NativeArmorItem.hasInventorySample(stack) || NativeArmorItem.listedMaterial(choice))) {
                        NativeArmorMaterialModel model = materials.getAndMoveToLast(choice);
                        if (model == null) {
                            ModernFinishCatalog.Entry material = NativeArmorMaterials.material(choice);
                            if (material == null) return base;
                            model = new NativeArmorMaterialModel(geometry, material);
                            materials.put(choice, model);
                            if (materials.size() > 32) materials.removeFirst();
                        }
                        return model;
                    }
                    // Otherwise the design's baked model, or base when that design has none.
                    return designs.getOrDefault(NativeArmorItem.design(stack).choice(), base);
                }
            };
        }

        @Override
        public ItemOverrides getOverrides() {
            return selector;
        }
    }

    private NativeArmorClient() {}
}
