/*
 * Wraps a baked block model so programmable slabs and stairs take per-face textures from an
 * appearance. For placed blocks the appearance comes from model data. For items, the override
 * resolver decodes it from the stack's block-entity or custom data and builds a tagged item copy
 * of this wrapper. getQuads turns block-state properties into a Pose, and quadsForPose picks the
 * slab or stair path; when the geometry is fixed, it stores the result in a weight-bounded cache
 * held by the Bake. Every wrapper made from one Bake, resolved item copies included, shares its
 * material map and quad cache.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapDecoder;
import com.mojang.serialization.MapLike;
import com.evmevel.neoforge.shape.ProgrammableShapeEntity;
import com.evmevel.persistence.StairState;
import com.evmevel.render.HousingTexturePolicy;
import com.evmevel.render.StairGeometry;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.ui.ProgrammableBlockDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

final class ProgrammableShapeModel extends BakedModelWrapper<BakedModel> {
    /** Fallback appearance used when neither the item nor the model data supplies one. */
    private static final ProgrammableShapeEntity.Appearance DEFAULT = new ProgrammableShapeEntity.Appearance(
            ProgrammableBlockEntity.defaults(), -1, new StairState(8, 0));
    /**
     * Orientation that selects geometry; it is part of the cache key, so states with equal facing,
     * half and shape reuse the same cached quads.
     */
    record Pose(Direction facing, boolean upper, StairGeometry.Shape shape) {}
    /**
     * Items ignore block state and always render as an east-facing, lower, straight piece.
     */
    private static final Pose ITEM_POSE = new Pose(Direction.EAST, false, StairGeometry.Shape.STRAIGHT);
    private final Bake bake;
    private final boolean slab;
    private final boolean item;
    private final boolean tagged;
    /**
     * Set only on copies built by resolveItem; wrappers from Bake.wrap hold null, so their items
     * use DEFAULT in quadsForPose and choice 0 for particles.
     */
    private final ProgrammableShapeEntity.Appearance itemAppearance;

    /**
     * Covers every input that changes the quads, including the cull side, so one pose gets
     * separate entries for each side and for null.
     */
    private record Key(BakedModel source, Pose pose, ProgrammableShapeEntity.Appearance appearance,
            boolean slab, boolean item, boolean tagged, Direction side) {}

    static final class Bake {
        /**
         * Measured in the weigher's units: 16 * 1024 * 1024 = 16,777,216; Guava evicts entries
         * once the summed weights pass it.
         */
        static final int MESH_BUDGET = 16 * 1024 * 1024;
        final Map<Integer, ProgrammableModel.MaterialSnapshot> materials;
        /**
         * Estimated weight per entry: for example, two quads of 32 ints each weigh 384 + 2 * (96 +
         * 32 * 4) = 832.
         */
        final Cache<Key, List<BakedQuad>> quads = CacheBuilder.newBuilder().maximumWeight(MESH_BUDGET)
                .weigher((Key key, List<BakedQuad> values) -> 384 + values.stream()
                        .mapToInt(quad -> 96 + quad.getVertices().length * 4).sum())
                .build();
        Bake(Map<Integer, ProgrammableModel.MaterialSnapshot> materials) { this.materials = materials; }
        /**
         * Entry point for plain models: untagged and with no item appearance.
         */
        BakedModel wrap(BakedModel model, boolean slab, boolean item) { return new ProgrammableShapeModel(model, this, slab, item, null, false); }
    }

    private ProgrammableShapeModel(BakedModel original, Bake bake, boolean slab, boolean item,
            ProgrammableShapeEntity.Appearance appearance, boolean tagged) {
        super(original); this.bake = bake; this.slab = slab; this.item = item; itemAppearance = appearance; this.tagged = tagged;
    }

    /**
     * The map is indexed by whatever renderIndex returns for the choice, not by the choice itself.
     */
    private ProgrammableModel.MaterialSnapshot material(int choice) {
        return bake.materials.get(ProgrammableModel.renderIndex(bake.materials, choice));
    }

    /**
     * Data passes through unchanged; the appearance must already be present under
     * ProgrammableShapeEntity.APPEARANCE.
     */
    @Override public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) { return data; }
    @Override public TextureAtlasSprite getParticleIcon() { return getParticleIcon(ModelData.EMPTY); }
    /**
     * Picks the sprite of the main housing texture; with no appearance (untagged item or empty
     * data) it uses choice 0.
     */
    @Override public TextureAtlasSprite getParticleIcon(ModelData data) {
        var appearance = item ? itemAppearance
                : data.get(ProgrammableShapeEntity.APPEARANCE);
        return material(appearance == null ? 0 : appearance.housing().mainTexture).sprite();
    }
    /**
     * Slabs always turn ambient occlusion off; stairs follow the wrapped model.
     */
    @Override public boolean useAmbientOcclusion() { return !slab && originalModel.useAmbientOcclusion(); }
    @Override public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType renderType) {
        return slab ? TriState.FALSE : originalModel.useAmbientOcclusion(state, data, renderType);
    }

    @Override public List<BakedQuad> getQuads(BlockState state, Direction side,
            RandomSource random) { return getQuads(state, side, random, ModelData.EMPTY, null); }

    /**
     * Slabs read FACING, which allows all six directions, and stairs read HORIZONTAL_FACING; both
     * states must carry HALF. The stair shape is mapped by ordinal, so StairGeometry.Shape has to
     * list its constants in the same order as the vanilla stairs-shape property.
     */
    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
            ModelData data, RenderType renderType) {
        final var pose = item ? ITEM_POSE
                : new Pose(state.getValue(slab ? BlockStateProperties.FACING : BlockStateProperties.HORIZONTAL_FACING),
                        state.getValue(BlockStateProperties.HALF) == Half.TOP,
                        slab ? StairGeometry.Shape.STRAIGHT
                                : StairGeometry.Shape.values()[state.getValue(BlockStateProperties.STAIRS_SHAPE).ordinal()]);
        return quadsForPose(pose, state, side, random, data, renderType);
    }

    /**
     * Falls back to DEFAULT when no appearance is available. Results are cached only for placed
     * slabs and for wrapped models that NativeAuthoredControlBake reports as static; every other
     * case is rebuilt on each call.
     */
    List<BakedQuad> quadsForPose(Pose pose, BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
        var appearance = item ? itemAppearance
                : data.get(ProgrammableShapeEntity.APPEARANCE);
        if (appearance == null) appearance = DEFAULT;
        var key = new Key(originalModel, pose, appearance, slab, item, tagged, side);
        var fixedFace = slab && !item || NativeAuthoredControlBake.isStatic(originalModel);
        var cached = fixedFace ? bake.quads.getIfPresent(key) : null;
        // A hit returns the stored list itself, which is why each path returns an immutable copy.
        if (cached != null) return cached;
        var result = slab ? slab(pose, state, side, random, data, renderType, appearance)
                : stairs(pose, state, side, random, data, renderType, appearance);
        if (fixedFace) bake.quads.put(key, result);
        return result;
    }

    private List<BakedQuad> slab(Pose pose, BlockState state, Direction side, RandomSource random,
            ModelData data, RenderType renderType, ProgrammableShapeEntity.Appearance appearance) {
        // Item slabs keep the wrapped model's geometry and only replace textures. For tagged
        // copies, each quad gets a base choice from its direction, the main texture and the side
        // texture.
        if (item) {
            var items = originalModel.getQuads(state, side, random, data, renderType);
            if (!tagged) return items;
            var retagged = new ArrayList<BakedQuad>(items.size());
            for (var quad : items) {
                var choice = HousingTexturePolicy.baseChoice(
                        quad.getDirection().get3DDataValue(), appearance.housing().mainTexture,
                        appearance.sideTexture(), true);
                retagged.add(itemLayout(quad, appearance.housing().layout, material(choice)));
            }
            return List.copyOf(retagged);
        }
        var facing = pose.facing;
        var upper = pose.upper;
        var settings = appearance.housing();
        // A null side can never match a world face, so general quads for placed slabs are always
        // empty; a specific side gets at most one quad.
        var cached = new ArrayList<BakedQuad>(side == null ? 0 : 1);
        // The loop index, not the face value, is what NativeHousingQuads.slab receives, so this
        // order decides which quad each local face builds.
        final int[] localFaces = {1, 0, 4, 5, 2, 3};
        for (var index = 0; index < localFaces.length; index++) {
            var localFace = localFaces[index];
            // Rotates each local face by the block's facing to find the world side it lands on.
            var world = Direction.from3DDataValue(
                    HousingTexturePolicy.housingWorldFace(localFace, facing.get3DDataValue()));
            if (world != side) continue;
            var faceChoice = appearance.textureForFace(localFace);
            cached.add(NativeHousingQuads.slab(upper, facing, index, settings.layout,
                    material(faceChoice)));
        }
        return List.copyOf(cached);
    }

    private List<BakedQuad> stairs(Pose pose, BlockState state, Direction side, RandomSource random,
            ModelData data, RenderType renderType, ProgrammableShapeEntity.Appearance appearance) {
        var facing = pose.facing;
        var upper = pose.upper;
        var shape = pose.shape;
        // When the packed stair state equals 0x08, the wrapped model's own quads are retextured.
        // Any other value builds the geometry here, as a single general list, so specific sides
        // get nothing. Material 0's sprite is only a placeholder until the retexturing loop below.
        var agreementGeometry = appearance.stairs().packed();
        List<BakedQuad> base;
        if (agreementGeometry == 0x08) { base = originalModel.getQuads(state, side, random, data, renderType); }
        else if (side != null) { return List.of(); }
        else base = NativeHousingQuads.stairs(facing, upper, shape, agreementGeometry,
                material(0).sprite());
        var settings = appearance.housing();
        var result = new ArrayList<BakedQuad>(base.size());
        for (var sourceQuad : base) {
            // The roll is undone before the local face is looked up, so each texture follows the
            // face as it is unrolled, not its rendered direction.
            var textureFace = NativeStairGeometry.unrolledFace(facing, upper,
                    appearance.stairs().roll, sourceQuad.getDirection());
            var localFace = HousingTexturePolicy.stairLocalFace(
                    textureFace.get3DDataValue(), facing.get3DDataValue());
            var choice = appearance.textureForFace(localFace);
            result.add(NativeHousingQuads.retextureStair(sourceQuad, settings.layout,
                    textureFace, material(choice)));
        }
        return List.copyOf(result);
    }

    /**
     * Refits one quad's UVs to a new material, using the quad's real size. The existing UVs are
     * normalized to its sprite, and the world length along pure-U and pure-V edges gives the
     * scale. TextureLayoutMode.fit then lays out the material's used area, and the results are
     * written back as atlas coordinates. The source array is cloned so the original quad stays
     * unchanged.
     */
    private static BakedQuad itemLayout(BakedQuad source, int layout,
            ProgrammableModel.MaterialSnapshot material) {
        var vertices = source.getVertices().clone();
        // The int array holds four vertices; offsets 4 and 5 in each vertex hold the U and V
        // floats.
        var stride = vertices.length / 4; double[] u = new double[4], v = new double[4];
        double minU = Double.POSITIVE_INFINITY, minV = minU, maxU = Double.NEGATIVE_INFINITY, maxV = maxU;
        double scaleU = 1, scaleV = 1; var sprite = source.getSprite();
        for (int i = 0; i < 4; i++) {
            // For example, a U of 0.25 on a sprite spanning 0.2 to 0.3 normalizes to 0.5.
            u[i] = (Float.intBitsToFloat(vertices[i * stride + 4]) - sprite.getU0()) / (sprite.getU1() - sprite.getU0());
            v[i] = (Float.intBitsToFloat(vertices[i * stride + 5]) - sprite.getV0()) / (sprite.getV1() - sprite.getV0());
            minU = Math.min(minU, u[i]); maxU = Math.max(maxU, u[i]); minV = Math.min(minV, v[i]); maxV = Math.max(maxV, v[i]);
        }
        // Every vertex pair is tested. An edge whose U changes while V stays fixed sets scaleU to
        // length / |du|; for example, a 1.0-long edge spanning du 0.5 gives 2. Axes with no such
        // edge keep a scale of 1.
        for (int i = 0; i < 4; i++) for (int j = 0; j < 4; j++) {
            double sq = 0; for (int axis = 0; axis < 3; axis++) {
                double d = Float.intBitsToFloat(vertices[i * stride + axis]) - Float.intBitsToFloat(vertices[j * stride + axis]); sq += d * d;
            }
            double length = Math.sqrt(sq);
            if (Math.abs(u[i] - u[j]) > 1e-8 && Math.abs(v[i] - v[j]) < 1e-8) scaleU = length / Math.abs(u[i] - u[j]);
            if (Math.abs(v[i] - v[j]) > 1e-8 && Math.abs(u[i] - u[j]) < 1e-8) scaleV = length / Math.abs(v[i] - v[j]);
        }
        // With the example above, width = 0.5 * 2 = 1, the edge's world length.
        var width = (maxU - minU) * scaleU; var height = (maxV - minV) * scaleV;
        // Aspect of the material's used region, which the fit tries to keep.
        var targetAspect = material.usedU() / material.usedV();
        var fit = TextureLayoutMode.fit(layout, width, height, targetAspect);
        for (int i = 0; i < 4; i++) {
            // Fitted coordinates are scaled by 16 before atlas converts them; the true flag
            // selects the U axis and false the V axis.
            vertices[i * stride + 4] = Float.floatToRawIntBits(NativeHousingQuads.atlas(
                    material, HousingTexturePolicy.itemU(fit, u[i], minU, maxU, width, targetAspect) * 16, true));
            vertices[i * stride + 5] = Float.floatToRawIntBits(NativeHousingQuads.atlas(
                    material, HousingTexturePolicy.itemV(fit, v[i], minV, maxV, height, targetAspect) * 16, false));
        }
        // Tint, direction, shade and ambient occlusion come from the source; only the UVs and the
        // sprite change.
        return new BakedQuad(vertices, source.getTintIndex(), source.getDirection(), material.sprite(),
                source.isShade(), source.hasAmbientOcclusion());
    }

    private record ItemAppearance(int main, int side, int rawLayout, boolean typedLayout,
            boolean typedSides, boolean sides, boolean enabled, int[] faces, int tread, int roll) {}
    /**
     * Decodes item data into an ItemAppearance. The instanceof checks on IntTag, ByteTag and
     * IntArrayTag mean values are only recognised when the ops produce NBT tags.
     */
    private static final MapDecoder<ItemAppearance> ITEM = new MapDecoder.Implementation<>() {
        @Override public <T> Stream<T> keys(DynamicOps<T> ops) {
            return Stream.of("BlockEntityTag", "housingTexture", "SideTexture", "MainTextureLayout",
                    "SlabTileSides", "FaceTexturesEnabled", "FaceTextures", "StairTread", "StairRoll").map(ops::createString);
        }
        @Override public <T> DataResult<ItemAppearance> decode(DynamicOps<T> ops, MapLike<T> input) {
            // Data nested under BlockEntityTag replaces the outer map when it decodes as a map;
            // otherwise the outer map is read.
            if (input.get("BlockEntityTag") != null) {
                var nested = ops.getMap(input.get("BlockEntityTag")).result();
                if (nested.isPresent()) input = nested.get();
            }
            var main = input.get("housingTexture");
            var side = input.get("SideTexture");
            var layout = input.get("MainTextureLayout");
            var sides = input.get("SlabTileSides");
            var faceEnabled = input.get("FaceTexturesEnabled");
            var faceValues = input.get("FaceTextures");
            var tread = input.get("StairTread");
            var roll = input.get("StairRoll");
            var decodedFaces = new int[]{-1, -1, -1, -1, -1, -1};
            // Only a six-entry int array is used. Entries that are negative or rejected by
            // validChoice stay -1.
            if (faceValues instanceof IntArrayTag faces && faces.getAsIntArray().length == 6) {
                for (var index = 0; index < 6; index++) {
                    var faceChoice = faces.getAsIntArray()[index];
                    if (faceChoice >= 0 && ModernFinishCatalog.validChoice(faceChoice)) decodedFaces[index] = faceChoice;
                }
            }
            // Defaults: side -1, layout 0, flags false. typedLayout and typedSides record whether
            // the tags were present with the expected type, which the layout policies receive.
            return DataResult.success(new ItemAppearance(number(main),
                    side instanceof IntTag value ? value.getAsInt() : -1,
                    layout instanceof IntTag value ? value.getAsInt() : 0,
                    layout instanceof IntTag, sides instanceof ByteTag, bool(sides),
                    bool(faceEnabled), decodedFaces,
                    StairState.readTread(tread instanceof IntTag, number(tread)),
                    StairState.readRoll(number(roll))));
        }
        // Missing or non-numeric values read as 0.
        private int number(Object value) { return value instanceof NumericTag tag ? tag.getAsInt() : 0; }
        // Missing or non-numeric values read as false.
        private boolean bool(Object value) { return value instanceof NumericTag tag && tag.getAsByte() != 0; }
    };
    /**
     * Guava weakKeys compares keys by identity, so equal CustomData held in different instances
     * miss and build separate models; at most 128 are kept.
     */
    private final Cache<CustomData, BakedModel> items = CacheBuilder.newBuilder().weakKeys().maximumSize(128).build();
    private final ItemOverrides overrides = new ItemOverrides() {
        @Override public BakedModel resolve(BakedModel ignored, ItemStack stack, ClientLevel level,
                LivingEntity entity, int seed) {
            // Block-entity data takes precedence over custom data. A stack with neither renders
            // with this wrapper as is.
            var data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
            if (data == null) data = stack.get(DataComponents.CUSTOM_DATA);
            if (data == null) return ProgrammableShapeModel.this;
            return resolveItem(data);
        }
    };

    /**
     * Builds a tagged item wrapper around the same wrapped model and Bake, so its quads share the
     * Bake's cache.
     */
    BakedModel resolveItem(CustomData data) {
        var cached = items.getIfPresent(data); if (cached != null) return cached;
        // Decode failures throw here instead of falling back to DEFAULT.
        var value = data.read(ITEM).getOrThrow();
        var layout = slab ? HousingTexturePolicy.itemLayout(
                value.typedLayout, value.rawLayout, value.typedSides, value.sides)
                : HousingTexturePolicy.stairItemLayout(
                        value.typedLayout, value.rawLayout, value.sides);
        // Per-face textures are enabled only for stairs.
        ProgrammableBlockDialog.State housing = new ProgrammableBlockDialog.State(value.main, layout,
                !slab && value.enabled, value.faces, -1);
        var appearance = new ProgrammableShapeEntity.Appearance(housing, value.side,
                new StairState(value.tread, value.roll));
        var model = new ProgrammableShapeModel(originalModel, bake, slab, true, appearance, true); items.put(data, model); return model;
    }

    /**
     * Only item wrappers resolve per-stack appearance; block wrappers defer to the wrapped model.
     */
    @Override public ItemOverrides getOverrides() { return item ? overrides : originalModel.getOverrides(); }
    private volatile ItemTransforms padded;
    @Override
    public ItemTransforms getTransforms() {
        // Only stair items get padded transforms. They are computed on first use from this model
        // and the wrapped transforms, then reused.
        if (!item || slab) return originalModel.getTransforms();
        var cached = padded;
        if (cached == null) padded = cached = NativeItemPadding.fit(this, originalModel.getTransforms());
        return cached;
    }
    /**
     * Applies the transforms from getTransforms, so stair items use the padded ones, and returns
     * this wrapper.
     */
    @Override public BakedModel applyTransform(ItemDisplayContext type, PoseStack stack, boolean leftHand) {
        getTransforms().getTransform(type).apply(leftHand, stack); return this;
    }

    /**
     * One pass of this wrapper, so item rendering draws the retextured quads and not the wrapped
     * model's own passes.
     */
    private final List<BakedModel> passes = List.of(this);
    @Override public List<BakedModel> getRenderPasses(ItemStack itemStack, boolean fabulous) {
        return passes;
    }
}
