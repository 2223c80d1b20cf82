/*
 * Client-side model baking hook that, on each baking pass, loads a sprite for each finish choice
 * and native block material, prepares shared bake helpers, and replaces entries in the baked model
 * map with wrappers chosen by model id and variant. The programmable block and trigger block get
 * this class as their world model, which retextures the wrapped model's quads per face from
 * block-entity ModelData settings. The results are cached in a weight-bounded cache keyed by face,
 * facing, material, layout and joined-face plane. Their inventory variants get UniformHousingItem,
 * which decodes housing texture and layout from the stack's data and keeps up to 256 resolved item
 * models; cacheUsage reports the sizes of both caches.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.client.JoinedCubeSnapshots;
import com.evmevel.neoforge.client.NativeBlockMaterials;
import com.evmevel.neoforge.fluid.client.NativeFluidModel;
import com.evmevel.neoforge.light.NativeLightBlock;
import com.evmevel.neoforge.programmer.client.NativeProgrammerBake;
import com.evmevel.neoforge.programmer.client.NativeProgrammerResources;
import com.evmevel.neoforge.shape.NativePanelKind;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorItem;
import com.evmevel.render.HousingFacePlane;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.ui.ProgrammableBlockDialog;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ByteTag;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Subscribed on the mod bus and only on the client dist, so bake runs during model baking while
 * the baked model map can still be modified.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ProgrammableModel extends BakedModelWrapper<BakedModel> {
    /**
     * usedU and usedV scale the 0..1 local coordinate before it is looked up in the sprite, so
     * they bound how much of the sprite a face uses; native block materials are always stored with
     * 1 and 1.
     */
    record MaterialSnapshot(TextureAtlasSprite sprite, float usedU, float usedV) {}
    /**
     * Plane with its minimum at the origin, because new int[3] is all zeros, and size 1 on each
     * axis; it stands in for a lone cube whenever no joined face applies.
     */
    private static final HousingFacePlane UNIT = new HousingFacePlane(new int[3], new int[]{1, 1, 1});
    /**
     * Immutable map built once in bake and shared by every model from that bake; keys are finish
     * choices, and choice 0 must be present because it is the fallback everywhere.
     */
    private final Map<Integer, MaterialSnapshot> sprites;
    /**
     * Bounded by total weight, not entry count. For a list of two quads with 32 vertex ints each,
     * the weight is 160 + 2 × (96 + 32 × 4) = 608, so about 1,724 such lists fit under 1,048,576.
     * cacheUsage repeats this formula, so the two must change together.
     */
    private final Cache<QuadKey, List<BakedQuad>> worldQuads = CacheBuilder.newBuilder()
            .maximumWeight(1_048_576L)
            .weigher((QuadKey key, List<BakedQuad> quads) -> 160 + quads.stream().mapToInt(quad -> 96 + quad.getVertices().length * 4).sum())
            .build();
    private final TextureAtlasSprite margin;
    /**
     * True only for the programmable_block world model and false for the trigger block, so only
     * the former requests joined snapshots and reads joined faces.
     */
    private final boolean joining;
    /**
     * Settings used when the ModelData carries none, such as for particles with ModelData.EMPTY or
     * before the block entity has supplied data.
     */
    private final ProgrammableBlockDialog.State defaults;

    private ProgrammableModel(
            BakedModel original,
            Map<Integer, MaterialSnapshot> sprites,
            TextureAtlasSprite margin,
            boolean joining
    ) {
        super(original);
        this.sprites = sprites;
        this.margin = margin;
        this.joining = joining;
        this.defaults = joining
                ? ProgrammableBlockEntity.cubeDefaults()
                : NativeTriggerBlockEntity.triggerDefaults();
    }

    /**
     * Order matters here. Sprites are resolved first, then helpers that later wrappers share are
     * built, then the model map is rewritten, and only afterwards the renderers that take the
     * shared walls helper are prepared.
     */
    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        Map<Integer, MaterialSnapshot> loadedSprites = new HashMap<>();
        // Each catalog entry's texture is fetched from the block atlas; a duplicate choice number
        // keeps the last entry's sprite.
        for (var entry : ModernFinishCatalog.choicesForBake()) {
            var finish = entry.entry();
            TextureAtlasSprite sprite = event.getTextureGetter().apply(new Material(
                    TextureAtlas.LOCATION_BLOCKS,
                    ResourceLocation.parse(finish.texture())));
            loadedSprites.put(entry.choice(), new MaterialSnapshot(sprite, finish.u(), finish.v()));
        }
        // Native material sprites are added after the catalog ones, so for a shared choice number
        // they replace the catalog sprite, with usedU and usedV set to 1. get(0) requires the
        // catalog to supply choice 0.
        NativeBlockMaterials.bake(event.getModels(), loadedSprites.get(0).sprite())
                .forEach((choice, sprite) -> loadedSprites.put(choice,
                        new MaterialSnapshot(sprite.lower(), 1F, 1F)));
        // Map.copyOf freezes the merged map and rejects null keys or values; this snapshot is what
        // every wrapper below receives.
        Map<Integer, MaterialSnapshot> sprites = Map.copyOf(loadedSprites);
        Map<String, TextureAtlasSprite> trapdoorSprites = new HashMap<>();
        // Keyed by texture string but filled from the merged map, so a choice that a native
        // material replaced resolves to the replacement sprite; when two choices share a texture,
        // the later one wins.
        for (var choice : ModernFinishCatalog.choicesForBake())
            trapdoorSprites.put(choice.entry().texture(), sprites.get(choice.choice()).sprite());
        Map<String, TextureAtlasSprite> trapdoorItemSprites = Map.copyOf(trapdoorSprites);
        Map<String, TextureAtlasSprite> screenItemSprites = new HashMap<>();
        for (String texture : NativeScreenItemModel.textures()) {
            screenItemSprites.put(texture, event.getTextureGetter().apply(new Material(
                    TextureAtlas.LOCATION_BLOCKS, ResourceLocation.parse(texture))));
        }
        Map<String, TextureAtlasSprite> screenItemSpriteMap = Map.copyOf(screenItemSprites);
        // Fallback sprite for trapdoor and light item lookups of a texture string that no catalog
        // choice uses.
        TextureAtlasSprite defaultTrapdoorSprite = sprites.get(0).sprite();
        TextureAtlasSprite displayArmWhite = event.getTextureGetter().apply(
                new Material(TextureAtlas.LOCATION_BLOCKS, NativeDisplayArmMesh.WHITE));
        TextureAtlasSprite margin = event.getTextureGetter()
                .apply(new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.withDefaultNamespace("block/black_concrete")));
        // walls is passed to many later wrappers and renderers, so it must be built before all of
        // them.
        var shapes = new ProgrammableShapeModel.Bake(sprites);
        var walls = new NativeFlatWallModel.Bake(sprites, event.getTextureGetter());
        var segmentedDoor = NativeSegmentedRenderer.prepare(
                event.getModelBakery(), event.getTextureGetter(), walls, event.getModels(),
                Minecraft.getInstance().getResourceManager());
        var segmentedTerrain = new NativeSegmentedTerrainModel.Bake(
                event.getModelBakery(), event.getModels(), segmentedDoor,
                Minecraft.getInstance().getResourceManager());
        // glass and storage stay null when their client bindings are absent, and the matching
        // branches below are then skipped; programmer and propulsion are null-checked the same
        // way.
        var glass = NativeGlassClientBindings.installed()
                ? NativeFlatGlassRenderer.prepare(
                        event.getModelBakery(), event.getModels(), event.getTextureGetter(), walls,
                        Minecraft.getInstance().getResourceManager())
                : null;
        var programmer = NativeProgrammerResources.prepare(event);
        var storage = NativeStorageClientBindings.installed()
                ? new NativeStorageModel.Bake(sprites, event.getTextureGetter())
                : null;
        var propulsion = NativePropulsionModel.prepare(event.getModelBakery(),
                event.getModels(), event.getTextureGetter(), walls,
                Minecraft.getInstance().getResourceManager());
        Map<String, BakedModel> lightItems = new HashMap<>();
        // Collects standalone evmevel models whose path starts with
        // item/configured/programmable_light_, keyed by the full location string. This runs before
        // replaceAll, so the map holds the models as they were before any wrapping below.
        event.getModels().forEach((id, model) -> {
            if (!id.getVariant().equals("standalone")) return;
            ResourceLocation location = id.id();
            if (location.getNamespace().equals("evmevel")
                    && location.getPath().startsWith("item/configured/programmable_light_")) {
                lightItems.put(location.toString(), model);
            }
        });
        Map<String, BakedModel> lightModels = Map.copyOf(lightItems);
        // The first matching branch decides the replacement, so branch order is significant.
        // "inventory" selects item models, and other variants are block-state models. An id that
        // matches no branch keeps its model unchanged.
        event.getModels().replaceAll((id, model) -> {
            if (programmer != null
                    && NativeProgrammerClientBindings.programmer(id.id())
                    && id.getVariant().equals("inventory")) {
                return new NativeProgrammerItemModel(programmer);
            }
            if (storage != null && NativeStorageClientBindings.storage(id.id())) {
                return id.getVariant().equals("inventory")
                        ? new NativeStorageItemModel(model, storage)
                        : storage.wrap(model);
            }
            // Only non-inventory corner models are wrapped here; an inventory corner falls through
            // to the later branches.
            if (NativeGlassClientBindings.corner(id.id()) && !id.getVariant().equals("inventory")) {
                return NativeFluidModel.wrap(model, event.getTextureGetter());
            }
            if (glass != null && NativeGlassClientBindings.glass(id.id())) {
                return id.getVariant().equals("inventory")
                        ? new NativeGlassItemModel(model, name -> event.getModels().get(
                                ModelResourceLocation.standalone(ResourceLocation.parse(name))),
                                Minecraft.getInstance().getResourceManager())
                        : NativeFluidModel.wrap(new NativeFlatGlassModel(model, glass),
                                event.getTextureGetter());
            }
            if (propulsion != null && NativePropulsionClientBindings.engine(id.id())) {
                return id.getVariant().equals("inventory")
                        ? new NativePropulsionItemModel(model, id.id().getPath(), propulsion)
                        : NativePropulsionModel.wrap(model, propulsion);
            }
            // The family is looked up before the display-arm check but used after it, so the
            // display arm's inventory model takes precedence over any screen family it belongs to.
            var screenFamilyModel = NativeScreenClientBindings.family(id.id());
            if (id.getVariant().equals("inventory")
                    && id.id().equals(ResourceLocation.parse("evmevel:programmable_display_arm"))) {
                return new NativeDisplayArmItemModel(model, sprites, displayArmWhite);
            }
            if (screenFamilyModel != null && id.getVariant().equals("inventory")) {
                return new NativeScreenItemModel(model, screenFamilyModel, screenItemSpriteMap::get);
            }
            var light = NativeLightClientBindings.kind(id.id());
            if (light != null && id.getVariant().equals("inventory")) {
                return new NativeLightItemModel(model, light, lightModels::get,
                        texture -> trapdoorItemSprites.getOrDefault(texture, defaultTrapdoorSprite));
            }
            if (NativeTrapdoorClientBindings.trapdoor(id.id())) {
                return id.getVariant().equals("inventory")
                        ? new NativeTrapdoorItemModel(model, NativeTrapdoorItem::housingTexture,
                                texture -> trapdoorItemSprites.getOrDefault(texture, defaultTrapdoorSprite))
                        : NativeFluidModel.wrap(model, event.getTextureGetter());
            }
            // Checked before the ordinary and large door branch, so an id that is both segmented
            // and ordinary is wrapped as segmented; its inventory model is left as is.
            if (NativeDoorClientBindings.segmented(id.id())) {
                return id.getVariant().equals("inventory")
                        ? model
                        : NativeFluidModel.wrap(NativeSegmentedTerrainModel.wrap(model, segmentedTerrain),
                                event.getTextureGetter());
            }
            if ((NativeDoorClientBindings.ordinary(id.id()) || NativeDoorClientBindings.large(id.id()))) {
                return id.getVariant().equals("inventory")
                        ? NativeDoorItemModel.wrap(model, NativeDoorClientBindings.large(id.id()),
                                name -> event.getModels().get(
                                        ModelResourceLocation.standalone(ResourceLocation.parse(name))))
                        : NativeFluidModel.wrap(new NativeDoorTerrain(model), event.getTextureGetter());
            }
            // The three porthole ids differ from the plain walls below only in the extra true
            // argument to walls.wrap.
            if (id.id().equals(ResourceLocation.parse("evmevel:programmable_porthole_wall"))
                    || id.id().equals(ResourceLocation.parse("evmevel:programmable_porthole_block"))
                    || id.id().equals(ResourceLocation.parse("evmevel:programmable_diagonal_porthole"))) {
                return NativeFluidModel.wrap(
                        walls.wrap(model, id.getVariant().equals("inventory"), true),
                        event.getTextureGetter());
            }
            if (id.id().equals(ResourceLocation.parse("evmevel:programmable_wall"))
                    || id.id().equals(ResourceLocation.parse("evmevel:programmable_diagonal_wall"))
                    || id.id().equals(ResourceLocation.parse("evmevel:programmable_corner_wall"))
                    || id.id().equals(ResourceLocation.parse("evmevel:programmable_diagonal_corner_wall"))) {
                return NativeFluidModel.wrap(
                        walls.wrap(model, id.getVariant().equals("inventory")),
                        event.getTextureGetter());
            }
            if (id.id().equals(ResourceLocation.parse("evmevel:programmable_diagonal_glass"))) {
                return NativeFluidModel.wrap(walls.wrap(
                        model, id.getVariant().equals("inventory"), NativePanelKind.GLASS),
                        event.getTextureGetter());
            }
            boolean block = id.id().equals(ResourceLocation.parse("evmevel:programmable_block"));
            boolean trigger = id.id().equals(ResourceLocation.parse("evmevel:programmable_trigger_block"));
            boolean slab = id.id().equals(ResourceLocation.parse("evmevel:programmable_slab"));
            boolean stairs = id.id().equals(ResourceLocation.parse("evmevel:programmable_stairs"));
            // Slabs and stairs go to the shape helper. The block and the trigger get
            // UniformHousingItem in the inventory, with null settings, default layout 1 for the
            // block and 0 for the trigger, and a catalog default texture only for the block; in
            // the world they get this class with joining set for the block alone.
            if (!slab && !stairs) {
                if (!block && !trigger) return model;
                return id.getVariant().equals("inventory")
                        ? new UniformHousingItem(model, sprites, margin, null, block ? 1 : 0,
                                block ? ModernFinishCatalog.defaultProgrammableBlock() : 0)
                        : new ProgrammableModel(model, sprites, margin, block);
            }
            return NativeFluidModel.wrap(shapes.wrap(
                    model, slab, id.getVariant().equals("inventory")), event.getTextureGetter());
        });
        // These renderers are prepared after the model map has been rewritten;
        // NativeCanopyItemModel and the reader bindings therefore see the replaced models.
        NativePanelPlaybackRenderer.prepare(event.getModelBakery(), walls);
        NativeLightRenderer.prepare(event.getModelBakery(), walls);
        NativeDoorRenderer.prepare(
                event.getModelBakery(), event.getModels(), event.getTextureGetter(), walls);
        NativeTrapdoorRenderer.prepare(
                event.getModelBakery(), event.getTextureGetter(), walls,
                Minecraft.getInstance().getResourceManager());
        NativeCanopyRenderer.prepare(
                event.getModelBakery(), walls, event.getTextureGetter());
        NativeCanopyItemModel.prepare(
                event.getModels(), walls, event.getTextureGetter());
        NativeRampPartRenderer.prepare(event.getModelBakery(), walls);
        NativeReaderClientBindings.prepare(event.getModels());
    }

    /**
     * Joined faces are not computed here. For the joining model on a programmable block state, a
     * snapshot for the position is requested, and the incoming data is returned unchanged;
     * getQuads later reads joined faces from it under JOINED.
     */
    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos position, BlockState state, ModelData data) {
        if (joining && state != null && state.is(EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get())) {
            JoinedCubeSnapshots.request(position);
        }
        return data;
    }

    /**
     * Converts a stored value to a choice through the catalog and falls back to 0 when no sprite
     * was loaded for it. For example, if storedChoice yields 7 and the map has no key 7, the
     * result is 0, so callers can index the map directly.
     */
    static int renderIndex(Map<Integer, MaterialSnapshot> loadedSprites, int stored) {
        int choice = ModernFinishCatalog.storedChoice(stored);
        return loadedSprites.containsKey(choice) ? choice : 0;
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        // With ModelData.EMPTY the settings lookup finds nothing, so the particle always comes
        // from the defaults' main texture.
        return getParticleIcon(ModelData.EMPTY);
    }

    @Override
    public TextureAtlasSprite getParticleIcon(ModelData data) {
        var settings = data.get(ProgrammableBlockEntity.SETTINGS);
        return sprites.get(renderIndex(sprites, settings == null ? defaults.mainTexture : settings.mainTexture)).sprite();
    }

    @Override
    public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType type) {
        return TriState.FALSE;
    }

    @Override
    public boolean useAmbientOcclusion() {
        return false;
    }

    /**
     * Each quad of the wrapped model is retextured in turn: a choice is picked per local face,
     * resolved to a material, and mapped onto either the joined plane or the unit plane. Mapped
     * lists are served from worldQuads when the key matches.
     */
    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) {
        List<BakedQuad> canonical = originalModel.getQuads(state, side, random, data, type);
        // An empty source list is returned as is, without reading settings or touching the cache.
        if (canonical.isEmpty()) return canonical;
        var settings = data.get(ProgrammableBlockEntity.SETTINGS);
        if (settings == null) settings = defaults;
        final var resolvedSettings = settings;
        List<BakedQuad> result = new ArrayList<>(canonical.size());
        for (BakedQuad quad : canonical) {
            // Per-face textures are indexed by the face relative to the block's FACING, so a
            // rotated block keeps each texture on the same local side. The per-face choice applies
            // only when faces are enabled and that slot is 0 or more; otherwise the main texture
            // is used.
            int local = localFace(quad.getDirection(), state.getValue(ProgrammableBlock.FACING));
            int choice = resolvedSettings.facesEnabled && resolvedSettings.face(local) >= 0
                    ? resolvedSettings.face(local)
                    : resolvedSettings.mainTexture;
            int materialIndex = renderIndex(sprites, choice);
            MaterialSnapshot material = sprites.getOrDefault(materialIndex, sprites.get(0));
            TextureAtlasSprite sprite = material.sprite();
            // A joined plane is used only when the model joins, JOINED data exists, it has a plane
            // for this direction, and the layout is not 1. For example, layout 2 with a plane
            // gives that plane and activeLayout 2, while layout 1 gives UNIT and activeLayout 0.
            JoinedCubeFaces joinedFaces = joining ? data.get(ProgrammableBlockEntity.JOINED) : null;
            HousingFacePlane joinedFace = joinedFaces == null ? null : joinedFaces.face(quad.getDirection());
            HousingFacePlane activeFace = resolvedSettings.layout != 1 && joinedFace != null ? joinedFace : UNIT;
            int activeLayout = resolvedSettings.layout != 1 && joinedFace != null
                    ? resolvedSettings.layout : 0;
            // Both the requested layout and the layout actually used are keyed, as well as the
            // plane's minimum and size. Equal materials on equal planes therefore share one cached
            // list across positions.
            QuadKey key = new QuadKey(quad.getDirection(), state.getValue(ProgrammableBlock.FACING),
                    materialIndex, resolvedSettings.layout, activeLayout,
                    activeFace.min(0), activeFace.min(1), activeFace.min(2),
                    activeFace.size(0), activeFace.size(1), activeFace.size(2));
            List<BakedQuad> mapped = worldQuads.getIfPresent(key);
            if (mapped == null) {
                // aspect is the used-area ratio; for example, usedU 0.5 and usedV 1 give 0.5.
                float u = material.usedU(), v = material.usedV();
                double aspect = material.usedU() / material.usedV();
                // Tiling is applied only on the unjoined path, and only when TextureLayoutMode.fit
                // rejects a 1×1 face for this aspect; u and v are then scaled by tileU and tileV
                // of 1.
                if (activeLayout == 0
                        && (resolvedSettings.layout == 1 || joinedFace == null)
                        && !TextureLayoutMode.fit(resolvedSettings.layout, 1, 1, aspect)) {
                    u = (float) (u * TextureLayoutMode.tileU(1, aspect));
                    v = (float) (v * TextureLayoutMode.tileV(1, aspect));
                }
                mapped = JoinedCubeQuads.map(
                        quad, state.getValue(ProgrammableBlock.FACING), activeFace,
                        activeLayout, sprite, u, v, margin);
                worldQuads.put(key, mapped);
            }
            result.addAll(mapped);
        }
        return result;
    }

    /**
     * cleanUp runs pending evictions first so the counts are current. Bytes are recomputed with
     * the weigher's formula. For an item model, only the counts of its own resolved map and visual
     * cache are reported. Any other model throws.
     */
    public static CacheUsage cacheUsage(BakedModel model) {
        if (model instanceof ProgrammableModel programmable) {
            programmable.worldQuads.cleanUp();
            long bytes = 0;
            for (var quads : programmable.worldQuads.asMap().values()) {
                bytes += 160 + quads.stream().mapToInt(quad -> 96 + quad.getVertices().length * 4).sum();
            }
            return new CacheUsage(bytes, programmable.worldQuads.size(), 0, 0);
        }
        if (model instanceof UniformHousingItem item) {
            item.visualKeys.cleanUp();
            return new CacheUsage(
                    0L, 0L, item.resolved.size(), item.visualKeys.size());
        }
        throw new IllegalArgumentException("Not a programmable cube model");
    }

    public static int localFace(Direction world, Direction facing) {
        return ProgrammableBlock.localTextureFace(world, facing);
    }

    /**
     * The record's generated equality covers every component, so a change in any of them yields a
     * separate cache entry.
     */
    private record QuadKey(
            Direction face,
            Direction facing,
            int texture,
            int layout,
            int usedLayout,
            int joinedX,
            int joinedY,
            int joinedZ,
            int joinedSizeX,
            int joinedSizeY,
            int joinedSizeZ
    ) {}

    /**
     * A value of -1 in either component means the stack did not supply it.
     */
    private record Visual(int main, int layout) {}

    /**
     * Reads housing texture and layout from item data for UniformHousingItem; decode always
     * returns success, with -1 for anything absent or unusable.
     */
    private static final com.mojang.serialization.MapDecoder<Visual> VISUAL =
            new com.mojang.serialization.MapDecoder.Implementation<>() {
                @Override
                public <T> java.util.stream.Stream<T> keys(
                        com.mojang.serialization.DynamicOps<T> ops) {
                    return java.util.stream.Stream.of(
                            "housingTexture", "MainTextureLayout", "SlabTileSides", "BlockEntityTag")
                            .map(ops::createString);
                }

                @Override
                public <T> com.mojang.serialization.DataResult<Visual> decode(
                        com.mojang.serialization.DynamicOps<T> ops,
                        com.mojang.serialization.MapLike<T> input) {
                    // When BlockEntityTag holds a map, the fields are read from inside it instead,
                    // and same-named fields outside are ignored.
                    T blockEntity = input.get("BlockEntityTag");
                    if (blockEntity != null) {
                        var nested = ops.getMap(blockEntity).result();
                        if (nested.isPresent()) input = nested.get();
                    }
                    T main = input.get("housingTexture");
                    T mainLayout = input.get("MainTextureLayout");
                    T slabLayout = input.get("SlabTileSides");
                    // Values are tested as NBT tag types. Any numeric tag gives the main texture,
                    // and anything else gives -1.
                    int mainValue = main instanceof NumericTag tag ? tag.getAsInt() : -1;
                    // A valid IntTag MainTextureLayout wins; otherwise a SlabTileSides ByteTag
                    // gives 1 when nonzero and 0 when zero. For example, MainTextureLayout 5 that
                    // fails valid, together with SlabTileSides 1, yields layout 1.
                    int layoutValue = mainLayout instanceof IntTag tag
                            && TextureLayoutMode.valid(tag.getAsInt())
                            ? tag.getAsInt()
                            : (slabLayout instanceof ByteTag tag
                                    ? (tag.getAsByte() != 0 ? 1 : 0)
                                    : -1);
                    return com.mojang.serialization.DataResult.success(new Visual(mainValue, layoutValue));
                }
            };

    /**
     * Item model for the block and trigger. The top-level instance has null settings and resolves
     * stacks to child instances that carry concrete settings; each instance computes its
     * retextured quads per side once and keeps them.
     */
    private static final class UniformHousingItem extends BakedModelWrapper<BakedModel> {
        private final Map<Integer, MaterialSnapshot> materials;
        private final TextureAtlasSprite margin;
        private final ProgrammableBlockDialog.State settings;
        private final int defaultLayout;
        private final int defaultTexture;
        /**
         * Access-ordered map of child models keyed by texture and layout, trimmed to 256 entries
         * by dropping the least recently used one.
         */
        private final Long2ObjectLinkedOpenHashMap<BakedModel> resolved = new Long2ObjectLinkedOpenHashMap<>();
        /**
         * weakKeys makes Guava compare keys by identity, so a cached Visual is reused only for the
         * same CustomData instance; at most 256 are kept.
         */
        private final Cache<CustomData, Visual> visualKeys = CacheBuilder.newBuilder().weakKeys().maximumSize(256).build();

        /**
         * Filled lazily per side, including the null side; the lists stored are immutable.
         */
        private final Map<Direction, List<BakedQuad>> quads = new HashMap<>();
        private final List<BakedModel> passes = List.of(this);
        private final ItemOverrides overrides = new ItemOverrides() {
            @Override
            public BakedModel resolve(BakedModel original, ItemStack stack, ClientLevel level, LivingEntity holder, int seed) {
                // Block-entity data is preferred over custom data; a stack with neither renders
                // the top-level model with its defaults.
                var data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
                if (data == null) data = stack.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
                if (data == null) return UniformHousingItem.this;
                Visual visual = visualKeys.getIfPresent(data);
                if (visual == null) {
                    // getOrThrow cannot fail here, because VISUAL always returns success.
                    visual = data.read(VISUAL).getOrThrow();
                    visualKeys.put(data, visual);
                }
                // Missing values fall back to the defaults, and the texture goes through
                // renderIndex so it names a loaded sprite. For example, texture 5 with layout 2
                // gives key (5 << 2) | 2 = 22.
                int main = renderIndex(materials, visual.main < 0 ? defaultTexture : visual.main);
                int layout = visual.layout < 0 ? defaultLayout : visual.layout;
                // Texture index in the high bits, layout in the low two bits.
                long key = ((long) main << 2) | layout;
                BakedModel model = resolved.getAndMoveToLast(key);
                if (model == null) {
                    // The child gets concrete settings and inherits both defaults, so its getQuads
                    // takes the fit and tile path instead of the inset used when settings are
                    // null.
                    model = new UniformHousingItem(originalModel, materials, margin,
                            new ProgrammableBlockDialog.State(main, layout, false,
                                    new int[]{-1,-1,-1,-1,-1,-1}, -1), defaultLayout,
                            defaultTexture);
                    resolved.putAndMoveToLast(key, model);
                    // Evicts only after inserting, so the map briefly holds 257 entries.
                    if (resolved.size() > 256) resolved.removeFirst();
                }
                return model;
            }
        };

        UniformHousingItem(
                BakedModel original,
                Map<Integer, MaterialSnapshot> sprites,
                TextureAtlasSprite margin,
                ProgrammableBlockDialog.State settings,
                int defaultLayout,
                int defaultTexture
        ) {
            super(original);
            this.materials = sprites;
            this.margin = margin;
            this.settings = settings;
            this.defaultLayout = defaultLayout;
            this.defaultTexture = defaultTexture;
        }

        @Override
        public TextureAtlasSprite getParticleIcon() {
            // The particle sprite follows the same texture choice as the quads, so it matches the
            // housing shown.
            return materials.get(renderIndex(materials,
                    settings == null ? defaultTexture : settings.mainTexture)).sprite();
        }

        @Override
        public TextureAtlasSprite getParticleIcon(ModelData data) {
            return getParticleIcon();
        }

        @Override
        public ItemOverrides getOverrides() {
            return overrides;
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            // A side already computed is returned from the per-instance map without touching the
            // source model.
            if (quads.containsKey(side)) return quads.get(side);
            List<BakedQuad> canonical = originalModel.getQuads(state, side, random);
            List<BakedQuad> result = new ArrayList<>(canonical.size());
            var material = materials.get(renderIndex(materials,
                    settings == null ? defaultTexture : settings.mainTexture));
            for (BakedQuad source : canonical) {
                int[] vertices = source.getVertices().clone();
                // step is the number of ints per vertex. UV sits at offsets 4 and 5 within each
                // vertex, after the three position floats and the packed color.
                int step = vertices.length / 4;
                double[][] localUv = new double[4][2];
                double[] minimum = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
                double[] maximum = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
                for (int vertex = 0; vertex < 4; ++vertex) {
                    for (int axis = 0; axis < 2; ++axis) {
                        float low = axis == 0 ? source.getSprite().getU0() : source.getSprite().getV0();
                        float high = axis == 0 ? source.getSprite().getU1() : source.getSprite().getV1();
                        // Each UV is first made relative to the source quad's sprite, giving 0 at
                        // U0 or V0 and 1 at U1 or V1.
                        double value = (Float.intBitsToFloat(vertices[vertex * step + 4 + axis]) - low) / (high - low);
                        localUv[vertex][axis] = value;
                        minimum[axis] = Math.min(minimum[axis], value);
                        maximum[axis] = Math.max(maximum[axis], value);
                    }
                }
                for (int vertex = 0; vertex < 4; ++vertex) {
                    for (int axis = 0; axis < 2; ++axis) {
                        // It is then stretched to the quad's own UV extent, so every quad covers
                        // the full 0..1 range. For example, a quad using source V from 0.5 to 1
                        // ends up from 0 to 1.
                        double value = (localUv[vertex][axis] - minimum[axis]) / (maximum[axis] - minimum[axis]);
                        // With no settings, the range is pulled in to 0.001..0.999. With settings,
                        // tiling is applied when TextureLayoutMode.fit rejects a 1×1 face for the
                        // material's used-area aspect.
                        if (settings == null) {
                            value = 0.001 + value * 0.998;
                        } else if (!TextureLayoutMode.fit(
                                settings.layout, 1, 1, material.usedU() / material.usedV())) {
                            value = axis == 0
                                    ? TextureLayoutMode.tileU(value, material.usedU() / material.usedV())
                                    : TextureLayoutMode.tileV(value, material.usedU() / material.usedV());
                        }
                        // The coordinate is scaled by the used fraction before sprite lookup. For
                        // example, value 1 with usedU 0.5 samples the sprite halfway across.
                        vertices[vertex * step + 4 + axis] = Float.floatToRawIntBits(
                                axis == 0 ? material.sprite().getU((float) value * material.usedU())
                                        : material.sprite().getV((float) value * material.usedV()));
                    }
                }
                // Tint index, face direction, shade and ambient-occlusion flags are carried over,
                // and only the UVs and the sprite change.
                result.add(new BakedQuad(vertices, source.getTintIndex(), source.getDirection(),
                        material.sprite(), source.isShade(), source.hasAmbientOcclusion()));
            }
            List<BakedQuad> immutable = List.copyOf(result);
            quads.put(side, immutable);
            return immutable;
        }

        /**
         * ModelData and render type are ignored, so world-style calls get the same cached item
         * quads.
         */
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) {
            return getQuads(state, side, random);
        }

        /**
         * A single pass consisting of this model, so resolved children render through their own
         * quads.
         */
        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            return passes;
        }

        /**
         * Applies the display transform for the given context to the pose, then returns this
         * model, so the rendered model stays the resolved one.
         */
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean left) {
            this.getTransforms().getTransform(context).apply(left, pose);
            return this;
        }
    }

    /**
     * World fields are filled for ProgrammableModel and item fields for UniformHousingItem; the
     * fields that do not apply are zero.
     */
    public record CacheUsage(long worldBytes, long worldEntries, int itemModels, long visualKeys) {}
}
