/*
 * Replaces the baked block and item models of a fixed set of mounted controls with wrappers that
 * can raise, tilt and turn them. On the mod bus's baking event, prepare looks up every block-state
 * and inventory model for the listed blocks and corrects them into authored poses. It then swaps
 * each one for an instance of this class, and all of those instances share one pose table and one
 * mesh cache. At render time getQuads reads the mount, size and rotation from model data or from
 * the instance's own item settings. It bends each source quad through a mount transform and
 * extrudes quads that lie on the mounting plane into walls. Item overrides decode custom item data
 * into per-size, per-mount model instances, which are cached per wrapper.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapDecoder;
import com.mojang.serialization.MapLike;
import com.evmevel.neoforge.credentials.NativeCredentialReaderBlock;
import com.evmevel.neoforge.credentials.NativeCredentialReaderModels;
import com.evmevel.persistence.ControlMountSettings;
import com.evmevel.persistence.PowerLeverSize;
import com.evmevel.render.ControlMountTransform;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Only registered on the client and on the mod event bus, so bake runs once per model bake with
 * the full model map.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeMountedControlModel extends BakedModelWrapper<BakedModel> {
    private final Block block;
    /**
     * Mount used when no block-entity visual is present, which is always the case for item
     * rendering; flat (0,0,0) for models created by prepare.
     */
    private final ControlMountSettings itemMount;
    private final int itemSize;
    private final BlockState listedState;
    /**
     * Immutable table shared by every wrapper from one prepare call, mapping each block state of
     * every listed block to its corrected pose model.
     */
    private final Map<BlockState, BakedModel> poses;
    /**
     * Per-block size choices: index 0 and 1 are the small and large variants, or indices 0 to 2
     * for a selectable signal family.
     */
    private final Sources sources;
    /**
     * Weight limit for the mesh cache; the weigher counts each int of vertex data as four, so 16
     * MiB of that estimate.
     */
    private static final int MESH_BUDGET = 16 * 1024 * 1024;
    private final Cache<Key, List<BakedQuad>> meshes;
    /**
     * Remembers the model map of the last prepare call so a repeated call with the same map reuses
     * preparedMeshes.
     */
    private static WeakReference<Object> preparedModels = new WeakReference<>(null);
    private static Cache<Key, List<BakedQuad>> preparedMeshes;
    /**
     * Last reader item mesh, kept weakly so it can be dropped with the mesh cache entry that also
     * holds it.
     */
    private WeakReference<List<BakedQuad>> itemQuads;
    /**
     * Flat mount, size 0, untyped, control type 0 and not valid; returned whenever the item data
     * carries no readable settings.
     */
    private static final ItemVisual EMPTY_ITEM = new ItemVisual(ControlMountSettings.of(0, 0, 0), 0, false, 0, false);
    /**
     * Decodes only the nested RedstoneChannelSettings map from item custom data; missing or
     * non-numeric fields read as 0.
     */
    private static final MapDecoder<ItemVisual> ITEM = new MapDecoder.Implementation<>() {
        public <T> Stream<T> keys(DynamicOps<T> ops) {
            return Stream.of("RedstoneChannelSettings").map(ops::createString);
        }
        public <T> DataResult<ItemVisual> decode(DynamicOps<T> ops, MapLike<T> input) {
            T nested = input.get("RedstoneChannelSettings");
            // No settings key, or a value that is not a map, gives EMPTY_ITEM instead of an error,
            // so reading custom data never fails.
            if (nested == null) return DataResult.success(EMPTY_ITEM);
            Optional<MapLike<T>> map = ops.getMap(nested).result();
            if (map.isEmpty()) return DataResult.success(EMPTY_ITEM);
            input = map.get();
            int h = integer(input.get("BaseHeight"));
            // migratedTilt is told whether a ControlMountVersion key is present, so stored tilts
            // with and without that key can be read differently.
            int t = ControlMountSettings.migratedTilt(integer(input.get("BaseTilt")), input.get("ControlMountVersion") != null);
            int d = integer(input.get("TiltDirection"));
            Object size = input.get("PowerLeverSize");
            boolean valid = ControlMountSettings.valid(h, t, d);
            // Invalid combinations fall back to a flat mount but keep valid false, which lets
            // resolve reject them for non-signal blocks. The size counts as typed only when it is
            // an IntTag; other numeric tags give size 0 and typedSize false.
            return DataResult.success(new ItemVisual(valid ? ControlMountSettings.of(h, t, d) : EMPTY_ITEM.mount(),
                    size instanceof IntTag tag ? tag.getAsInt() : 0,
                    size instanceof IntTag, integer(input.get("ControlType")),
                    valid));
        }
        private int integer(Object value) {
            return value instanceof NumericTag number ? number.getAsInt() : 0;
        }
    };
    /**
     * Guava weak keys compare by identity, so a visual is only reused for the same CustomData
     * instance; at most 128 entries.
     */
    private final Cache<CustomData, ItemVisual> projected = CacheBuilder.newBuilder().weakKeys().maximumSize(128).build();
    private final Cache<Integer, BakedModel> items;
    /**
     * Reader-only state: 64 item model slots, and a 128-slot ring of weakly held data instances
     * with their decoded visuals.
     */
    private final BakedModel[] readerItems;
    private final WeakReference<?>[] readerComponents;
    private final ItemVisual[] readerVisuals;
    /**
     * Next ring slot to overwrite in readerComponents and readerVisuals, wrapping modulo 128.
     */
    private int readerNext;
    /**
     * Reader override ring of 16 entries, created lazily and filled round-robin via
     * nextReaderOverride.
     */
    private ReaderOverride[] readerOverrides;
    private int nextReaderOverride;
    /**
     * Maps an item stack to a wrapper carrying its stored mount and size, and falls back to this
     * wrapper whenever the data is absent, invalid or flat.
     */
    private final ItemOverrides overrides = new ItemOverrides() {
        public BakedModel resolve(BakedModel original, ItemStack stack, ClientLevel world,
                LivingEntity entity, int seed) {
            CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
            // Stacks without custom data keep the default flat mount and default size.
            if (custom == null) return NativeMountedControlModel.this;
            ItemVisual visual;
            if (block instanceof NativeCredentialReaderBlock)
                visual = readerVisual(custom);
            else {
                visual = projected.getIfPresent(custom);
                if (visual == null) {
                    visual = custom.read(ITEM).result().orElse(EMPTY_ITEM);
                    projected.put(custom, visual);
                }
            }
            // Signal controls render even with invalid settings, using the flat mount; their size
            // comes from the control type, not from stored lever size.
            boolean signal = block instanceof NativeSignalControlBlock;
            if (!signal && !visual.valid()) return NativeMountedControlModel.this;
            ControlMountSettings mount = visual.valid() ? visual.mount() : EMPTY_ITEM.mount();
            // Only the thruster lever takes its size from the stored control type, clamped to 0..2
            // (5 gives 2, -1 gives 0). Other signal blocks use defaultSize, and non-signal blocks
            // let PowerLeverSize.itemChoice pick from the typed flag, stored size and block
            // default.
            int size = signal
                    ? (block == EvmeVelBootstrap.THRUSTER_LEVER.get()
                            ? Math.max(0, Math.min(2, visual.controlType())) : defaultSize(block))
                    : PowerLeverSize.itemChoice(visual.typedSize(), visual.size(),
                            defaultSize(block));
            if (!signal && !PowerLeverSize.valid(size)) return NativeMountedControlModel.this;
            // For readers, the wrapped model's own overrides are consulted first; any other model
            // it selects is wrapped with this mount and size by readerSelected.
            if (block instanceof NativeCredentialReaderBlock) {
                BakedModel selected = originalModel.getOverrides().resolve(
                        originalModel, stack, world, entity, seed);
                if (selected != null && selected != originalModel)
                    return readerSelected(selected, mount, size);
            }
            // A flat mount at the default size needs no new model.
            if (mount.height == 0 && mount.tilt == 0 && size == itemSize)
                return NativeMountedControlModel.this;
            // Packs mount and size into one int key. For example, height 2, tilt 1, direction 3
            // and size 1 give 2 + 4*(1 + 12) + 64 = 118, and a reader slot of 118 % 64 = 54.
            int key = mount.height + 4 * (mount.tilt + 4 * mount.direction)
                    + 64 * size;
            boolean reader = block instanceof NativeCredentialReaderBlock;
            BakedModel model = reader ? readerItems[key % 64] : items.getIfPresent(key);
            if (model == null) {
                // The new wrapper starts from the item model of the chosen size. Signal blocks
                // also switch to that size's block, so its poses and defaults come from that
                // family member.
                BakedModel base = sources.items().get(size);
                model = new NativeMountedControlModel(base,
                        signal ? sources.blocks().get(size) : block, mount, size, poses, sources,
                        null, meshes);
                if (reader) readerItems[key % 64] = model;
                else items.put(key, model);
            }
            return model;
        }
    };
    /**
     * Fitted item transforms, computed once per wrapper; volatile so a concurrent first call at
     * worst recomputes the same value.
     */
    private volatile ItemTransforms padded;
    private final List<BakedModel> passes = List.of(this);
    /**
     * Null comes first so unculled quads are gathered along with the six culled face lists.
     */
    private static final Direction[] FACES = {null, Direction.UP, Direction.DOWN,
            Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
    /**
     * Weighs each entry as 168 plus, per quad, 96 plus four per vertex int. A quad of 32 ints
     * weighs 224, so a 12-quad mesh weighs 168 + 2688 = 2856.
     */
    private static Cache<Key, List<BakedQuad>> meshCache() {
        return CacheBuilder.newBuilder().maximumWeight(MESH_BUDGET)
                .weigher((Key key, List<BakedQuad> quads) -> 168
                        + quads.stream().mapToInt(q -> 96 + q.getVertices().length * 4).sum())
                .build();
    }
    /**
     * Returns the same cache for the same model map and a fresh one for a new map, so meshes keyed
     * to an earlier bake's models are dropped. Synchronized so two callers cannot build two caches
     * for one map.
     */
    private static synchronized Cache<Key, List<BakedQuad>> meshCache(Object models) {
        if (preparedModels.get() != models) {
            preparedModels = new WeakReference<>(models);
            preparedMeshes = meshCache();
        }
        return preparedMeshes;
    }

    /**
     * Reader blocks alone get the reader arrays; other blocks leave them null, and the reader
     * paths are only reached for readers.
     */
    private NativeMountedControlModel(BakedModel base, Block block, ControlMountSettings itemMount,
            int itemSize, Map<BlockState, BakedModel> poses, Sources sources, BlockState listedState,
            Cache<Key, List<BakedQuad>> meshes) {
        super(base);
        boolean reader = block instanceof NativeCredentialReaderBlock;
        this.readerItems = reader ? new BakedModel[64] : null;
        this.readerComponents = reader ? new WeakReference[128] : null;
        this.readerVisuals = reader ? new ItemVisual[128] : null;
        this.meshes = meshes;
        this.block = block;
        this.itemMount = itemMount;
        this.itemSize = itemSize;
        this.poses = poses;
        this.sources = sources;
        this.listedState = listedState;
        this.items = CacheBuilder.newBuilder()
                .maximumSize(block instanceof NativeCredentialReaderBlock ? 128 : 16).build();
    }

    /**
     * Power levers use their own default size and selectable signal controls use their control
     * type; everything else is size 0.
     */
    private static int defaultSize(Block block) {
        return block instanceof NativePowerLeverBlock lever ? lever.defaultSize()
                : block instanceof NativeSignalControlBlock signal && signal.hasSelectableType()
                ? signal.controlType() : 0;
    }

    /**
     * Wraps the item and block-state models of these ten blocks in the baked model map.
     */
    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        List<Block> blocks = List.of(EvmeVelBootstrap.PUSH_BUTTON.get(),
                EvmeVelBootstrap.ROCKER_SWITCH.get(), EvmeVelBootstrap.COMPACT_POWER_LEVER.get(),
                EvmeVelBootstrap.INDUSTRIAL_POWER_LEVER.get(),
                EvmeVelBootstrap.SMALL_POWER_LEVER.get(),
                EvmeVelBootstrap.LARGE_POWER_LEVER.get(),
                EvmeVelBootstrap.THRUSTER_LEVER.get(),
                EvmeVelBootstrap.AIRLINER_THROTTLE.get(),
                EvmeVelBootstrap.FIGHTER_THROTTLE.get(),
                EvmeVelBootstrap.WALL_SLIDER.get());
        prepare(event.getModels(), blocks);
    }

    /**
     * Throws IllegalStateException if any listed block lacks its inventory model or any of its
     * state models, before the map is changed.
     */
    public static void prepare(Map<ModelResourceLocation, BakedModel> models, List<? extends Block> blocks) {
        Map<BlockState, BakedModel> resolved = new HashMap<>();
        Map<ModelResourceLocation, BlockState> states = new HashMap<>();
        Map<ResourceLocation, Block> supported = new HashMap<>();
        Map<Block, BakedModel> itemModels = new HashMap<>();
        Map<Block, Boolean> readerStates = new HashMap<>();
        for (Block block : blocks) {
            ResourceLocation name = BuiltInRegistries.BLOCK.getKey(block);
            supported.put(name, block);
            BakedModel item = models.get(new ModelResourceLocation(name, "inventory"));
            if (item == null) throw new IllegalStateException("Missing mounted item " + name);
            boolean isReader = block instanceof NativeCredentialReaderBlock;
            if (isReader)
                readerStates.put(block, NativeCredentialReaderModels.canonicalStates(
                        (NativeCredentialReaderBlock) block));
            // Readers whose item is not canonical keep the raw item model; every other item is
            // corrected against the authored item geometry, which readers pick by mounted family
            // and other blocks by registry path.
            itemModels.put(block, isReader && !NativeCredentialReaderModels.canonicalItem(
                    (NativeCredentialReaderBlock) block) ? item
                    : NativeAuthoredControlBake.correct(item, null,
                            NativeMountedControlGeometry.authoredItem(
                                    block instanceof NativeCredentialReaderBlock reader
                                            ? reader.mountedFamily() : name.getPath())));
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
                BakedModel model = models.get(location);
                if (model == null) throw new IllegalStateException("Missing mounted pose " + state);
                // Reader states stay uncorrected unless the reader's states are canonical and this
                // frame is canonical. Other poses are corrected using their rotation property, or
                // 0 when the state has none.
                resolved.put(state, isReader && (!readerStates.get(block) || !NativeCredentialReaderModels.canonicalFrame(
                        (NativeCredentialReaderBlock) block, state)) ? model
                        : NativeAuthoredControlBake.correct(model, state,
                                NativeMountedControlGeometry.authored(state,
                                        block instanceof NativeSignalControlBlock
                                                ? state.getValue(NativeSignalControlBlock.ROTATION)
                                                : state.hasProperty(NativeMountedSwitchBlock.ROTATION)
                                                ? state.getValue(NativeMountedSwitchBlock.ROTATION) : 0,
                                        defaultSize(block))));
                states.put(location, state);
            }
        }
        Map<BlockState, BakedModel> poses = Map.copyOf(resolved);
        Map<Block, Sources> sources = new HashMap<>();
        for (Block block : blocks) {
            Block small = block;
            Block large = block;
            // Twin levers pair the small and large levers, and single levers pair the compact and
            // industrial levers.
            if (block instanceof NativePowerLeverBlock lever) {
                small = lever.isTwin() ? EvmeVelBootstrap.SMALL_POWER_LEVER.get()
                        : EvmeVelBootstrap.COMPACT_POWER_LEVER.get();
                large = lever.isTwin() ? EvmeVelBootstrap.LARGE_POWER_LEVER.get()
                        : EvmeVelBootstrap.INDUSTRIAL_POWER_LEVER.get();
            }
            // The three selectable signal controls share one family list, so any of them can
            // render as any member at sizes 0 to 2.
            if (block instanceof NativeSignalControlBlock signal && signal.hasSelectableType()) {
                List<Block> family = List.of(EvmeVelBootstrap.THRUSTER_LEVER.get(),
                                EvmeVelBootstrap.AIRLINER_THROTTLE.get(),
                                EvmeVelBootstrap.FIGHTER_THROTTLE.get());
                sources.put(block, new Sources(family, family.stream().map(itemModels::get).toList()));
                continue;
            }
            // Blocks without size variants list themselves twice, so index 0 and 1 both resolve to
            // the block.
            sources.put(block, new Sources(List.of(small, large),
                    List.of(itemModels.get(small), itemModels.get(large))));
        }
        Cache<Key, List<BakedQuad>> meshes = meshCache(models);
        // Any location whose id names a listed block is wrapped. State locations get their
        // corrected pose and a listedState, while all others, such as the inventory model, get the
        // corrected item model with listedState null.
        models.replaceAll((id, model) -> {
            Block block = supported.get(id.id());
            return block == null ? model : new NativeMountedControlModel(
                    states.containsKey(id) ? poses.get(states.get(id)) : itemModels.get(block), block,
                    ControlMountSettings.of(0, 0, 0), defaultSize(block), poses,
                    sources.get(block), states.get(id), meshes);
        });
    }
    /**
     * Picks the pose model to draw. Power levers copy facing, floor and powered onto the default
     * state of the block for the given size, while other blocks replace the rotation property with
     * the mapped rotation.
     */
    private BlockState sourcePose(BlockState state, int size, int rotation) {
        if (block instanceof NativePowerLeverBlock)
            return sources.blocks().get(size).defaultBlockState()
                    .setValue(NativePowerLeverBlock.FACING,
                            state.getValue(NativePowerLeverBlock.FACING))
                    .setValue(NativePowerLeverBlock.FLOOR,
                            state.getValue(NativePowerLeverBlock.FLOOR))
                    .setValue(NativePowerLeverBlock.POWERED,
                            state.getValue(NativePowerLeverBlock.POWERED));
        if (block instanceof NativeSignalControlBlock)
            return state.setValue(NativeSignalControlBlock.ROTATION,
                    NativeSignalControlPoses.rotation(state, rotation));
        return state.setValue(NativeMountedSwitchBlock.ROTATION,
                NativeMountedControlGeometry.rotation(state, rotation));
    }

    /**
     * Fixed state used to pick rotation and transform when rendering as an item, where no block
     * state is passed in.
     */
    private BlockState itemPose() {
        if (block instanceof NativePowerLeverBlock lever)
            return block.defaultBlockState()
                    .setValue(NativePowerLeverBlock.FLOOR, lever.isTwin())
                    .setValue(NativePowerLeverBlock.FACING, Direction.NORTH);
        if (block instanceof NativeSignalControlBlock signal)
            return block.defaultBlockState()
                    .setValue(NativeSignalControlBlock.FACING,
                            signal.hasSelectableType() ? Direction.UP : Direction.NORTH);
        return block.defaultBlockState().setValue(NativeMountedSwitchBlock.FACING,
                block instanceof NativeCredentialReaderBlock ? Direction.NORTH : Direction.UP);
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return getParticleIcon(ModelData.EMPTY);
    }

    /**
     * Item wrappers defer to the wrapped model. Block wrappers take the particle from the pose for
     * the block entity's size and rotation, with signal blocks always using their default size.
     */
    @Override
    public TextureAtlasSprite getParticleIcon(ModelData data) {
        if (listedState == null) return originalModel.getParticleIcon(data);
        NativeBinaryControlBlockEntity.Visual visual = data.get(NativeBinaryControlBlockEntity.VISUAL);
        // With no visual data, size falls back to the default and rotation to 0.
        int size = visual == null || block instanceof NativeSignalControlBlock ? defaultSize(block) : visual.size();
        int rotation = visual == null ? 0 : visual.rotation();
        return poses.get(sourcePose(listedState, size, rotation)).getParticleIcon(data);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return getQuads(state, side, random, ModelData.EMPTY, null);
    }

    /**
     * Returns the incoming data without asking the wrapped model, so the block entity's VISUAL
     * entry reaches getQuads unchanged.
     */
    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        return data;
    }

    /**
     * Renders a source pose through the mount transform; block data supplies mount, size and
     * rotation, otherwise the wrapper's item settings apply.
     */
    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
            ModelData data, RenderType layer) {
        NativeBinaryControlBlockEntity.Visual visual = data.get(NativeBinaryControlBlockEntity.VISUAL);
        ControlMountSettings mount = visual == null ? itemMount : visual.mount();
        boolean power = block instanceof NativePowerLeverBlock;
        boolean signal = block instanceof NativeSignalControlBlock;
        // Signal blocks always use this wrapper's size, because their size is fixed by which
        // family block the wrapper was built for.
        int size = visual == null || signal ? itemSize : visual.size();
        BlockState pose = state == null ? itemPose() : state;
        int rotation = power
                ? NativeMountedControlGeometry.powerRotation(pose)
                : signal ? NativeSignalControlPoses.rotation(pose, visual == null
                ? pose.getValue(NativeSignalControlBlock.ROTATION) : visual.rotation())
                : NativeMountedControlGeometry.rotation(pose, visual == null
                ? pose.getValue(NativeMountedSwitchBlock.ROTATION) : visual.rotation());
        BlockState sourcePose = sourcePose(pose, size, rotation);
        // Power levers keep the caller's pose for rotation and transform, because their source
        // pose may belong to another size's block.
        if (!power) pose = sourcePose;
        // Items draw the wrapped model itself, while blocks draw the pose model for the mapped
        // state.
        BakedModel sourceModel = state == null ? originalModel : poses.get(sourcePose);
        // A flat mount moves nothing, so the source quads are returned as they are, including
        // their face culling.
        if (mount.height == 0 && mount.tilt == 0) {
            return sourceModel.getQuads(state == null ? null : sourcePose, side, random, data, layer);
        }
        // Transformed quads no longer sit on block faces, so all of them are returned in the
        // unculled list and the culled lists stay empty.
        if (side != null) return List.of();
        // Only static source models are cached; others are rebuilt on every call.
        boolean cacheable = NativeAuthoredControlBake.isStatic(sourceModel);
        boolean readerItem = state == null && block instanceof NativeCredentialReaderBlock;
        // Reader item fast path skips building a key, relying on the fact that an item wrapper's
        // mesh depends only on its fixed mount and size.
        List<BakedQuad> cached = cacheable && readerItem && itemQuads != null
                ? itemQuads.get() : null;
        if (cached != null) return cached;
        // The key holds the source model, pose, mount, rotation and size, so wrappers that share a
        // cache only share equal meshes.
        Key key = new Key(sourceModel, pose, mount.height, mount.tilt,
                mount.direction, rotation, size);
        cached = cacheable ? meshes.getIfPresent(key) : null;
        if (cached != null) {
            if (readerItem) itemQuads = new WeakReference<>(cached);
            return cached;
        }
        ControlMountTransform<Vec3, AABB> transform = power
                ? NativeMountedControlGeometry.powerTransform(pose, mount, size)
                : signal ? NativeMountedControlGeometry.signalTransform(pose, mount, rotation)
                : NativeMountedControlGeometry.transform(pose, mount, rotation);
        List<BakedQuad> result = new ArrayList<>();
        double itemOffset = 0;
        // Reader items are shifted in z so their rearmost vertex lines up with the support's maxZ
        // while being transformed. For example, a back of 0.5 and maxZ of 1.0 give an offset of
        // 0.5, and the shift is undone on the output points.
        if (state == null && block instanceof NativeCredentialReaderBlock) {
            double back = Double.NEGATIVE_INFINITY;
            for (Direction face : faces()) for (BakedQuad quad : sourceModel.getQuads(null, face, random, data, layer)) {
                int[] raw = quad.getVertices();
                int stride = raw.length / 4;
                for (int vertex = 0; vertex < 4; vertex++) back = Math.max(back,
                        Float.intBitsToFloat(raw[vertex * stride + 2]));
            }
            if (Double.isFinite(back)) itemOffset = NativeMountedControlGeometry.pose(
                    pose, rotation).support().maxZ - back;
        }
        for (Direction source : faces()) for (BakedQuad quad : sourceModel.getQuads(
                state == null ? null : sourcePose, source, random, data, layer)) {
            // The first three ints of each vertex are x, y and z as float bits; stride is the
            // number of ints per vertex.
            int[] raw = quad.getVertices();
            int stride = raw.length / 4;
            Vec3[] points = new Vec3[4];
            boolean bottom = true;
            for (int i = 0; i < 4; i++) {
                int at = i * stride;
                double x = Float.intBitsToFloat(raw[at]);
                double y = Float.intBitsToFloat(raw[at + 1]);
                double z = Float.intBitsToFloat(raw[at + 2]);
                if (itemOffset != 0) z += itemOffset;
                // A quad counts as bottom when all four vertices lie on the mounting plane, within
                // 1e-7 for signal controls and 1e-6 otherwise.
                bottom &= Math.abs(transform.depth(x, y, z)) < (signal ? 1.0E-7 : 1.0E-6);
                Vec3 point = transform.transform(x, y, z);
                points[i] = itemOffset == 0 ? point
                        : new Vec3(point.x, point.y, point.z - itemOffset);
            }
            // Bottom quads are extruded: the quad is projected, and four walls join each edge of
            // the moved quad to the matching projected edge, so raising the control leaves no gap.
            if (bottom) {
                Vec3[] projected = new Vec3[4];
                for (int i = 0; i < 4; i++) if (itemOffset == 0) projected[i] = transform.project(
                        points[i].x, points[i].y, points[i].z);
                else {
                    Vec3 point = transform.project(points[i].x, points[i].y, points[i].z + itemOffset);
                    projected[i] = new Vec3(point.x, point.y, point.z - itemOffset);
                }
                add(result, quad, projected);
                for (int i = 0; i < 4; i++) add(result, quad,
                        new Vec3[]{points[i], points[(i + 1) % 4], projected[(i + 1) % 4], projected[i]});
            } else add(result, quad, points);
        }
        // An immutable copy is stored so cached meshes cannot be changed by callers.
        cached = List.copyOf(result);
        if (cacheable) {
            meshes.put(key, cached);
            if (readerItem) itemQuads = new WeakReference<>(cached);
        }
        return cached;
    }
    /**
     * Finds the decoded visual for this exact CustomData instance in a 128-slot ring; on a miss it
     * decodes and overwrites the oldest slot.
     */
    private ItemVisual readerVisual(CustomData custom) {
        for (int i = 0; i < readerComponents.length; i++) {
            WeakReference<?> reference = readerComponents[i];
            if (reference != null && reference.get() == custom) return readerVisuals[i];
        }
        ItemVisual value = custom.read(ITEM).result().orElse(EMPTY_ITEM);
        readerComponents[readerNext] = new WeakReference<>(custom);
        readerVisuals[readerNext] = value;
        readerNext = (readerNext + 1) % readerComponents.length;
        return value;
    }

    /**
     * Wraps a model chosen by the reader's own overrides with the given mount. It returns this
     * wrapper when that is its own source and mount, and otherwise reuses wrappers cached per
     * source and mount.
     */
    private BakedModel readerSelected(BakedModel source, ControlMountSettings mount, int size) {
        if (source == originalModel && mount.height == itemMount.height
                && mount.tilt == itemMount.tilt && mount.direction == itemMount.direction)
            return this;
        // Mount-only key, so one source can hold up to 64 mount variants in its slot array.
        int key = mount.height + 4 * (mount.tilt + 4 * mount.direction);
        if (readerOverrides == null) readerOverrides = new ReaderOverride[16];
        ReaderOverride found = null;
        // Source models are matched by identity; once a source has been collected, its entry never
        // matches again and is eventually overwritten.
        for (ReaderOverride entry : readerOverrides)
            if (entry != null && entry.source.get() == source) {
                found = entry;
                break;
            }
        if (found == null) {
            found = new ReaderOverride(source);
            readerOverrides[nextReaderOverride] = found;
            nextReaderOverride = (nextReaderOverride + 1) % readerOverrides.length;
        }
        // Each variant is held weakly, so a collected wrapper is simply rebuilt here on the next
        // request.
        WeakReference<?> reference = found.models[key];
        BakedModel result = reference == null ? null : (BakedModel) reference.get();
        if (result == null) {
            result = new NativeMountedControlModel(source, block, mount, size, poses,
                    sources, null, meshes);
            found.models[key] = new WeakReference<>(result);
        }
        return result;
    }
    /**
     * Returns the stack-aware overrides above, replacing the wrapped model's own overrides.
     */
    public ItemOverrides getOverrides() {
        return overrides;
    }

    private static Direction[] faces() {
        return FACES;
    }

    /**
     * Items are fitted by NativeItemPadding so a raised or tilted control still fits its display
     * slots.
     */
    @Override
    public ItemTransforms getTransforms() {
        ItemTransforms base = originalModel.getTransforms();
        // Non-static reader items are fitted on every call without caching, because their shape
        // can change between calls.
        if (block instanceof NativeCredentialReaderBlock
                && !NativeAuthoredControlBake.isStatic(originalModel)) {
            if (itemMount.height == 0 && itemMount.tilt == 0)
                return NativeItemPadding.needsFit(this, base) ? NativeItemPadding.fit(this, base) : base;
            return NativeItemPadding.fit(this, base);
        }
        // Flat non-reader items keep the wrapped transforms. Flat static reader items cache either
        // the fitted or the original transforms, depending on needsFit.
        if (itemMount.height == 0 && itemMount.tilt == 0) {
            if (!(block instanceof NativeCredentialReaderBlock)) return base;
            ItemTransforms cached = padded;
            if (cached != null) return cached;
            return padded = NativeItemPadding.needsFit(this, base) ? NativeItemPadding.fit(this, base) : base;
        }
        // Any mounted item is always fitted once and then cached.
        ItemTransforms cached = padded;
        if (cached != null) return cached;
        padded = NativeItemPadding.fit(this, base);
        return padded;
    }

    /**
     * Applies the fitted transform for the display context instead of the wrapped model's, and
     * keeps this wrapper for rendering.
     */
    @SuppressWarnings("deprecation")
    public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean left) {
        getTransforms().getTransform(context).apply(left, pose);
        return this;
    }

    /**
     * Non-static readers mirror the wrapped model's passes, swapping in this wrapper for the
     * original and reader wrappers carrying this mount for every other pass.
     */
    @Override
    public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
        if (block instanceof NativeCredentialReaderBlock && !NativeAuthoredControlBake.isStatic(originalModel)) {
            List<BakedModel> source = originalModel.getRenderPasses(stack, fabulous);
            if (source.size() == 1 && source.get(0) == originalModel) return passes;
            ArrayList<BakedModel> result = new ArrayList<>();
            for (BakedModel model : source) result.add(model == originalModel
                    ? this : readerSelected(model, itemMount, itemSize));
            return List.copyOf(result);
        }
        return passes;
    }

    /**
     * Decoded item settings: mount, stored lever size, whether that size was an int tag, control
     * type, and whether the mount passed validation.
     */
    private record ItemVisual(ControlMountSettings mount, int size, boolean typedSize,
            int controlType, boolean valid) {}

    /**
     * Parallel lists indexed by size: the block and the corrected item model for each size choice.
     */
    private record Sources(List<Block> blocks, List<BakedModel> items) {}

    /**
     * Mesh cache key; the source model compares by its own equals, which is identity unless the
     * model class overrides it.
     */
    private record Key(BakedModel source, BlockState state, int height, int tilt,
            int direction, int rotation, int size) {}

    /**
     * Per-source cache of reader wrappers, holding both the source and its 64 mount variants
     * weakly.
     */
    private static final class ReaderOverride {
        final WeakReference<BakedModel> source;
        final WeakReference<?>[] models = new WeakReference[64];
        ReaderOverride(BakedModel source) {
            this.source = new WeakReference<>(source);
        }
    }

    /**
     * Copies the source quad with new positions and a normal recomputed from those positions, and
     * drops quads that have collapsed to zero area.
     */
    private static void add(List<BakedQuad> result, BakedQuad source, Vec3[] points) {
        Vec3 normal = Vec3.ZERO;
        // Tries the triangle (0,1,2) and then (0,2,3), so a quad with one collapsed edge still
        // gets a normal.
        for (int i = 1; i < 3 && normal.lengthSqr() < 1.0E-14; i++)
            normal = points[i].subtract(points[0]).cross(points[i + 1].subtract(points[0]));
        if (normal.lengthSqr() < 1.0E-14) return;
        // The length is rounded to float precision; normals shorter than 1e-4 are emitted as zero
        // rather than scaled up.
        double length = (float) Math.sqrt(normal.lengthSqr());
        normal = length < 1.0E-4 ? Vec3.ZERO
                : new Vec3(normal.x / length, normal.y / length, normal.z / length);
        // The vertex data is cloned so the shared source quad stays unchanged.
        int[] raw = source.getVertices().clone();
        int stride = raw.length / 4;
        // Each component is scaled to a signed byte. For the unit square in the z = 0 plane, the
        // normal is (0,0,1), which packs to 127 << 16, and getNearest gives SOUTH.
        int packed = ((int) Math.round(normal.x * 127) & 255)
                | (((int) Math.round(normal.y * 127) & 255) << 8)
                | (((int) Math.round(normal.z * 127) & 255) << 16);
        for (int i = 0; i < 4; i++) {
            int at = i * stride;
            raw[at] = Float.floatToRawIntBits((float) points[i].x);
            raw[at + 1] = Float.floatToRawIntBits((float) points[i].y);
            raw[at + 2] = Float.floatToRawIntBits((float) points[i].z);
            // The packed normal replaces the normal slot, the eighth int of each vertex in the
            // vertex layout these quads use.
            raw[at + 7] = packed;
        }
        // Face direction comes from the new normal, while tint, sprite, shading and ambient
        // occlusion are kept from the source quad.
        result.add(new BakedQuad(raw, source.getTintIndex(),
                Direction.getNearest((float) normal.x, (float) normal.y, (float) normal.z),
                source.getSprite(), source.isShade(), source.hasAmbientOcclusion()));
    }
}
