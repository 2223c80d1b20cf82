/*
 * During model baking, wraps the inventory models of the evmevel items listed in
 * NativeGearBindings. The wrapper replaces only the item transforms, with padded ones when
 * NativeItemPadding says the model needs fitting. `fits` lets callers check a model against that
 * same test.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.gear.NativeGearBindings;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/** Wraps gear inventory models whose item transforms need padding to fit. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
public final class NativeGearItemModels {
    private static final class Padded extends BakedModelWrapper<BakedModel> {
        private final ItemTransforms transforms;
        Padded(BakedModel source) {
            super(source);
            // The transforms are decided once, when the wrapper is made. A model that needs no
            // fitting keeps its own transforms.
            transforms = NativeItemPadding.needsFit(source, source.getTransforms())
                    ? NativeItemPadding.fit(source, source.getTransforms())
                    : source.getTransforms();
        }
        @Override public ItemTransforms getTransforms() { return transforms; }
    }

    @SubscribeEvent public static void bake(ModelEvent.ModifyBakingResult event) {
        // When gear bindings are disabled, the model map is left untouched.
        if (!NativeGearBindings.enabled()) return;
        // Only inventory variants of evmevel items keyed in ITEMS are wrapped.
        event.getModels().replaceAll((id, model) -> id.getVariant().equals("inventory")
                && id.id().getNamespace().equals("evmevel")
                && NativeGearBindings.ITEMS.containsKey(id.id().getPath()) ? new Padded(model) : model);
    }

    public static boolean fits(BakedModel model) {
        // True when NativeItemPadding reports that the model's current transforms need no fitting.
        return !NativeItemPadding.needsFit(model, model.getTransforms());
    }

    private NativeGearItemModels() {}
}
