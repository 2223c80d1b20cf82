/*
 * Gives a propulsion item one of three shape variants, each a Selected wrapper whose quads come
 * from the bake for this id and shape. The override resolver reads the shape from the stack's
 * block-entity data, falling back to custom data, and caches the parsed value per data component.
 * It returns the matching Selected unless that variant's own overrides resolve to a different
 * model. Each Selected fits its transforms through NativeItemPadding and serves as its own single
 * render pass.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.propulsion.NativePropulsionItem;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Selects the item model for the propulsion shape stored in an item's data component. */
public final class NativePropulsionItemModel extends BakedModelWrapper<BakedModel> {
    /**
     * Indexed by shape number 0 to 2, the range shape() clamps to.
     */
    private final Selected[] selections = new Selected[3];
    /**
     * Guava's weak keys compare by identity, so a lookup hits only for the same CustomData
     * instance; holds at most 256 entries.
     */
    private final Cache<CustomData, Integer> choices = CacheBuilder.newBuilder()
        .weakKeys()
        .maximumSize(256)
        .build();

    public NativePropulsionItemModel(BakedModel fallback, String id, NativePropulsionModel.Bake bake) {
        super(fallback);
        for (int shape = 0; shape < 3; shape++) {
            // A shape without its own item source uses the fallback as its source, but its quads
            // still come from the bake.
            BakedModel source = bake.itemSource(id, shape);
            selections[shape] = new Selected(source == null ? fallback : source, id, shape, bake);
        }
    }

    private int shape(ItemStack stack) {
        CustomData component = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        // Block-entity data takes precedence over custom data; with neither, the shape is 0 and
        // the cache is not touched.
        if (component == null) component = stack.get(DataComponents.CUSTOM_DATA);
        if (component == null) return 0;
        Integer cached = choices.getIfPresent(component);
        if (cached != null) return cached;
        int value = 0;
        try {
            CompoundTag tag = NativePropulsionItem.configuration(stack);
            // Clamped to 0 to 2, e.g. a stored 5 gives 2 and -1 gives 0; a missing key reads as 0
            // through getInt.
            if (tag != null) value = Math.max(0, Math.min(
                2,
                tag.getInt("PropulsionShape")
            ));
        } catch (IllegalArgumentException ignored) {
            // An invalid configuration falls back to the default shape.
        }
        // The result, including a default 0 after a failure, is cached so this component is not
        // parsed again.
        choices.put(component, value);
        return value;
    }

    private final ItemOverrides selector = new ItemOverrides() {
        @Override
        public BakedModel resolve(BakedModel original, ItemStack stack, ClientLevel world, LivingEntity entity, int seed) {
            // The variant's own overrides are resolved against its source; a null or unchanged
            // result returns the Selected wrapper, so its quads and transforms apply.
            Selected selected = selections[shape(stack)];
            BakedModel source = selected.source();
            BakedModel overridden = source.getOverrides().resolve(source, stack, world, entity, seed);
            return overridden == null || overridden == source ? selected : overridden;
        }
    };

    @Override
    public ItemOverrides getOverrides() {
        return selector;
    }

    private static final class Selected extends BakedModelWrapper<BakedModel> {
        private final String id;
        private final int shape;
        private final NativePropulsionModel.Bake bake;
        private final ItemTransforms transforms;
        private final List<BakedModel> passes = List.of(this);

        Selected(BakedModel source, String id, int shape, NativePropulsionModel.Bake bake) {
            super(source);
            this.id = id;
            this.shape = shape;
            this.bake = bake;
            // Fitted once per variant from the source's own transforms.
            transforms = NativeItemPadding.fit(this, source.getTransforms());
        }

        BakedModel source() {
            return originalModel;
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            // Both getQuads overloads ignore state, model data and render type and pass only side
            // and random to the bake.
            return bake.itemQuads(id, shape, side, random);
        }

        @Override
        public List<BakedQuad> getQuads(
            BlockState state,
            Direction side,
            RandomSource random,
            ModelData data,
            RenderType type) {
            return bake.itemQuads(id, shape, side, random);
        }

        @Override
        public ItemTransforms getTransforms() {
            return transforms;
        }

        public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean left) {
            transforms.getTransform(context).apply(left, pose);
            return this;
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            return passes;
        }

        /**
         * Selected carries no overrides of its own; shape choice happens only in the outer
         * selector.
         */
        @Override
        public ItemOverrides getOverrides() {
            return ItemOverrides.EMPTY;
        }
    }
}
