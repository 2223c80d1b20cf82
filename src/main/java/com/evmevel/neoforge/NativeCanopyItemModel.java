/*
 * Replaces the inventory models of canopy items with wrappers that build one item mesh for each
 * distinct set of canopy settings found in a stack's custom data. prepare swaps the wrappers into
 * the baked model map and keeps weak references to them. The override resolver maps each stack to
 * a Selected mesh through three layers: a one-entry hot slot, a 256-slot ring of weak bindings
 * matched by component identity, and a weight-bounded cache keyed by settings value. Selected
 * turns canopy preview faces into baked quads and sizes its GUI transform from their vertex
 * bounds. A rebake or a client level unload clears all three layers, and meshes are then rebuilt
 * on demand.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.canopy.CanopyEmission;
import com.evmevel.canopy.CanopyFace;
import com.evmevel.canopy.CanopyItemEmission;
import com.evmevel.canopy.CanopyItemGeometry;
import com.evmevel.neoforge.canopy.NativeCanopyKinds;
import com.evmevel.neoforge.canopy.NativeCanopyModels;
import com.evmevel.neoforge.canopy.NativeCanopySettings;
import com.evmevel.neoforge.canopy.NativeCanopySpriteSource;
import com.evmevel.persistence.CanopySettingsData;
import com.evmevel.render.ItemIconBounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Vector3f;

/** Canopy inventory model built from cached item quads. */
public final class NativeCanopyItemModel extends BakedModelWrapper<BakedModel> {
    /**
     * Kind ids whose inventory variants get wrapped; the matched path also becomes the kind passed
     * to the canopy geometry.
     */
    public static final List<String> KINDS = NativeCanopyKinds.IDS;

    /**
     * Total cache weight in estimated bytes, 8 * 1024 * 1024 = 8,388,608.
     */
    private static final int BUDGET = 8 * 1024 * 1024;
    private final String kind;
    private final NativeFlatWallModel.Bake materials;
    private final Function<Material, TextureAtlasSprite> textures;
    /**
     * Ring of recent stack-to-mesh bindings, scanned linearly by component identity; slot
     * nextBinding is overwritten next, so the oldest entry is replaced once all 256 are full.
     */
    private final Binding[] bindings = new Binding[256];
    private int nextBinding;
    /**
     * Meshes are weighed by their own byte estimate, so the cache evicts once the summed estimates
     * pass BUDGET.
     */
    private final Cache<Key, Selected> meshes = CacheBuilder.newBuilder()
        .maximumWeight(BUDGET)
        .weigher((Key key, Selected value) -> value.bytes)
        .build();
    /**
     * Key for fresh default settings; used for stacks without custom data and for the wrapper's
     * own quads and transforms.
     */
    private final Key plain = Key.of(CanopySettingsData.fresh());
    /**
     * hotData and hotModel form a one-entry memo of the last lookup; hotData may be null, so a run
     * of stacks without custom data also hits it.
     */
    private CustomData hotData;
    private Selected hotModel;

    /**
     * Weak references let discarded wrappers from an older bake be collected while still being
     * reachable for clearing.
     */
    private static List<WeakReference<NativeCanopyItemModel>> live = List.of();

    public NativeCanopyItemModel(BakedModel fallback, String kind, NativeFlatWallModel.Bake materials,
                                 Function<Material, TextureAtlasSprite> textures) {
        super(fallback);
        this.kind = kind;
        this.materials = materials;
        this.textures = textures;
    }

    public static void prepare(Map<ModelResourceLocation, BakedModel> models, NativeFlatWallModel.Bake materials,
                               Function<Material, TextureAtlasSprite> textures) {
        // With the sprite source inactive, the map is left untouched and live keeps the wrappers
        // from the previous call.
        if (!NativeCanopySpriteSource.active()) return;
        // Wrappers from the previous bake are emptied first, so their cached meshes and bindings
        // do not outlive the models being replaced.
        for (var ref : live) {
            var previous = ref.get();
            if (previous != null) previous.clear();
        }
        var current = new ArrayList<WeakReference<NativeCanopyItemModel>>();
        // Only inventory variants in the evmevel namespace whose path is a known kind are
        // wrapped. All other models pass through unchanged.
        models.replaceAll((id, baked) -> id.getVariant().equals("inventory")
            && id.id().getNamespace().equals("evmevel")
            && KINDS.contains(id.id().getPath())
            ? track(new NativeCanopyItemModel(baked, id.id().getPath(), materials, textures), current)
            : baked);
        // An immutable copy is published so the unload handler iterates a fixed list.
        live = List.copyOf(current);
    }

