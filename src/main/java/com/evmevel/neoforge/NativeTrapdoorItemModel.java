/*
 * Wraps a trapdoor item model so each stack renders with its own finish. The override resolver
 * maps the stack's block entity data, or else its custom data, to a finish choice and caches it
 * per data object. selected turns the choice into a sprite and UV extent and reuses a retextured
 * copy of the whole model for that surface. Those copies sit in a cache bounded by estimated byte
 * weight. Each copy retextures every quad once in its constructor, then serves fixed lists.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.client.NativeBlockMaterials;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Item model that retextures the trapdoor quads with the finish chosen by the stack. */
public final class NativeTrapdoorItemModel extends BakedModelWrapper<BakedModel> {
    /**
     * Total estimated weight allowed in the mesh cache, 4 MiB; a single model heavier than this is
     * never cached.
     */
    private static final int BUDGET = 4 * 1024 * 1024;
    /**
     * Slot 0 holds quads with no cull face, and slots 1 to 6 follow Direction's ordinal order.
     * getQuads relies on that order when it indexes with ordinal plus one.
     */
    private static final Direction[] FACES = {
            null, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST,
            Direction.EAST};

    private final ToIntFunction<ItemStack> choice;
    /**
     * Guava weak keys compare by identity, so only the same CustomData instance hits. Entries also
     * drop once the key is no longer strongly reachable.
     */
    private final Cache<CustomData, Integer> choices = CacheBuilder.newBuilder().weakKeys()
            .maximumSize(256).build();
    private final Function<String, TextureAtlasSprite> sprites;
    private final Cache<Surface, Selected> meshes = CacheBuilder.newBuilder()
            .maximumWeight(BUDGET).weigher((Surface key, Selected value) -> value.bytes).build();
    private final ItemOverrides selector = new ItemOverrides() {
        @Override
        public BakedModel resolve(BakedModel original, ItemStack stack, ClientLevel level,
                LivingEntity holder, int seed) {
            var data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
            if (data == null) data = stack.get(DataComponents.CUSTOM_DATA);
            // A stack with neither component has its choice recomputed on every resolve, and
            // nothing is cached for it.
            Integer selected = data == null ? null : choices.getIfPresent(data);
            if (selected == null) {
                selected = choice.applyAsInt(stack);
                if (data != null) choices.put(data, selected);
            }
            return selected(selected);
        }
    };

    public NativeTrapdoorItemModel(BakedModel source, ToIntFunction<ItemStack> choice,
            Function<String, TextureAtlasSprite> sprites) {
        super(java.util.Objects.requireNonNull(source));
        this.choice = java.util.Objects.requireNonNull(choice);
        this.sprites = java.util.Objects.requireNonNull(sprites);
    }

    private Selected selected(int choice) {
        var custom = NativeBlockMaterials.material(choice);
        var entry = ModernFinishCatalog.entry(choice);
        // A custom block material uses its lower sprite over the full sprite area (u and v of 1).
        // Otherwise the catalog entry's texture and its used u and v form the key.
        var key = new Surface(custom == null ? sprites.apply(entry.texture()) : custom.lower(),
                custom == null ? entry.u() : 1f, custom == null ? entry.v() : 1f);
        var selected = meshes.getIfPresent(key);
        if (selected == null) {
            selected = new Selected(key);
            // An over-budget model is still returned but is rebuilt on every request.
            if (selected.bytes <= BUDGET) meshes.put(key, selected);
        }
        return selected;
    }

    @Override
    public net.minecraft.client.renderer.block.model.ItemOverrides getOverrides() {
        return selector;
    }

    private record Surface(TextureAtlasSprite sprite, float u, float v) {
    }

    private final class Selected extends BakedModelWrapper<BakedModel> {
        private final List<BakedQuad>[] faces;
        private final TextureAtlasSprite sprite;
        private final int bytes;
        private final ItemTransforms transforms;
        private final List<BakedModel> passes = List.of(this);

        private Selected(Surface surface) {
            super(NativeTrapdoorItemModel.this.originalModel);
            sprite = surface.sprite();
            faces = new List[FACES.length];
            // Cost estimate: 512 base, then 96 per quad plus 4 bytes per int of vertex data. Six
            // quads of 32 ints each come to 512 + 6 × 224 = 1856.
            long cost = 512;
            for (int i = 0; i < FACES.length; i++) {
                var output = new ArrayList<BakedQuad>();
                // The fixed seed keeps any random quad choice the same for every build.
                for (var quad : originalModel.getQuads(null, FACES[i], RandomSource.create(42L),
                        ModelData.EMPTY, null)) {
                    var changed = NativeItemQuads.retexture(quad, sprite, surface.u(), surface.v());
                    output.add(changed);
                    cost += 96 + changed.getVertices().length * 4L;
                }
                faces[i] = List.copyOf(output);
            }
            // Clamped because Guava weighers return int.
            bytes = (int) Math.min(Integer.MAX_VALUE, cost);
            // Runs last so faces and sprite are already set when this model is handed to fit.
            transforms = NativeItemPadding.fit(this, originalModel.getTransforms());
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            // null maps to slot 0, DOWN to 1 and EAST to 6.
            return faces[side == null ? 0 : side.ordinal() + 1];
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
                ModelData data, RenderType layer) {
            // Model data and render layer are ignored, so every layer gets the same quads.
            return getQuads(state, side, random);
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            return sprite;
        }

        @Override
        public TextureAtlasSprite getParticleIcon(ModelData data) {
            return sprite;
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

        @Override
        public ItemOverrides getOverrides() {
            // The selected model offers no further overrides, so it is not resolved again.
            return ItemOverrides.EMPTY;
        }
    }
}
