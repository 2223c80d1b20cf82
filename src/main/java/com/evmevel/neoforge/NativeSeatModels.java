/*
 * Client-side seat rendering: authored seat bodies are registered as standalone models, and each
 * seat block state and item model is wrapped in a model that picks a finished mesh per seat. On
 * each enabled bake, a new Bake loads every authored body and becomes the shared active bake.
 * WorldModel builds a Key from the block entity's view, facing, neighbours and casing, and
 * ItemModel builds one from the stack's custom data. Both pass the Key to Bake.select, which
 * builds a rotated, optionally retextured Selected mesh and caches it by weight. The same active
 * bake serves the cockpit part accessors and cacheDiagnostics, and registration must list exactly
 * the bodies the Bake constructor later requires.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.neoforge.seating.NativeAdvancedChairGeometry;
import com.evmevel.neoforge.seating.NativeChairEntity;
import com.evmevel.neoforge.seating.NativeCockpitOptions;
import com.evmevel.neoforge.seating.NativeSeatBindings;
import com.evmevel.neoforge.seating.NativeSeatBlock;
import com.evmevel.neoforge.seating.NativeSeatKind;
import com.evmevel.neoforge.seating.client.NativeSeatScreen;
import com.evmevel.persistence.ChairSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/** All authored seat geometry is baked here. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeSeatModels {
    /** Memory and reuse accounting of the client mesh cache. */
    public record CacheDiagnostics(long retainedMeshBytes, long descriptorBytes, long maxMeshBytes,
                                   long itemBuilds, long descriptorHits) {}

    /** Current memory and exact-descriptor reuse accounting, or all zeros before the first bake. */
    public static CacheDiagnostics cacheDiagnostics() {
        // Reads the volatile field once so a rebake during this method cannot mix figures from two
        // bakes.
        Bake bake = active;
        if (bake == null) return new CacheDiagnostics(0, 0, 0, 0, 0);
        // Applies pending Guava evictions so asMap below reflects only the meshes still held.
        bake.selected.cleanUp();
        // An identity set lets a mesh held both by the selection cache and an item's plain field
        // be counted only once.
        Set<Selected> models = Collections.newSetFromMap(new IdentityHashMap<>());
        models.addAll(bake.selected.asMap().values());
        long descriptors = 0;
        long defaults = 0;
        for (ItemModel item : bake.items) {
            item.components.cleanUp();
            models.add(item.plain);
            defaults += item.plain.bytes;
            // Each cached descriptor is charged a flat 256 bytes, the same weight the descriptor
            // cache's weigher assigns.
            descriptors += item.components.size() * 256L;
        }
        long meshes = 0;
        for (Selected model : models) meshes += model.bytes;
        // The ceiling is the 16 MiB selection-cache limit plus the default item meshes, which
        // items hold outside that cache.
        return new CacheDiagnostics(meshes, descriptors, 16L * 1024L * 1024L + defaults,
                bake.itemBuilds, bake.descriptorHits);
    }
    /** Exact visual identity of one selected mesh. */
    private record Key(NativeChairEntity.View view, Direction facing,
                       int part, int arms, boolean item, int casing) {}
    /**
     * Produces the authored body names in a fixed order: 15 chairs (5 styles by 3 heights), 24
     * luxury and military parts (2 kinds by 3 heights by 4 parts), 16 pilot seats (4 heights by 4
     * arm masks) and 13 fixed names, 68 in all. Registration and the Bake constructor both call
     * it, so every name registered is also required at bake time.
     */
    private static List<String> names() {
        List<String> out = new ArrayList<>();
        for (int style = 0; style < 5; style++) for (int height = 0; height < 3; height++) out.add("chair_" + style + "_" + height);
        for (String kind : new String[]{"luxury_seat", "military_seat"})
            for (int height = 0; height < 3; height++) for (int part = 0; part < 4; part++) out.add(kind + '_' + height + '_' + part);
        // The arm index is the bitmask WorldModel builds: 1 for a solid block counter-clockwise, 2
        // for one clockwise.
        for (int height = 0; height < 4; height++) for (int arms = 0; arms < 4; arms++) out.add("pilot_" + height + '_' + arms);
        out.addAll(List.of("advanced_chair", "advanced_left", "advanced_right", "cockpit",
            "cockpit_body", "cockpit_single_body", "cockpit_screen_bank",
            "cockpit_screen_lift_button", "cockpit_seat_slide_button",
            "cockpit_seat_assembly", "cockpit_single_seat_assembly",
            "cockpit_throttle_left", "cockpit_throttle_right"));
        return out;
    }
    /**
     * For example pilot_1_2 becomes evmevel:block/native_seating/pilot_1_2.
     */
    private static ResourceLocation id(String name) {
        return ResourceLocation.parse("evmevel:block/native_seating/" + name);
    }
    @SubscribeEvent
    public static void additional(ModelEvent.RegisterAdditional event) {
        // With bindings disabled, nothing is registered, and bake also returns early, so no absent
        // body is ever demanded.
        if (!NativeSeatBindings.enabled()) return;
        for (String name : names()) event.register(ModelResourceLocation.standalone(id(name)));
    }
    @SubscribeEvent
    public static void screens(RegisterMenuScreensEvent event) {
        if (NativeSeatBindings.enabled()) event.register(NativeSeatBindings.MENU, NativeSeatScreen::new);
    }
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        if (!NativeSeatBindings.enabled()) return;
        // The mount entity draws nothing itself.
        event.registerEntityRenderer(NativeSeatBindings.MOUNT, NoopRenderer::new);
        // Cockpit and advanced block entities share the lift renderer, which pulls its flattened
        // parts from the active bake through the static accessors below.
        event.registerBlockEntityRenderer(NativeSeatBindings.ENTITIES.get(NativeSeatKind.COCKPIT),
            NativeCockpitLiftRenderer::new);
        event.registerBlockEntityRenderer(NativeSeatBindings.ENTITIES.get(NativeSeatKind.ADVANCED),
            NativeCockpitLiftRenderer::new);
    }
    /** Wraps every seat block state and item model with the selecting models. */
    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        if (!NativeSeatBindings.enabled()) return;
        // The constructor requires every registered body and throws if one failed to bake.
        Bake bake = new Bake(event.getModels());
        // Published before any wrapping so the static accessors switch to the new meshes, and the
        // previous bake is dropped.
        active = bake;
        for (NativeSeatKind kind : NativeSeatKind.values()) {
            NativeSeatBlock block = NativeSeatBindings.BLOCKS.get(kind);
            // Every state is wrapped, including proxy states, which WorldModel then renders as
            // empty.
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
                event.getModels().put(location,
                    new WorldModel(Objects.requireNonNull(event.getModels().get(location)), bake));
            }
            // The item model sits at "evmevel:<kind id>#inventory". If it is absent,
            // requireNonNull stops the bake.
            ModelResourceLocation location = new ModelResourceLocation(ResourceLocation.parse("evmevel:" + kind.id),
                "inventory");
            BakedModel source = Objects.requireNonNull(event.getModels().get(location));
            // Constructing the ItemModel builds its default mesh at once and adds it to bake.items
            // for diagnostics.
            event.getModels().put(location, new ItemModel(source, bake, kind));
        }
    }
    /** One finished, rotated seat mesh with its item transforms. */
    private static final class Selected extends BakedModelWrapper<BakedModel> {
        /**
         * All faces are merged into this single list, which is served only for the null side.
         */
        final List<BakedQuad> quads;
        /** Estimated memory held by this mesh, used as its cache weight. */
        final int bytes;
        final ItemTransforms transforms;
        /**
         * A single pass of this mesh, so item rendering draws the selected quads rather than the
         * wrapped body's own passes.
         */
        final List<BakedModel> passes = List.of(this);
        Selected(Key key, BakedModel body, BakedModel transformSource, Map<String, BakedModel> bodies) {
            super(body);
            // Chairs turn in 45 degree steps on top of the block yaw.
            double degrees = key.view.kind() == NativeSeatKind.CHAIR
                ? key.view.angle() * 45 + key.facing.toYRot()
                // Standard model North is negative Z; block/entity yaw treats it as positive Z.
                : key.facing.toYRot() + 180;
            // The cosine and sine are computed once and reused by turn for every vertex and normal
            // of every quad.
            double radians = Math.toRadians(degrees);
            double c = Math.cos(radians);
            double s = Math.sin(radians);
            List<BakedQuad> all = new ArrayList<>();
            boolean advanced = key.view.kind() == NativeSeatKind.ADVANCED;
            // Only advanced chairs rescale their height; 3 keeps the authored height.
            int height = advanced ? key.view.pilotHeight() : 3;
            // The main body is turned with no pivot offset.
            append(all, body, c, s, height, Vec3.ZERO);
            if (advanced) {
                // Both grip bodies are shifted by the pivot NativeAdvancedChairGeometry computes
                // from the view, then turned and height-mapped like the body.
                append(all, bodies.get("advanced_left"), c, s, height,
                    NativeAdvancedChairGeometry.gripPivot(3, key.view.left()));
                append(all, bodies.get("advanced_right"), c, s, height,
                    NativeAdvancedChairGeometry.gripPivot(4, key.view.right()));
            }
            // A negative casing keeps the authored textures; zero or more retextures the sidewall
            // quads through finish.
            this.quads = key.casing < 0 ? List.copyOf(all) : finish(all, key.casing);
            // Fixed overhead plus each quad and its vertex array.
            long cost = 256;
            // For example a quad with a 32-int vertex array costs 96 + 128 = 224, so 100 such
            // quads weigh 256 + 22,400 = 22,656.
            for (BakedQuad quad : quads) cost += 96 + 4L * quad.getVertices().length;
            // Clamped because the Guava weigher must return an int.
            this.bytes = (int) Math.min(Integer.MAX_VALUE, cost);
            // Item meshes get transforms padded to fit this mesh, starting from the item model's
            // own transforms; block meshes keep the body's transforms.
            this.transforms = key.item ? NativeItemPadding.fit(this, transformSource.getTransforms())
                : body.getTransforms();
        }
        /** Turns the quads of every face of a body into one list. */
        private static void append(List<BakedQuad> out, BakedModel body, double c, double s,
                                   int height, Vec3 pivot) {
            // The null side first collects unculled quads, then each face adds its culled quads,
            // so the resulting mesh is never culled per face. A fixed seed makes random model
            // variants the same on every build.
            for (Direction side : new Direction[]{null, Direction.DOWN, Direction.UP, Direction.NORTH,
                    Direction.SOUTH, Direction.WEST, Direction.EAST})
                for (BakedQuad quad : body.getQuads(null, side, RandomSource.create(0), ModelData.EMPTY, null))
                    out.add(turn(quad, c, s, height, pivot));
        }
        @Override public List<BakedQuad> getQuads(net.minecraft.world.level.block.state.BlockState state,
                Direction side, RandomSource random) {
            // Any named side gets nothing, since append already folded every side into the
            // null-side list.
            return side == null ? quads : List.of();
        }
        @Override public List<BakedQuad> getQuads(net.minecraft.world.level.block.state.BlockState state,
                Direction side, RandomSource random, ModelData data, net.minecraft.client.renderer.RenderType type) {
            return getQuads(state, side, random);
        }
        @Override public ItemTransforms getTransforms() { return transforms; }
        @Override public BakedModel applyTransform(ItemDisplayContext context, com.mojang.blaze3d.vertex.PoseStack pose,
                boolean left) {
            // The transform is applied here and this mesh is returned, so the caller keeps
            // rendering the selected quads.
            transforms.getTransform(context).apply(left, pose);
            return this;
        }
        @Override public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) { return passes; }
        /**
         * No overrides, so a selected mesh is never resolved a second time.
         */
        @Override public ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    }
    /** Texturing only; geometry and normals stay authored. */
    private static List<BakedQuad> finish(List<BakedQuad> source, int choice) {
        ModernFinishCatalog.Entry finish = ModernFinishCatalog.option(choice);
        TextureAtlasSprite target = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
            .apply(ResourceLocation.parse(finish.texture()));
        // An unknown texture resolves to the atlas's missing sprite, and in that case the authored
        // textures are kept.
        if (target.contents().name().getPath().equals("missingno")) return List.copyOf(source);
        List<BakedQuad> result = new ArrayList<>(source.size());
        for (BakedQuad quad : source) {
            TextureAtlasSprite original = quad.getSprite();
            if (!original.contents().name().getPath().equals("models/cockpits/sidewall")) {
                result.add(quad);
                continue;
            }
            int[] data = quad.getVertices().clone();
            // Ints per vertex; UVs sit at offsets 4 and 5 of each vertex.
            int stride = data.length / 4;
            for (int vertex = 0; vertex < 4; vertex++) {
                int at = vertex * stride;
                // Converts the atlas U into a fraction of the source sprite, then places it in the
                // target sprite scaled by finish.u(). For example a fraction of 0.25 with
                // finish.u() of 0.5 lands at 12.5 percent of the target width.
                float u = (Float.intBitsToFloat(data[at + 4]) - original.getU0())
                    / (original.getU1() - original.getU0());
                float v = (Float.intBitsToFloat(data[at + 5]) - original.getV0())
                    / (original.getV1() - original.getV0());
                data[at + 4] = Float.floatToRawIntBits(target.getU0()
                    + u * (target.getU1() - target.getU0()) * finish.u());
                data[at + 5] = Float.floatToRawIntBits(target.getV0()
                    + v * (target.getV1() - target.getV0()) * finish.v());
            }
            // The new quad names the target sprite so its UVs and sprite agree.
            result.add(new BakedQuad(data, quad.getTintIndex(), quad.getDirection(),
                target, quad.isShade(), quad.hasAmbientOcclusion()));
        }
        return List.copyOf(result);
    }
    /** Vertex layout offsets: position 0-2, UV 4-5, normal 7. */
    private static BakedQuad turn(BakedQuad quad, double c, double s, int height, Vec3 pivot) {
        // Cloned because the body models are shared by every key that uses them.
        int[] raw = quad.getVertices().clone();
        int stride = raw.length / 4;
        double verticalScale = 1;
        // With a non-default height each y, pivot included, goes through
        // NativeAdvancedChairGeometry.height.
        if (height != 3) {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < 4; i++) {
                int index = i * stride + 1;
                double y = Float.intBitsToFloat(raw[index]) + pivot.y;
                min = Math.min(min, y);
                max = Math.max(max, y);
                raw[index] = Float.floatToRawIntBits((float) NativeAdvancedChairGeometry.height(y, height));
            }
            // A flat quad, with all y values equal, would divide by zero, so its scale stays 1.
            if (max - min > 1.0e-9) {
                // The quad's stretch, for example y from 0.2 to 0.6 mapped to 0.3 to 1.1 gives 0.8
                // / 0.4 = 2.
                verticalScale = (NativeAdvancedChairGeometry.height(max, height)
                    - NativeAdvancedChairGeometry.height(min, height)) / (max - min);
            }
        }
        for (int i = 0; i < 4; i++) {
            int at = i * stride;
            // The pivot y was already added in the height loop, so at 262 it is added only when
            // that loop was skipped; either way y gets it once.
            double x = Float.intBitsToFloat(raw[at]) + pivot.x - 0.5;
            double z = Float.intBitsToFloat(raw[at + 2]) + pivot.z - 0.5;
            if (height == 3 && pivot.y != 0) {
                raw[at + 1] = Float.floatToRawIntBits((float) (Float.intBitsToFloat(raw[at + 1]) + pivot.y));
            }
            // A standard 2D rotation. With 90 degrees (c 0, s 1), the point x 1, z 0.5 becomes x
            // 0.5, z 1.0.
            raw[at] = Float.floatToRawIntBits((float) (0.5 + c * x - s * z));
            raw[at + 2] = Float.floatToRawIntBits((float) (0.5 + s * x + c * z));
            // Bake the same linear vertical scale into normals.
            int normal = raw[at + 7];
            double nx = (byte) normal;
            double ny = (byte) (normal >> 8);
            double nz = (byte) (normal >> 16);
            if (height != 3 && verticalScale != 1) {
                // Normals take the inverse of the vertical stretch and are then rescaled to their
                // recorded length. Normal (90, 90, 0) at scale 2 becomes about (114, 57, 0), while
                // a straight-up normal stays (0, 127, 0).
                double scaledY = ny / verticalScale;
                double length = Math.sqrt(nx * nx + scaledY * scaledY + nz * nz);
                double recorded = Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (length > 1.0e-9) {
                    nx *= recorded / length;
                    ny = scaledY * recorded / length;
                    nz *= recorded / length;
                }
            }
            // Rotated with the same matrix as positions and rounded back into byte range.
            int rx = (int) Math.round(c * nx - s * nz);
            int rz = (int) Math.round(s * nx + c * nz);
            raw[at + 7] = (normal & 0xff000000) | (rx & 0xff) | (((int) Math.round(ny) & 0xff) << 8) | ((rz & 0xff) << 16);
        }
        Direction old = quad.getDirection();
        // The face direction is rotated too; for 45 degree chair turns, getNearest snaps it to the
        // closest axis.
        Direction face = Direction.getNearest((float) (c * old.getStepX() - s * old.getStepZ()), old.getStepY(),
                (float) (s * old.getStepX() + c * old.getStepZ()));
        return new BakedQuad(raw, quad.getTintIndex(), face, quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion());
    }
    /** Block model that selects its mesh from the seat's view and neighbours. */
    private static final class WorldModel extends BakedModelWrapper<BakedModel> {
        private final Bake bake;
        WorldModel(BakedModel base, Bake bake) {
            super(base);
            this.bake = bake;
        }
        @Override public ModelData getModelData(BlockAndTintGetter region, BlockPos pos,
                                                BlockState state, ModelData data) {
            // Proxy states draw nothing, so no key is computed for them.
            if (NativeSeatBlock.proxy(state)) return ModelData.EMPTY;
            NativeSeatKind kind = ((NativeSeatBlock) state.getBlock()).kind;
            // A view supplied in the model data wins; otherwise the block entity's live view is
            // read, or the kind's defaults are used.
            NativeChairEntity.View view = data.get(NativeChairEntity.VIEW);
            if (view == null) {
                BlockEntity tile = region.getBlockEntity(pos);
                view = tile instanceof NativeChairEntity owner ? owner.view() : defaults(kind);
            }
            Direction face = state.getValue(NativeSeatBlock.FACING);
            int part = 0;
            int arms = 0;
            // Connected kinds look at the counter-clockwise and clockwise neighbours to choose one
            // of four row pieces.
            if (kind.connected()) {
                part = ChairSettings.part(view.join(),
                    row(region, pos.relative(face.getCounterClockWise()), state, view),
                    row(region, pos.relative(face.getClockWise()), state, view));
            }
            if (kind == NativeSeatKind.PILOT) {
                // For example a solid block only on the clockwise side gives 2, selecting
                // pilot_<height>_2.
                arms = (solid(region, pos.relative(face.getCounterClockWise())) ? 1 : 0)
                    | (solid(region, pos.relative(face.getClockWise())) ? 2 : 0);
            }
            // The Key travels in model data so getQuads can select a mesh without reading the
            // world.
            return data.derive().with(KEY,
                new Key(view, face, part, arms, false, casing(region.getBlockEntity(pos)))).build();
        }
        @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
                ModelData data, net.minecraft.client.renderer.RenderType type) {
            // A null state, as when the model is drawn without a block, and proxy states yield no
            // quads.
            if (state == null || NativeSeatBlock.proxy(state)) return List.of();
            if (side != null) return List.of();
            Key key = data.get(KEY);
            // If getModelData did not run, the key comes from the supplied data alone, taking part
            // and arms from the view instead of scanning neighbours.
            if (key == null) {
                NativeChairEntity.View view = data.get(NativeChairEntity.VIEW);
                if (view == null) view = defaults(((NativeSeatBlock) state.getBlock()).kind);
                key = new Key(view, state.getValue(NativeSeatBlock.FACING), view.part(), view.arms(), false,
                    data.get(NativeChairEntity.CASING) == null ? -1 : data.get(NativeChairEntity.CASING));
            }
            return bake.select(key, originalModel).quads;
        }
    }
    /** Item model with exact component reuse, weak-keyed by CustomData. */
    private static final class ItemModel extends BakedModelWrapper<BakedModel> {
        private final Bake bake;
        private final NativeSeatKind kind;
        private final Selected plain;
        /**
         * Guava weak keys compare by identity, so equal but distinct CustomData instances get
         * separate entries. At 256 per descriptor, 64 KiB holds roughly 256 of them.
         */
        private final Cache<CustomData, Key> components = CacheBuilder.newBuilder()
            .weakKeys().maximumWeight(64L * 1024L).weigher(ItemModel::weighDescriptor).build();
        private final ItemOverrides overrides = new ItemOverrides() {
            @Override public BakedModel resolve(BakedModel original, ItemStack stack, ClientLevel level,
                                                LivingEntity entity, int seed) {
                CustomData data = stack.get(DataComponents.CUSTOM_DATA);
                // A stack without custom data shows the default mesh built at construction.
                if (data == null) return plain;
                Key key = components.getIfPresent(data);
                if (key != null) {
                    // Counts reuse of a remembered descriptor; cacheDiagnostics reports it.
                    bake.descriptorHits++;
                    return bake.select(key, originalModel);
                }
                // An absent ChairSettings compound reads as an empty tag, so every setting falls
                // back to its zero or default.
                CompoundTag tag = data.copyTag().getCompound("ChairSettings");
                NativeChairEntity.View view = new NativeChairEntity.View(kind,
                    ChairSettings.style(tag.getInt("ChairStyle")),
                    ChairSettings.height(tag.contains("ChairHeight", 3), tag.getInt("ChairHeight")),
                    ChairSettings.angle(tag.getInt("ChairAngle")),
                    !tag.contains("SeatJoin") || tag.getBoolean("SeatJoin"),
                    ChairSettings.pilotHeight(tag.getInt("PilotHeight")), 0, 0);
                // Items face south for chairs and north otherwise, which for non-chairs is the 360
                // degree authored orientation.
                Key descriptor = new Key(view, kind == NativeSeatKind.CHAIR ? Direction.SOUTH : Direction.NORTH,
                    0, 0, true, configuredCasing(tag));
                // Only the Key is stored here; its mesh lives in the selection cache and is
                // rebuilt if evicted there.
                components.put(data, descriptor);
                return bake.select(descriptor, originalModel);
            }
        };
        ItemModel(BakedModel base, Bake bake, NativeSeatKind kind) {
            super(base);
            this.bake = bake;
            this.kind = kind;
            // Built eagerly and held by this field, so the default item mesh stays outside
            // selection-cache eviction.
            this.plain = select(defaults(kind));
            bake.items.add(this);
        }
        Selected select(NativeChairEntity.View view) {
            return bake.select(new Key(view, kind == NativeSeatKind.CHAIR ? Direction.SOUTH : Direction.NORTH, 0, 0, true, -1), originalModel);
        }
        @Override public ItemOverrides getOverrides() { return overrides; }
        private static int weighDescriptor(CustomData ignored, Key value) {
            // A flat weight, the same 256 that cacheDiagnostics charges per descriptor.
            return 256;
        }
    }
    /**
     * Per-bake state: authored bodies, the weighted mesh cache, item wrappers for diagnostics, and
     * the flattened cockpit parts.
     */
    private static final class Bake {
        final Map<String, BakedModel> bodies = new HashMap<>();
        final List<ItemModel> items = new ArrayList<>();
        long itemBuilds;
        long descriptorHits;
        /**
         * Caps retained meshes at 16 MiB, each weighed by its estimated bytes.
         */
        final Cache<Key, Selected> selected = CacheBuilder.newBuilder()
            .maximumWeight(16L * 1024L * 1024L).weigher(Bake::weighSelected).build();
        private static int weighSelected(Key key, Selected model) { return model.bytes; }
        final List<BakedQuad> screenBank;
        final List<BakedQuad> liftButton;
        final List<BakedQuad> seat;
        final List<BakedQuad> singleSeat;
        final List<BakedQuad> slideButton;
        final List<List<BakedQuad>> throttles;
        Bake(Map<ModelResourceLocation, BakedModel> models) {
            for (String name : names())
                bodies.put(name, Objects.requireNonNull(models.get(ModelResourceLocation.standalone(id(name))),
                    "Missing authored seat " + name));
            // Cockpit parts are flattened once per bake for the lift renderer.
            screenBank = part(bodies.get("cockpit_screen_bank"));
            liftButton = part(bodies.get("cockpit_screen_lift_button"));
            seat = part(bodies.get("cockpit_seat_assembly"));
            singleSeat = part(bodies.get("cockpit_single_seat_assembly"));
            slideButton = part(bodies.get("cockpit_seat_slide_button"));
            throttles = List.of(part(bodies.get("cockpit_throttle_left")),
                part(bodies.get("cockpit_throttle_right")));
        }
        /**
         * On a miss, builds the mesh and caches it only when it fits under the cap; a larger mesh
         * is still returned, just not kept.
         */
        Selected select(Key key, BakedModel transformSource) {
            Selected value = selected.getIfPresent(key);
            if (value != null) return value;
            // A key naming an unregistered body, such as a chair style outside 0 to 4, fails here.
            Selected built = new Selected(key, Objects.requireNonNull(bodies.get(body(key))), transformSource, bodies);
            if (key.item) itemBuilds++;
            if (built.bytes <= 16L * 1024L * 1024L) selected.put(key, built);
            return built;
        }
    }
    /**
     * Maps a key to an authored body name: a cockpit item gives cockpit, and a pilot seat at
     * height 2 with arms 3 gives pilot_2_3.
     */
    private static String body(Key key) {
        NativeChairEntity.View v = key.view;
        if (v.kind() == NativeSeatKind.COCKPIT) {
            return key.item ? "cockpit" : v.singleThrottle() ? "cockpit_single_body" : "cockpit_body";
        }
        return v.kind() == NativeSeatKind.ADVANCED ? "advanced_chair"
            : v.kind() == NativeSeatKind.CHAIR ? "chair_" + v.style() + '_' + v.height()
            : v.kind() == NativeSeatKind.PILOT ? "pilot_" + v.pilotHeight() + '_' + key.arms
            : v.kind().id + '_' + v.height() + '_' + key.part;
    }
    /** Cockpit screen bank or its lift button. */
    static List<BakedQuad> cockpitPart(boolean button) {
        // Empty before the first enabled bake.
        Bake bake = active;
        return bake == null ? List.of() : button ? bake.liftButton : bake.screenBank;
    }
    /** Cockpit seat assembly, single or regular. */
    static List<BakedQuad> cockpitSeat(boolean single) {
        Bake bake = active;
        return bake == null ? List.of() : single ? bake.singleSeat : bake.seat;
    }
    static List<BakedQuad> cockpitSlideButton() {
        Bake bake = active;
        return bake == null ? List.of() : bake.slideButton;
    }
    static List<BakedQuad> cockpitThrottle(int side) {
        Bake bake = active;
        // Index 0 is the left throttle, 1 the right, in the constructor's order.
        return bake == null ? List.of() : bake.throttles.get(side);
    }
    /**
     * Unculled quads first, then all six faces, without any rotation.
     */
    private static List<BakedQuad> part(BakedModel model) {
        List<BakedQuad> faces = new ArrayList<>();
        faces.addAll(model.getQuads(null, null, RandomSource.create(0), ModelData.EMPTY, null));
        for (Direction side : Direction.values())
            faces.addAll(model.getQuads(null, side, RandomSource.create(0), ModelData.EMPTY, null));
        return List.copyOf(faces);
    }
    private static int casing(BlockEntity tile) {
        // The casing applies only to a chair whose cockpitTouch is non-null; otherwise -1 keeps
        // the authored sidewalls.
        return tile instanceof NativeChairEntity chair && chair.cockpitTouch() != null
            ? chair.cockpitOptions().casing() : -1;
    }
    private static int configuredCasing(CompoundTag tag) {
        // getInt gives 0 when the key is absent, so the typed contains check is needed to tell 0
        // from absent.
        int value = tag.getInt("SideTexture");
        return tag.contains("SideTexture", 3) && NativeCockpitOptions.validCasing(value)
            ? value : -1;
    }
    private static NativeChairEntity.View defaults(NativeSeatKind kind) {
        // Style 0, height 1, angle 0, joined, pilot height 0, with the last two values zero as in
        // item views.
        return new NativeChairEntity.View(kind, 0, 1, 0, true, 0, 0, 0);
    }
    /**
     * A neighbour joins the row only if it is loaded, the same block, not an upper half, has a
     * live non-inert entity, and ChairSettings.connects accepts the facing match, the two heights
     * and the neighbour's join flag.
     */
    private static boolean row(BlockAndTintGetter region, BlockPos pos, BlockState own, NativeChairEntity.View view) {
        if (!NativeSeatBlock.loaded(region, pos)) return false;
        BlockState other = region.getBlockState(pos);
        if (!(other.getBlock() instanceof NativeSeatBlock) || !other.is(own.getBlock())
                || other.getValue(NativeSeatBlock.UPPER)) return false;
        BlockEntity tile = region.getBlockEntity(pos);
        if (!(tile instanceof NativeChairEntity neighbor) || neighbor.inert()) return false;
        NativeChairEntity.View v = neighbor.view();
        return ChairSettings.connects(true, true, true, other.getValue(NativeSeatBlock.FACING) == own.getValue(NativeSeatBlock.FACING),
            view.height(), v.height(), v.join());
    }
    private static boolean solid(BlockAndTintGetter region, BlockPos pos) {
        if (!NativeSeatBlock.loaded(region, pos)) return false;
        BlockState state = region.getBlockState(pos);
        // Other seat blocks never count as solid, even when their collision shape is a full block.
        return !(state.getBlock() instanceof NativeSeatBlock) && Block.isShapeFullBlock(state.getCollisionShape(region, pos));
    }
    /**
     * Written on each bake and read from render code without locking; null until the first enabled
     * bake.
     */
    private static volatile Bake active;
    /**
     * Carries the Key from getModelData to getQuads.
     */
    private static final ModelProperty<Key> KEY = new ModelProperty<>();
    private NativeSeatModels() {}
}