    private static NativeCanopyItemModel track(NativeCanopyItemModel model,
                                               List<WeakReference<NativeCanopyItemModel>> current) {
        current.add(new WeakReference<>(model));
        return model;
    }

    @Override public ItemOverrides getOverrides() { return selector; }

    private final ItemOverrides selector = new ItemOverrides() {
        @Override public BakedModel resolve(BakedModel original, ItemStack stack, ClientLevel level,
                                            LivingEntity entity, int seed) {
            return selected(stack);
        }
    };

    /**
     * Resolves a stack in three layers. First the hot slot is checked by component identity. Then
     * the binding ring is scanned, and a binding whose mesh was collected still supplies its key.
     * Only on a full miss are the settings parsed from the custom data. The result is then
     * recorded as a new binding and in the hot slot.
     */
    private Selected selected(ItemStack stack) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        // Fast path: the same component instance as the previous lookup.
        if (hotModel != null && hotData == data) return hotModel;
        Key key = plain;
        if (data != null) {
            for (int i = 0; i < bindings.length; i++) {
                var bound = bindings[i];
                if (bound == null || bound.data().get() != data) continue;
                var model = bound.model().get();
                if (model != null) {
                    hotData = data;
                    hotModel = model;
                    return model;
                }
                // The mesh was collected but the key survives, so settings need not be parsed
                // again; a fresh binding is still written below, and the stale one stays until the
                // ring overwrites it.
                key = bound.key();
                break;
            }
            // Reached when no binding matched, so the settings are read from the component's tag.
            if (key == plain) key = Key.of(NativeCanopySettings.read(data.getUnsafe()).data());
        }
        Selected model = selected(key);
        // Stacks without custom data are not bound; they rely on the hot slot and the cache under
        // the plain key.
        if (data != null) {
            bindings[nextBinding] = new Binding(new WeakReference<>(data), key, new WeakReference<>(model));
            // Wraps around: after slot 255 the next binding goes to slot 0.
            nextBinding = (nextBinding + 1) % bindings.length;
        }
        hotData = data;
        hotModel = model;
        return model;
    }

    /**
     * Keys are records, so stacks with equal settings share a cached mesh even when their
     * components are different objects.
     */
    private Selected selected(Key key) {
        Selected existing = meshes.getIfPresent(key);
        if (existing != null) return existing;
        Selected built = new Selected(key);
        // A mesh heavier than the whole budget is returned but not cached, so it is rebuilt on
        // each miss.
        if (built.bytes <= BUDGET) meshes.put(key, built);
        return built;
    }

    /**
     * Called on rebake and on client level unload; resetting the hot slot matters because it would
     * otherwise keep serving a mesh built for the old state.
     */
    public void clear() {
        Arrays.fill(bindings, null);
        nextBinding = 0;
        meshes.invalidateAll();
        hotData = null;
        hotModel = null;
    }

    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class WorldEvents {
        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            // Server-side level unloads are ignored; only the client world's meshes are dropped.
            if (!event.getLevel().isClientSide()) return;
            for (var ref : live) {
                var model = ref.get();
                if (model != null) model.clear();
            }
        }
    }

    public long retainedBytes() {
        // Pending evictions are applied first so that the sum covers only entries still held.
        meshes.cleanUp();
        long cost = meshes.asMap().values().stream().mapToLong(value -> value.bytes).sum();
        // A held mesh that is no longer cached still counts as retained memory.
        return cost + (hotModel != null && !meshes.asMap().containsValue(hotModel) ? hotModel.bytes : 0);
    }

    /**
     * Direct quad requests that bypass override resolution get the mesh for default settings.
     */
    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return selected(plain).getQuads(state, side, random);
    }

    @Override public ItemTransforms getTransforms() { return selected(plain).getTransforms(); }

    private ProgrammableModel.MaterialSnapshot panel(int choice) {
        return materials.surfaces.get(materials.index(choice));
    }

    /**
     * Panel faces take the panel material for the chosen index; other faces load a block-atlas
     * sprite by name at full used extent, 1 by 1.
     */
    private ProgrammableModel.MaterialSnapshot surface(CanopyFace face, int material) {
        if (face.baseMaterial.equals("panel")) return panel(material);
        String name = face.material;
        // A bare name is placed under the canopy folder, so "oak" becomes "evmevel:canopy/oak".
        if (!name.contains(":")) name = "evmevel:canopy/" + name;
        else if (name.startsWith("evmevel:blocks/programmable_glass/low/"))
            name = "evmevel:glass-palette/" + name.substring("evmevel:blocks/programmable_glass/low/".length());
        return new ProgrammableModel.MaterialSnapshot(textures.apply(new Material(
            TextureAtlas.LOCATION_BLOCKS, ResourceLocation.parse(name))), 1f, 1f);
    }

    /**
     * Only the settings that affect the mesh form the key; mount, motion, hinge and channels are
     * filled from fresh defaults when the mesh is built.
     */
    private record Key(int depth, int scale, int shade, int tint, int angle, int material, int layout) {
        static Key of(CanopySettingsData s) {
            return new Key(s.depth, s.scale, s.shade, s.tint, s.angle, s.material, s.textureLayout());
        }
    }

    /**
     * The key is held strongly while the component and mesh are held weakly, so bindings never
     * keep either alive.
     */
    private record Binding(WeakReference<CustomData> data, Key key, WeakReference<Selected> model) {}

    /**
     * Expects nine values: rotation in degrees, then translation, then scale, each as x, y, z.
     */
    private static ItemTransform transform(float[] f) {
        return new ItemTransform(new Vector3f(f[0], f[1], f[2]), new Vector3f(f[3], f[4], f[5]),
            new Vector3f(f[6], f[7], f[8]));
    }

    private final class Selected extends BakedModelWrapper<BakedModel> {
        private final List<BakedQuad> quads;
        private final ItemTransforms transforms;
        private final net.minecraft.client.renderer.texture.TextureAtlasSprite particle;
        private final int bytes;
        private final List<BakedModel> passes = List.of(this);
        private final List<net.minecraft.client.renderer.RenderType> layers =
            List.of(net.minecraft.client.renderer.RenderType.itemEntityTranslucentCull(
                net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS));

        Selected(Key key) {
            super(NativeCanopyItemModel.this.originalModel);
            var fresh = CanopySettingsData.fresh();
            // The key's fields are combined with fresh defaults; layout 1 also sets one of the
            // flags passed to the settings constructor.
            var s = new CanopySettingsData(key.depth, key.scale, key.shade, key.tint, fresh.mount, fresh.motion,
                fresh.hinge, key.angle, key.material, false, false, false, key.layout == 1, true,
                key.layout, fresh.channels);
            // Without a material the preview uses a square aspect; otherwise it uses the panel's
            // used width over used height, so usedU 1 and usedV 0.5 gives 2.
            double aspect = s.material < 0 ? 1 : panel(s.material).usedU() / panel(s.material).usedV();
            var faces = CanopyItemGeometry.preview(NativeCanopyModels.builtin()::model, kind, s, aspect,
                choice -> "evmevel:blocks/" + ModernFinishCatalog.option(choice).id());
            // The particle sprite comes from the first face, so preview must return at least one
            // face, since getFirst throws on an empty list.
            this.particle = surface(faces.getFirst(), s.material).sprite();
            var result = new ArrayList<BakedQuad>();
            var bounds = new ItemIconBounds(25, 225, 0, 1, 1, 1, 0);
            for (var face : faces) {
                var material = surface(face, s.material);
                var sprite = material.sprite();
                // The sprite's UV range is narrowed to the used part of the material, so u0 0.25,
                // u1 0.5 and usedU 0.5 give u from 0.25 to 0.375.
                CanopyItemEmission.emitPreview(face, CanopyEmission.opacity(face, s.material, s.tint),
                    new CanopyEmission.Sprite(sprite.getU0(),
                        sprite.getU0() + (sprite.getU1() - sprite.getU0()) * material.usedU(),
                        sprite.getV0(),
                        sprite.getV0() + (sprite.getV1() - sprite.getV0()) * material.usedV()),
                    new CanopyItemEmission.Sink() {
                        int[] words;
                        int direction, normal, count;
                        public void quad(int d, int n) {
                            // Each quad gets a fresh 32-word array, since every BakedQuad keeps
                            // the array it was given; quad must therefore come before its four
                            // vertex calls.
                            direction = d; normal = n; words = new int[32]; count = 0;
                        }
                        public void vertex(float x, float y, float z, float u, float v, int c) {
                            // Eight words per vertex: position, colour, UV, an unwritten zero
                            // word, then the packed normal.
                            int at = count++ * 8;
                            words[at] = Float.floatToRawIntBits(x);
                            words[at + 1] = Float.floatToRawIntBits(y);
                            words[at + 2] = Float.floatToRawIntBits(z);
                            words[at + 3] = c;
                            words[at + 4] = Float.floatToRawIntBits(u);
                            words[at + 5] = Float.floatToRawIntBits(v);
                            words[at + 7] = normal;
                            bounds.include(x, y, z);
                            // The quad is added on its fourth vertex, with no tint index, shading
                            // on and ambient occlusion off.
                            if (count == 4) result.add(new BakedQuad(words, -1, Direction.from3DDataValue(direction),
                                sprite, true, false));
                        }
                    });
            }
            this.quads = List.copyOf(result);
            // A weight estimate, not a measurement: 100 quads weigh 512 + 100 * 224 = 22,912.
            this.bytes = 512 + quads.size() * 7 * 32;
            // The GUI transform comes from the bounds gathered over every emitted vertex, so it
            // must be computed after the emit loop.
            var gui = transform(bounds.fit());
            var third = transform(new float[]{75, 45, 0, 0, 2.5f / 16f, 0, 6f / 16f, 6f / 16f, 6f / 16f});
            var right = transform(new float[]{0, 45, 0, 0, 0, 0, 0.4f, 0.4f, 0.4f});
            var left = transform(new float[]{0, 225, 0, 0, 0, 0, 0.4f, 0.4f, 0.4f});
            // Every kind except regular_canopy_glass uses the same 25, 225 rotation in both hands
            // and in third person as on the ground and in frames.
            if (!NativeCanopyItemModel.this.kind.equals("regular_canopy_glass")) {
                third = transform(new float[]{25, 225, 0, 0, 2.5f / 16f, 0, 6f / 16f, 6f / 16f, 6f / 16f});
                right = transform(new float[]{25, 225, 0, 0, 0, 0, 0.4f, 0.4f, 0.4f});
                left = right;
            }
            var ground = transform(new float[]{25, 225, 0, 0, 3f / 16f, 0, 0.25f, 0.25f, 0.25f});
            var fixed = transform(new float[]{25, 225, 0, 0, 0, 0, 0.5f, 0.5f, 0.5f});
            // Both third-person hands share one transform, and the head slot gets no transform.
            this.transforms = new ItemTransforms(third, third, left, right, ItemTransform.NO_TRANSFORM,
                gui, ground, fixed);
        }

        @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            // All quads are returned only for the null side, so none are culled by face.
            return side == null ? quads : List.of();
        }

        @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
                                                  ModelData data, net.minecraft.client.renderer.RenderType layer) {
            return side == null ? quads : List.of();
        }

        @Override public boolean useAmbientOcclusion() { return false; }
        @Override public boolean isGui3d() { return true; }
        @Override public boolean isCustomRenderer() { return false; }
        @Override public net.minecraft.client.renderer.texture.TextureAtlasSprite getParticleIcon() { return particle; }
        @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
        @Override public ItemTransforms getTransforms() { return transforms; }
        @Override public BakedModel applyTransform(ItemDisplayContext context,
                PoseStack poses, boolean applyLeftHandTransform) {
            // Applies the transform for the requested context, with the left-hand flag passed
            // through, and returns itself so rendering uses this mesh.
            transforms.getTransform(context).apply(applyLeftHandTransform, poses);
            return this;
        }

        /**
         * One render pass of this mesh, drawn in the translucent culled item layer on the block
         * atlas.
         */
        @Override public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) { return passes; }
        @Override public List<net.minecraft.client.renderer.RenderType> getRenderTypes(ItemStack stack,
                boolean fabulous) { return layers; }
    }
}
