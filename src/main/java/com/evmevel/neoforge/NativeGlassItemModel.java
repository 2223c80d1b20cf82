/*
 * Item model for flat glass items that picks one of a fixed set of source models for each stack,
 * based on the stack's custom data, and wraps it in a Selected model. The override selector finds
 * this base choice through base, which checks a one-entry hot record and then a weak-keyed id
 * cache. The source model's own overrides may then replace the base choice. Selected instances
 * live in a cache weighed by an estimate of their quad memory. Static sources have their quads
 * flattened once, while other sources are filtered on every quad request.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.glass.NativeFlatGlassAssets;
import com.evmevel.neoforge.glass.NativeGlassItem;
import com.evmevel.tiles.GlassTextures;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

public final class NativeGlassItemModel extends BakedModelWrapper<BakedModel> {
    /**
     * Total weight of 8,388,608 measured in Selected.bytes; a single Selected heavier than this is
     * neither cached nor keeps its precomputed quads.
     */
    private static final int BUDGET = 1024 * 1024 * 8;
    /**
     * The null entry fetches the unculled quads, so flattening a static source gathers seven
     * lists.
     */
    private static final Direction[] FACES = {
        null, Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
    };
    private final Map<String, Key> sources;
    /**
     * Used for stacks without custom data and for this wrapper's own quads and transforms; it is
     * one of the combinations the constructor registers, provided GlassTextures.IDS is not empty.
     */
    private final String plainId = NativeFlatGlassAssets.item(1, 0, 1, true);
    private final ResourceManager resources;
    /**
     * Memo of canonicalGeometry per model id, filled by whichever thread first builds a Selected
     * for that id.
     */
    private final Map<String, Boolean> canonical = new ConcurrentHashMap<>();
    /**
     * Guava weak keys compare by identity, so a stored id is reused only for the very same
     * CustomData instance; at most 256 are kept.
     */
    private final Cache<CustomData, String> choices =
        CacheBuilder.newBuilder().weakKeys().maximumSize(256).build();
    private final Cache<Key, Selected> meshes = CacheBuilder.newBuilder()
        .maximumWeight(BUDGET)
        .weigher((Key key, Selected value) -> value.bytes)
        .build();
    /**
     * A single record holds both weak references, so a reader never pairs one stack's component
     * with another's model. The references are weak so neither object is pinned in memory.
     */
    private volatile Hot lastHot;
    private final ItemOverrides selector = new ItemOverrides() {
        @Override
        public BakedModel resolve(BakedModel unusedOriginal, ItemStack stack, ClientLevel world, LivingEntity holder, int tick) {
            // The base choice comes from custom data. If the source model's overrides return a
            // different model, that model is wrapped under the same id with authored false, so it
            // gets neither canonical geometry nor the GUI wrapper.
            var value = base(stack);
            var parent = value.original();
            var resolved = parent.getOverrides().resolve(parent, stack, world, holder, tick);
            return resolved == null || resolved == parent
                ? value
                : selected(new Key(value.key.id, resolved, false));
        }
    };

    public NativeGlassItemModel(
        BakedModel fallback,
        Function<String, BakedModel> source,
        ResourceManager resources
    ) {
        super(Objects.requireNonNull(fallback));
        this.resources = Objects.requireNonNull(resources);
        var models = new HashMap<String, Key>();
        // Registers 2 sizes times the color count times 4 intensities times 2 texture flags, which
        // is 16 ids per color. An id with no source model falls back to the given model with
        // authored false.
        for (int size = 0; size < 2; size++) {
            for (int color = 0; color < GlassTextures.IDS.length; color++) {
                for (int intensity = 0; intensity < 4; intensity++) {
                    for (boolean texture : new boolean[] {false, true}) {
                        var id = NativeFlatGlassAssets.item(size, color, intensity, texture);
                        var model = source.apply(id);
                        models.put(id, new Key(id, model == null ? fallback : model, model != null));
                    }
                }
            }
        }
        sources = Map.copyOf(models);
    }

    private Selected selected(Key key) {
        var value = meshes.getIfPresent(key);
        if (value == null) {
            value = new Selected(key);
            // An estimate above the budget is still returned but not stored, so that model is
            // rebuilt on every lookup.
            if (value.bytes <= BUDGET) meshes.put(key, value);
        }
        return value;
    }

    private Selected base(ItemStack stack) {
        var component = stack.get(DataComponents.CUSTOM_DATA);
        var hot = lastHot;
        // Fast path: the same component instance as the previous call, or both absent, and the
        // remembered model has not been collected.
        if (hot != null
            && (component == null ? hot.component == null : hot.component != null
            && hot.component.get() == component)) {
            var found = hot.model.get();
            if (found != null) return found;
        }
        // Absent custom data always maps to plainId, so a null component never reaches
        // choices.put.
        var id = component == null ? plainId : choices.getIfPresent(component);
        if (id == null) {
            id = NativeGlassItem.sourceModel(stack);
            choices.put(component, id);
        }
        var value = selected(sources.get(id));
        lastHot = new Hot(component == null ? null : new WeakReference<>(component), new WeakReference<>(value));
        return value;
    }

    @Override
    public ItemOverrides getOverrides() {
        return selector;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        // Without override resolution this wrapper renders as the plain model.
        return selected(sources.get(plainId)).getQuads(state, side, random);
    }

    @Override
    public ItemTransforms getTransforms() {
        return selected(sources.get(plainId)).getTransforms();
    }

    public long retainedBytes() {
        // cleanUp first applies pending evictions, so the sum covers only entries still held.
        meshes.cleanUp();
        return meshes.asMap().values().stream().mapToLong(value -> value.bytes).sum();
    }

    /**
     * Equality uses the id, the identity of the source model and the authored flag. hashCode pairs
     * identityHashCode with that identity check and leaves out authored, which only lets keys
     * differing in authored collide.
     */
    private record Key(String id, BakedModel source, boolean authored) {
        @Override
        public int hashCode() {
            return id.hashCode() * 31 + System.identityHashCode(source);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key k
                && id.equals(k.id)
                && source == k.source
                && authored == k.authored;
        }
    }

    private record Hot(
        WeakReference<CustomData> component,
        WeakReference<Selected> model
    ) {
    }

    /**
     * Holder class, so the render type list is built on first access to GUI rather than when the
     * outer class loads.
     */
    private static final class Layers {
        static final List<RenderType> GUI =
            List.of(RenderType.itemEntityTranslucentCull(TextureAtlas.LOCATION_BLOCKS));
    }

    public final class Selected extends BakedModelWrapper<BakedModel> {
        private final Key key;
        private final List<BakedQuad> quads;
        private final ItemTransforms transforms;
        private final List<BakedModel> passes = List.of(this);
        /**
         * GUI view of authored static models. It forces the translucent-cull item entity layer and
         * reports itself as its only pass, so every GUI pass keeps that layer.
         */
        private final BakedModel gui = new BakedModelWrapper<Selected>(this) {
            private final List<BakedModel> guiPasses = List.of(this);

            @Override
            public List<RenderType> getRenderTypes(ItemStack unusedStack, boolean unusedFabulous) {
                return Layers.GUI;
            }

            @Override
            public List<BakedModel> getRenderPasses(ItemStack unusedStack, boolean unusedFabulous) {
                return guiPasses;
            }
        };
        private final int bytes;
        private final boolean staticSource;

        private Selected(Key key) {
            super(key.source);
            this.key = key;
            // Static sources are flattened once here; other sources stay live and are filtered in
            // getQuads on each call.
            staticSource = NativeDoorArtwork.isStatic(originalModel);
            List<BakedQuad> built = null;
            if (staticSource) {
                // An authored id with canonical geometry gets quads built from that id. Any other
                // static source collects every face list with a fixed seed of 0, so the flattened
                // result is repeatable.
                if (key.authored
                    && canonical.computeIfAbsent(key.id,
                        id -> NativeDoorArtwork.canonicalGeometry(id, resources))) {
                    built = NativeDoorArtwork.quads(key.id, originalModel);
                } else {
                    var values = new ArrayList<BakedQuad>();
                    for (var face : FACES) {
                        values.addAll(originalModel.getQuads(null, face,
                            RandomSource.create(0), ModelData.EMPTY, null));
                    }
                    built = NativeDoorArtwork.content(values);
                }
            }
            // Estimate of 512 plus, for each quad, 2 × (96 + 4 × vertex ints); a quad with 32
            // vertex ints adds 2 × (96 + 128) = 448.
            long cost = 512;
            if (built != null) for (var quad : built) {
                cost += 2L * (96 + quad.getVertices().length * 4L);
            }
            // The long total is clamped so the int weight cannot wrap.
            bytes = (int) Math.min(Integer.MAX_VALUE, cost);
            // Over-budget quads are dropped, which leaves getQuads on the live filtering path.
            quads = cost <= BUDGET ? built : null;
            var base = originalModel.getTransforms();
            // Runs after quads is assigned, because this model itself is handed to the padding
            // helpers.
            transforms = NativeItemPadding.needsFit(this, base)
                ? NativeItemPadding.fit(this, base)
                : base;
        }

        private BakedModel original() {
            return originalModel;
        }

        public String modelId() { return key.id; }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return getQuads(state, side, random, ModelData.EMPTY, null);
        }

        @Override
        public List<BakedQuad> getQuads(
            BlockState state,
            Direction side,
            RandomSource random,
            ModelData data,
            RenderType layer
        ) {
            // Precomputed quads merge every face into one list, so they are returned whole for the
            // null side and empty for a specific side; returning them per side too would draw them
            // twice.
            return quads != null ? side == null ? quads : List.of() : NativeDoorArtwork.content(
                originalModel.getQuads(state, side, random, data, layer));
        }

        @Override
        public ItemTransforms getTransforms() {
            return transforms;
        }

        public BakedModel applyTransform(
            ItemDisplayContext context,
            PoseStack pose,
            boolean left
        ) {
            transforms.getTransform(context).apply(left, pose);
            // The transform is applied to the pose in every case, but only the GUI context of an
            // authored static source switches to the GUI wrapper.
            return context == ItemDisplayContext.GUI && key.authored && staticSource ? gui : this;
        }

        @Override
        public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
            return originalModel.getRenderTypes(stack, fabulous);
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            // Static sources render as this single pass.
            if (staticSource) return passes;
            var source = originalModel.getRenderPasses(stack, fabulous);
            // A source that reports only itself as a pass also renders as this single pass.
            // Otherwise each foreign pass is wrapped as its own non-authored Selected under this
            // id, which is cached like any other.
            if (source.size() == 1 && source.getFirst() == originalModel) return passes;
            var result = new ArrayList<BakedModel>();
            for (var model : source) {
                result.add(model == originalModel
                    ? this
                    : selected(new Key(key.id, model, false)));
            }
            return List.copyOf(result);
        }
    }
}
