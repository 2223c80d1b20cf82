/*
 * Renders segmented doors on the client from meshes that are prepared per model bake and cached by
 * their inputs. prepare creates a Bake for a model bakery and stores it under an increasing
 * generation, and the BakingCompleted handler makes it active only if it is newer than the current
 * one. A Bake resolves every sprite up front, builds one mesh per row, pass and component set on
 * demand, and keeps a Column snapshot per visual within a byte and count budget. The render entry
 * points sample the animation clock, snap the progress to steps when no gate context is given, and
 * pass it to renderAt. renderAt draws the header and the opaque rows first, then a second loop
 * draws translucent bodies and panes into a separate pane render type.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.client.NativeBlockMaterials;
import com.evmevel.neoforge.client.NativeSegmentedGateContexts;
import com.evmevel.neoforge.client.NativeSegmentedResources;
import com.evmevel.neoforge.door.NativeDoorAssets;
import com.evmevel.neoforge.segmented.NativeSegmentedArtwork;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorSettings;
import com.evmevel.neoforge.segmented.NativeSegmentedVisual;
import com.evmevel.persistence.SegmentedWindowLayout;
import com.evmevel.render.GlassRenderPolicy;
import com.evmevel.segmented.SegmentedDoorGeometry;
import com.evmevel.segmented.SegmentedGateContext;
import com.evmevel.segmented.SegmentedHeaderMesh;
import com.evmevel.segmented.SegmentedNativePanelMesh;
import com.evmevel.segmented.SegmentedPanelMesh;
import com.evmevel.segmented.SegmentedTreads;
import com.evmevel.surface.WindowOutline;
import com.evmevel.tiles.GlassTextures;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Registered on the mod bus for the client only, so the static completed and buffers handlers
 * receive model baking and render buffer events.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeSegmentedRenderer {

    private NativeSegmentedRenderer() {}

    /**
     * Cache key for one row mesh, holding every input the builders read. Equal keys share one
     * cached mesh across visuals, so equality also depends on the equals of the settings and
     * window layout objects.
     */
    private record Key(int texture, NativeSegmentedDoorSettings settings, int column, int row,
            int width, int height, SegmentedWindowLayout window, int pass,
            boolean eligible, boolean endpoint, int components) {}
    /**
     * Key for cached window outline slices. It holds only the layout size, shape and cell, so rows
     * with the same window cut reuse one slice.
     */
    private record Aperture(int width, int height, int shape, int column, int row) {}

    /**
     * Key for a header mesh, stored in the same meshes cache as row Keys. The record types differ,
     * so the two kinds of key never match each other.
     */
    private record Header(int direction, int position, int height, int column, int width, int rotation) {}

    /**
     * Meshes for one row. endpoint is the same object as moving unless the visual is terrain
     * eligible, alpha is the pane opacity from 0 to 255, and a gate of zero or more means a gate
     * model is drawn instead of the panel meshes.
     */
    private record Row(NativeSegmentedMesh moving, NativeSegmentedMesh endpoint,
            NativeSegmentedMesh translucentBody, NativeSegmentedMesh pane, int alpha, int gate) {
        /**
         * Estimated bytes for the row: a fixed 160 plus each mesh's retained bytes. The endpoint
         * is counted only when it is a separate object, so a shared mesh is not counted twice; for
         * example moving 1000, shared endpoint, no translucent body and a 200 byte pane gives 160
         * + 1000 + 200 plus the empty body's bytes.
         */
        int cost() {
            return 160 + moving.retainedBytes() + (endpoint == moving ? 0 : endpoint.retainedBytes())
                    + translucentBody.retainedBytes() + pane.retainedBytes();
        }
    }

    /**
     * Shared mesh with no vertices, used for gate rows and for rows without a translucent body.
     * renderAt skips a second-pass mesh whose vertices() is zero.
     */
    private static final NativeSegmentedMesh EMPTY = new NativeSegmentedMesh(new float[0]);

    /**
     * Snapshot of every row of one visual plus its header. cost is the estimate that the eviction
     * loop in column() adds to and removes from retained.
     */
    private record Column(Row[] rows, NativeSegmentedMesh header, int cost) {}

    /**
     * Resources for one model bake: the resolved sprites, the gate meshes, and caches of meshes,
     * window slices, surfaces and column snapshots. Instances are created by prepare and then read
     * through the active Prepared.
     */
    public static final class Bake {
        /**
         * 16,777,216 bytes, which is 16 MiB. It serves as the weight limit of the mesh cache and
         * as the byte limit of the snapshot store.
         */
        private static final int BUDGET = 16_777_216;

        private final NativeFlatWallModel.Bake materials;
        private final NativeSegmentedGateMeshes gates;
        private final Map<String, TextureAtlasSprite> sprites;
        /**
         * Guava weight-bounded cache for both row and header meshes. Each entry weighs 512 plus
         * its retained bytes, and entries are evicted to keep the total under BUDGET.
         */
        private final Cache<Object, NativeSegmentedMesh> meshes = CacheBuilder.newBuilder()
                .maximumWeight(BUDGET)
                .weigher((Object key, NativeSegmentedMesh mesh) -> 512 + mesh.retainedBytes())
                .build();
        /**
         * Window slices weighed from their element counts: 512 plus 64 per polygon point or hex
         * edge and 96 per frame or glass quad, kept under 2 MiB.
         */
        private final Cache<Aperture, WindowOutline.Slice> apertures = CacheBuilder.newBuilder()
                .maximumWeight(2_097_152)
                .weigher((Aperture key, WindowOutline.Slice slice) -> 512
                        + slice.polygon.size() * 64
                        + slice.frameQuads.size() * 96 + slice.glassQuads.size() * 96
                        + slice.hexEdges.size() * 64)
                .build();
        /**
         * Access-ordered LinkedHashMap, since the third constructor argument is true, so
         * removeEldestEntry drops the least recently used choice once more than 4096 are stored.
         * In this mode get also reorders the map, so all access goes through the synchronized
         * artwork method.
         */
        private final Map<Integer, TerrainMaterial> surfaces = new LinkedHashMap<>(32, .75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, TerrainMaterial> entry) {
                return size() > 4096;
            }
        };
        /**
         * Keyed by object identity rather than equals, so only the same visual instance hits.
         * order records insertion order for first-in first-out eviction, and a hit does not move
         * an entry.
         */
        private final IdentityHashMap<NativeSegmentedVisual, Column> snapshots = new IdentityHashMap<>();
        private final ArrayDeque<NativeSegmentedVisual> order = new ArrayDeque<>();
        /**
         * Sum of the cost of every Column currently in snapshots; it is kept in step by the put
         * and remove in column().
         */
        private int retained;
        /**
         * Count of mesh cache misses, covering both row and header meshes.
         */
        private long builds;

        /**
         * Returns null when the row has no window. Otherwise it returns the slice cached for the
         * layout size, shape and cell, building it with WindowOutline.localSlice on a miss.
         */
        private WindowOutline.Slice aperture(NativeSegmentedDoorSettings cfg, SegmentedWindowLayout layout) {
            if (!cfg.window) {
                return null;
            }
            Aperture key = new Aperture(layout.width, layout.height, cfg.shape,
                    layout.column, layout.row);
            WindowOutline.Slice found = apertures.getIfPresent(key);
            if (found == null) {
                found = WindowOutline.localSlice(key.width, key.height, key.shape, 0,
                        key.column, key.row);
                apertures.put(key, found);
            }
            return found;
        }

        /**
         * Creates a Bake without gate meshes. A visual with a gate row then throws in renderAt.
         */
        Bake(NativeFlatWallModel.Bake materials, Function<Material, TextureAtlasSprite> textures) {
            this(materials, textures, null);
        }

        /**
         * Resolves every sprite through textures once: each door asset texture, the panel artwork,
         * and a palette sprite for every glass shade and each of four tints. A palette id is made
         * by cutting a fixed prefix off GlassTextures.texture(shade, 1, tint), so that result must
         * start with that prefix. Map.copyOf rejects null values, so textures must return a sprite
         * for every material.
         */
        Bake(NativeFlatWallModel.Bake materials, Function<Material, TextureAtlasSprite> textures,
                NativeSegmentedGateMeshes gates) {
            this.gates = gates;
            this.materials = materials;
            Map<String, TextureAtlasSprite> loaded = new HashMap<>();
            for (NativeDoorAssets.Texture descriptor : NativeDoorAssets.textures()) {
                loaded.put(descriptor.id(), textures.apply(new Material(
                        TextureAtlas.LOCATION_BLOCKS, ResourceLocation.parse(descriptor.id()))));
            }
            loaded.put("evmevel:segmented-artwork/panel",
                    textures.apply(new Material(TextureAtlas.LOCATION_BLOCKS,
                            ResourceLocation.parse("evmevel:segmented-artwork/panel"))));
            for (int shade = 0; shade < GlassTextures.IDS.length; shade++) {
                for (int tint = 0; tint < 4; tint++) {
                    String id = "evmevel:glass-palette/" + GlassTextures.texture(shade, 1, tint)
                            .substring("evmevel:blocks/programmable_glass/low/".length());
                    loaded.put(id, textures.apply(new Material(
                            TextureAtlas.LOCATION_BLOCKS, ResourceLocation.parse(id))));
                }
            }
            sprites = Map.copyOf(loaded);
        }

        public long meshBuilds() {
            return builds;
        }

        public int snapshotBytes() {
            return retained;
        }

        /**
         * Builds and stores the column if it is absent, so calling this can evict other snapshots.
         */
        int columnBytes(NativeSegmentedVisual visual) {
            return column(visual).cost;
        }

        /**
         * Maps pixel coordinates 0 to 16 onto the used part of a sprite. For U0 .25, U1 .5 and
         * usedU .5, u1 is .375, and pixel 8 gives .25 + .125 * 8 / 16 = .3125.
         */
        private static SegmentedPanelMesh.Texture texture(TextureAtlasSprite sprite,
                float usedU, float usedV) {
            float u0 = sprite.getU0();
            float u1 = u0 + (sprite.getU1() - u0) * usedU;
            float v0 = sprite.getV0();
            float v1 = v0 + (sprite.getV1() - v0) * usedV;
            return new SegmentedPanelMesh.Texture() {
                @Override
                public float u(double pixel) {
                    return u0 + (u1 - u0) * (float) pixel / 16F;
                }

                @Override
                public float v(double pixel) {
                    return v0 + (v1 - v0) * (float) pixel / 16F;
                }
            };
        }

        /**
         * Builds a new texture mapping from the original metal surface on every call. It is used
         * for panel edges and headers.
         */
        SegmentedPanelMesh.Texture edge() {
            ProgrammableModel.MaterialSnapshot value = materials.originalMetal.surface();
            return texture(value.sprite(), value.usedU(), value.usedV());
        }

        /**
         * Resolves a surface for an artwork choice and caches it per choice. A custom block
         * material comes first, using a .5 aspect for doors or else the lower sprite's width over
         * height. Otherwise a negative choice uses the panel artwork sprite, and other choices use
         * the door asset preview sprite if it was loaded. If that sprite was not loaded, the flat
         * wall material for the choice is used, then the one for its stored choice, then the one
         * for choice 0.
         */
        synchronized TerrainMaterial artwork(int choice) {
            TerrainMaterial found = surfaces.get(choice);
            if (found != null) {
                return found;
            }
            NativeBlockMaterials.Material custom = NativeBlockMaterials.material(choice);
            if (custom != null) {
                SegmentedPanelMesh.Texture lower = texture(custom.lower(), 1F, 1F);
                found = new TerrainMaterial(new SegmentedPanelMesh.Surface(lower,
                        texture(custom.upper(), 1F, 1F),
                        custom.door() ? .5
                                : (double) custom.lower().contents().width()
                                        / custom.lower().contents().height(),
                        custom.door()),
                        custom.lower());
            } else {
            ProgrammableModel.MaterialSnapshot value;
            if (choice < 0) {
                value = new ProgrammableModel.MaterialSnapshot(
                        sprites.get("evmevel:segmented-artwork/panel"), 1F, 1F);
            } else {
                ModernFinishCatalog.Entry preview = NativeDoorAssets.preview(choice);
                TextureAtlasSprite full = sprites.get(preview.texture());
                if (full != null) {
                    value = new ProgrammableModel.MaterialSnapshot(full,
                            NativeDoorArtwork.usedU(full), NativeDoorArtwork.usedV(full));
                } else {
                    value = materials.surfaces.get(choice);
                    if (value == null) {
                        value = materials.surfaces.get(ModernFinishCatalog.storedChoice(choice));
                    }
                    if (value == null) {
                        value = materials.surfaces.get(0);
                    }
                }
            }
            // The aspect is the used width over the used height: a 16 by 32 sprite that is fully
            // used gives 16 / 32 = .5.
            SegmentedPanelMesh.Texture image = texture(value.sprite(), value.usedU(), value.usedV());
            found = new TerrainMaterial(new SegmentedPanelMesh.Surface(image, image,
                    (double) value.sprite().contents().width() * value.usedU()
                            / (value.sprite().contents().height() * value.usedV()), false),
                    value.sprite());
            }
            surfaces.put(choice, found);
            return found;
        }

        private SegmentedPanelMesh.Surface surface(int choice) {
            return artwork(choice).surface;
        }

        TextureAtlasSprite edgeSprite() {
            return materials.originalMetal.surface().sprite();
        }

        /**
         * Glass with a material of zero or more reuses that artwork's surface. Otherwise the
         * palette sprite for its shade and tint is used with an aspect of 1 and the same image for
         * both halves.
         */
        private SegmentedPanelMesh.Surface pane(NativeSegmentedDoorSettings cfg) {
            if (cfg.glass.material >= 0) {
                return surface(cfg.glass.material);
            }
            String id = "evmevel:glass-palette/"
                    + GlassTextures.texture(cfg.glass.shade, 1, cfg.glass.tint)
                            .substring("evmevel:blocks/programmable_glass/low/".length());
            SegmentedPanelMesh.Texture image = texture(sprites.get(id), 1F, 1F);
            return new SegmentedPanelMesh.Surface(image, image, 1, false);
        }

        private NativeSegmentedMesh mesh(NativeSegmentedVisual visual, int row, int pass, boolean endpoint) {
            return mesh(visual, row, pass, endpoint, 3);
        }

        /**
         * Returns the cached mesh for this row's full key or builds one with one of three
         * builders. Terrain-eligible visuals emit geometry only in pass 0, so other passes cache
         * an empty mesh. Translucent artwork uses the spiral builder, and every other case uses
         * the layered builder with the cached window slice.
         */
        private NativeSegmentedMesh mesh(NativeSegmentedVisual visual, int row, int pass,
                boolean endpoint, int components) {
            NativeSegmentedDoorSettings cfg = visual.rows().get(row);
            SegmentedWindowLayout window = visual.windows().get(row);
            Key key = new Key(visual.texture(row), cfg, visual.column(), row,
                    visual.width(), visual.height(), window, pass, visual.terrainEligible(),
                    endpoint, components);
            NativeSegmentedMesh found = meshes.getIfPresent(key);
            if (found != null) {
                return found;
            }
            NativeSegmentedMesh.Builder builder = new NativeSegmentedMesh.Builder();
            SegmentedPanelMesh.Surface body = surface(visual.texture(row));
            if (visual.terrainEligible()) {
                if (pass == 0) {
                    SegmentedNativePanelMesh.build(row, visual.height(), visual.column(),
                            endpoint, body, edge(), builder);
                }
            } else if (NativeSegmentedArtwork.translucent(visual.texture(row))) {
                SegmentedPanelMesh.spiral(cfg.layout, visual.column(), row,
                        visual.width(), visual.height(), pass, components,
                        cfg.glass.layout, GlassRenderPolicy.opaque(cfg.glass.tint),
                        body, pane(cfg), edge(), builder);
            } else {
                SegmentedPanelMesh.buildLayered(cfg.window, cfg.shape, cfg.layout,
                        visual.column(), row, visual.width(), visual.height(),
                        window.column, window.row, window.width, window.height,
                        cfg.glass.layout, GlassRenderPolicy.opaque(cfg.glass.tint),
                        pass, body, pane(cfg), edge(), builder,
                        aperture(cfg, window), NativeSegmentedArtwork.translucent(
                                visual.texture(row)), components);
            }
            found = builder.finish();
            meshes.put(key, found);
            builds++;
            return found;
        }

        /**
         * Returns the visual's snapshot, building all its rows and the header on a miss. Gate rows
         * get EMPTY for the moving, endpoint and pane meshes, but they still get a translucent
         * body when their artwork is translucent. The pane pass uses 2 components for translucent
         * bodies and 3 otherwise, and the translucent body uses 1. The base cost is 1024 plus 512
         * per row.
         */
        private Column column(NativeSegmentedVisual visual) {
            Column found = snapshots.get(visual);
            if (found != null) {
                return found;
            }
            Row[] rows = new Row[visual.height()];
            int cost = 1024 + visual.height() * 512;
            for (int row = 0; row < rows.length; row++) {
                int gate = NativeSegmentedArtwork.gate(visual.texture(row));
                boolean alphaBody = NativeSegmentedArtwork.translucent(visual.texture(row));
                NativeSegmentedMesh moving = gate >= 0
                        ? EMPTY : mesh(visual, row, 0, false);
                NativeSegmentedMesh endpoint = gate >= 0 ? EMPTY
                        : visual.terrainEligible()
                        ? mesh(visual, row, 0, true) : moving;
                NativeSegmentedMesh pane = gate >= 0 ? EMPTY
                        : mesh(visual, row, 1, false, alphaBody ? 2 : 3);
                NativeSegmentedMesh translucent = alphaBody
                        ? mesh(visual, row, 1, false, 1) : EMPTY;
                // The alpha is the rounded opacity: an opacity of .5 gives Math.round(127.5) =
                // 128.
                rows[row] = new Row(moving, endpoint, translucent, pane,
                        Math.round(255F * GlassRenderPolicy.opacity(
                                visual.rows().get(row).glass.material,
                                visual.rows().get(row).glass.tint)),
                        gate);
                cost += rows[row].cost();
            }
            int rotation = rotation(visual.facing());
            // The header depends only on the door settings, size and facing, so rows with
            // different artwork still share a header.
            Header key = new Header(visual.settings().direction, visual.settings().position,
                    visual.height(), visual.column(), visual.width(), rotation);
            NativeSegmentedMesh header = meshes.getIfPresent(key);
            if (header == null) {
                NativeSegmentedMesh.Builder builder = new NativeSegmentedMesh.Builder();
                // The emitter gives positions in blocks, and the callback multiplies them by 16
                // before they reach the builder.
                SegmentedHeaderMesh.emit(key.direction, key.position, key.height, key.column,
                        key.width, key.rotation, 0, 0, 0, edge(),
                        (x, y, z, u, v, nx, ny, nz) -> builder.vertex(x * 16D, y * 16D,
                                z * 16D, u, v, nx, ny, nz));
                header = builder.finish();
                meshes.put(key, header);
                builds++;
            }
            cost += header.retainedBytes();
            found = new Column(rows, header, cost);
            // Evict the oldest snapshots until the new column fits the byte and count budget.
            while (!order.isEmpty() && (retained + cost > BUDGET || snapshots.size() >= 1024)) {
                Column removed = snapshots.remove(order.removeFirst());
                retained -= removed.cost;
            }
            // A column costing more than BUDGET will have emptied the whole store in the loop
            // above. It is still returned but is not stored, so it is rebuilt on the next call.
            if (cost <= BUDGET) {
                snapshots.put(visual, found);
                order.addLast(visual);
                retained += cost;
            }
            return found;
        }

        /**
         * A resolved panel surface together with the sprite its lower half was taken from.
         */
        record TerrainMaterial(SegmentedPanelMesh.Surface surface, TextureAtlasSprite lowerSprite) {}
    }

    /**
     * A Bake tagged with the generation it got in prepare. The generation lets completed ignore a
     * bake that was prepared earlier than the active one.
     */
    private record Prepared(long generation, Bake bake) {}

    /**
     * Increases once per prepare call, so a later preparation always gets a larger generation.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Bakes waiting for their model bakery to finish, with at most two entries. The weak keys are
     * compared by identity, and an entry is dropped once its bakery is unreachable.
     */
    private static final Cache<Object, Prepared> PENDING = CacheBuilder.newBuilder()
            .weakKeys().maximumSize(2).build();
    /**
     * Published bake. Readers copy it to a local once per call, so one render uses a single bake
     * throughout.
     */
    private static volatile Prepared active;

    /**
     * Prepares a bake with no models or resources, so it has no gate meshes.
     */
    static Bake prepare(Object bakery, Function<Material, TextureAtlasSprite> textures,
            NativeFlatWallModel.Bake materials) {
        return prepare(bakery, textures, materials, null, null);
    }

    /**
     * Returns null and registers nothing when the segmented resources are inactive. Gate meshes
     * are built only when both models and resources are given. The new bake stays pending until
     * completed sees the same bakery.
     */
    static Bake prepare(Object bakery, Function<Material, TextureAtlasSprite> textures,
            NativeFlatWallModel.Bake materials, Map<ModelResourceLocation, BakedModel> models,
            ResourceManager resources) {
        if (!NativeSegmentedResources.active()) {
            return null;
        }
        NativeSegmentedGateMeshes gates = models == null || resources == null ? null
                : new NativeSegmentedGateMeshes(id -> models.get(
                        ModelResourceLocation.standalone(ResourceLocation.parse(id))),
                        id -> NativeDoorArtwork.canonicalGeometry(id, resources));
        Bake bake = new Bake(materials, textures, gates);
        PENDING.put(bakery, new Prepared(GENERATION.incrementAndGet(), bake));
        return bake;
    }

    public static NativeSegmentedGateMeshes currentGateBake() {
        Prepared prepared = active;
        return prepared == null ? null : prepared.bake.gates;
    }

    /**
     * Synchronized so the compare and set of active cannot interleave with another completion.
     * Treads are cleared on every completion. A pending bake replaces the active one only if its
     * generation is higher, and gate contexts are cleared only then.
     */
    @SubscribeEvent
    public static synchronized void completed(ModelEvent.BakingCompleted event) {
        NativeSegmentedMesh.clearTreads();
        Prepared prepared = PENDING.getIfPresent(event.getModelBakery());
        PENDING.invalidate(event.getModelBakery());
        if (prepared != null && (active == null || prepared.generation > active.generation)) {
            active = prepared;
            NativeSegmentedGateContexts.clear();
        }
    }

    /**
     * Renders with no gate context, so progress is snapped to steps.
     */
    public static void render(NativeSegmentedVisual visual, NativeSegmentedVisual.Motion motion,
            Object world, BlockPos owner, PoseStack poses, MultiBufferSource buffers,
            int[] lights, int overlay) {
        render(visual, motion, world, owner, poses, buffers, lights, overlay, null);
    }

    /**
     * Both side progresses follow the sampled progress, because peers is false.
     */
    public static void render(NativeSegmentedVisual visual, NativeSegmentedVisual.Motion motion,
            Object world, BlockPos owner, PoseStack poses, MultiBufferSource buffers,
            int[] lights, int overlay, SegmentedGateContext context) {
        renderPrepared(visual, motion, world, owner, poses, buffers, lights, overlay,
                context, 0D, 0D, false);
    }

    /**
     * Uses the given left and right progress for the gate context instead of the sampled progress.
     */
    public static void render(NativeSegmentedVisual visual, NativeSegmentedVisual.Motion motion,
            Object world, BlockPos owner, PoseStack poses, MultiBufferSource buffers,
            int[] lights, int overlay, SegmentedGateContext context,
            double leftProgress, double rightProgress
    ) {
        renderPrepared(visual, motion, world, owner, poses, buffers, lights, overlay,
                context, leftProgress, rightProgress, true);
    }

    /**
     * Draws nothing until a bake is active and the visual is ready. A suppressed visual, or one
     * waiting for its chunk, is drawn at progress 0.
     */
    private static void renderPrepared(NativeSegmentedVisual visual,
            NativeSegmentedVisual.Motion motion, Object world, BlockPos owner, PoseStack poses,
            MultiBufferSource buffers, int[] lights, int overlay,
            SegmentedGateContext context, double leftProgress, double rightProgress, boolean peers
    ) {
        Prepared prepared = active;
        if (prepared == null || !visual.ready()) {
            return;
        }
        double progress = visual.suppressed() || visual.awaitingChunk() ? 0D
                : NativeSegmentedVisualClock.sample(world, owner, visual, motion,
                        NativeSegmentedVisualClock.current());
        if (context == null) {
            // Snap the pose to discrete animation steps when no gate context drives it.
            int steps = (visual.settings().direction < 2 ? visual.height() : visual.width())
                    * motion.ticksPerSection() * 6;
            // For example, direction below 2, height 3 and 4 ticks per section give 3 * 4 * 6 = 72
            // steps, so .51 becomes Math.round(36.72) / 72 = 37 / 72, about .514.
            progress = (double) Math.round(progress * steps) / steps;
        }
        renderAt(prepared.bake, visual, progress, poses, buffers, lights, overlay, context,
                peers ? leftProgress : progress, peers ? rightProgress : progress);
    }

    /**
     * Samples the same clock as rendering without snapping to steps. It returns 0 while the visual
     * is suppressed or waiting for its chunk.
     */
    public static double selectionPose(NativeSegmentedVisual visual,
            NativeSegmentedVisual.Motion motion, Object world, BlockPos owner
    ) {
        return visual.awaitingChunk() || visual.suppressed() ? 0D
                : NativeSegmentedVisualClock.sample(world, owner, visual, motion,
                        NativeSegmentedVisualClock.current());
    }

    /**
     * Draws the closed pose at progress 0 with whatever bake is active.
     */
    public static void renderClosed(NativeSegmentedVisual visual, PoseStack poses,
            MultiBufferSource buffers, int[] lights, int overlay) {
        renderClosed(visual, poses, buffers, lights, overlay, null);
    }

    public static void renderClosed(NativeSegmentedVisual visual, PoseStack poses,
            MultiBufferSource buffers, int[] lights, int overlay, SegmentedGateContext context) {
        renderClosed(visual, poses, buffers, lights, overlay, context, 0D, 0D);
    }

    /**
     * Does nothing when no bake is active. The ready and suppressed checks happen inside renderAt.
     */
    public static void renderClosed(NativeSegmentedVisual visual, PoseStack poses,
            MultiBufferSource buffers, int[] lights, int overlay, SegmentedGateContext context,
            double leftProgress, double rightProgress) {
        Prepared prepared = active;
        if (prepared != null) {
            renderAt(prepared.bake, visual, 0D, poses, buffers, lights, overlay, context,
                    leftProgress, rightProgress);
        }
    }

    public static void resume(Object world, BlockPos owner, NativeSegmentedVisual visual,
            NativeSegmentedVisual.Motion motion) {
        NativeSegmentedVisualClock.resume(world, owner, visual, motion,
                NativeSegmentedVisualClock.current());
    }

    /**
     * For direction 0, not straight and position 0, the box is one block wide and reaches height
     * blocks along the facing. Facing north with height 3, it spans x -.01 to 1.01, z .2 to 4.01
     * and y from pos - 2.01 to pos + 1.51. Every other case is a cube reaching (height or width) +
     * 1.01 in each direction, with the bottom lowered by a further height.
     */
    public static AABB bounds(BlockPos pos, NativeSegmentedVisual visual) {
        NativeSegmentedDoorSettings settings = visual.settings();
        if (settings.direction == 0 && !settings.straight && settings.position == 0) {
            double minX = -.01, maxX = 1.01, minZ = .2, maxZ = visual.height() + 1.01;
            switch (visual.facing()) {
                case SOUTH -> { minZ = -visual.height() - .01; maxZ = .8; }
                case WEST -> { minX = .2; maxX = visual.height() + 1.01; minZ = -.01; maxZ = 1.01; }
                case EAST -> { minX = -visual.height() - .01; maxX = .8; minZ = -.01; maxZ = 1.01; }
                default -> {}
            }
            return new AABB(pos.getX() + minX, pos.getY() + 1 - visual.height() - .01, pos.getZ() + minZ,
                    pos.getX() + maxX, pos.getY() + 1.51, pos.getZ() + maxZ);
        }
        double reach = (settings.direction < 2 ? visual.height() : visual.width()) + 1.01;
        return new AABB(pos.getX() - reach, pos.getY() - visual.height() - reach, pos.getZ() - reach,
                pos.getX() + reach + 1, pos.getY() + reach + 1, pos.getZ() + reach + 1);
    }

    /**
     * Registered on the default event bus, where level events are posted. Clock state and treads
     * are cleared only for client levels.
     */
    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class Lifecycle {
        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            if (event.getLevel().isClientSide()) {
                NativeSegmentedVisualClock.clear(event.getLevel());
                NativeSegmentedMesh.clearTreads();
            }
        }
    }

    /**
     * Per-thread scratch array of 14 values that writePose fills for each row, so rendering needs
     * no allocation per row.
     */
    private static final ThreadLocal<double[]> POSE =
            ThreadLocal.withInitial(() -> new double[14]);

    static RenderType paneLayer() {
        return PANE;
    }

    /**
     * Layer for panes and translucent bodies. It is registered as its own render buffer in
     * buffers.
     */
    private static final RenderType PANE = NativePanelPlaybackRenderer.renderType(
            TextureAtlas.LOCATION_BLOCKS, false);

    /**
     * Runs at the lowest priority and registers a dedicated buffer for the pane layer.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void buffers(RegisterRenderBuffersEvent event) {
        event.registerRenderBuffer(PANE);
    }

    /**
     * Counts quarter turns from north: west is 1, south 2 and east 3. Any vertical facing throws,
     * so every rendered visual must face horizontally.
     */
    static int rotation(Direction facing) {
        return switch (facing) {
            case NORTH -> 0;
            case WEST -> 1;
            case SOUTH -> 2;
            case EAST -> 3;
            default -> throw new IllegalArgumentException("Horizontal segmented facing");
        };
    }

    /**
     * Fills pose for one row. Terrain-eligible visuals use the section pose, which fills four
     * slots. Other visuals use the panel pose and then add the depth offset to slot 2.
     * SegmentedTreads.describe runs last on the finished pose, with a tread width of 16 when the
     * door is straight and treadPixels otherwise.
     */
    static void writePose(NativeSegmentedVisual visual, int row, double progress, double[] pose) {
        if (visual.terrainEligible()) {
            SegmentedDoorGeometry.section(row, visual.height(), progress, pose);
            // Shift the section pose one slot right and fill in the fixed x and scale.
            double y = pose[0], z = pose[1], sin = pose[2], cos = pose[3];
            pose[0] = .5; pose[1] = y; pose[2] = z; pose[3] = sin; pose[4] = cos; pose[5] = 1;
        } else {
            SegmentedDoorGeometry.panel(row, visual.height(), visual.column(), visual.width(),
                    progress, visual.settings().direction, visual.settings().straight, pose);
            pose[2] += visual.settings().depthOffset();
        }
        SegmentedTreads.describe(pose, row, visual.height(), visual.column(), visual.width(),
                progress, visual.settings().direction, visual.settings().straight ? 16
                        : visual.settings().treadPixels, visual.settings().depthOffset());
    }

    /**
     * Per-thread scratch that context.prepare fills and preparedMask reads during one renderAt
     * call.
     */
    private static final ThreadLocal<SegmentedGateContext.Scratch> GATE_SCRATCH =
            ThreadLocal.withInitial(SegmentedGateContext.Scratch::new);

    public static void renderAt(Bake bake, NativeSegmentedVisual visual, double progress,
            PoseStack poses, MultiBufferSource buffers, int[] lights, int overlay) {
        renderAt(bake, visual, progress, poses, buffers, lights, overlay, null);
    }

    /**
     * Uses progress as both the left and the right progress.
     */
    public static void renderAt(Bake bake, NativeSegmentedVisual visual, double progress,
            PoseStack poses, MultiBufferSource buffers, int[] lights, int overlay,
            SegmentedGateContext context) {
        renderAt(bake, visual, progress, poses, buffers, lights, overlay, context, progress, progress);
    }

    /**
     * Draws nothing when the visual is not ready, or when it is suppressed with direction 0 and
     * position 0. Other suppressed visuals draw only the header. lights needs one entry per row,
     * with the header using the first. A visual waiting for its chunk is drawn closed.
     */
    public static void renderAt(Bake bake, NativeSegmentedVisual visual, double progress,
            PoseStack poses, MultiBufferSource buffers, int[] lights, int overlay,
            SegmentedGateContext context, double leftProgress, double rightProgress) {
        if (!visual.ready() || visual.suppressed() && visual.settings().direction == 0
                && visual.settings().position == 0) {
            return;
        }
        if (lights.length < visual.height()) {
            throw new IllegalArgumentException("Segmented row lighting");
        }
        Column column = bake.column(visual);
        VertexConsumer body = buffers.getBuffer(NativePanelPlaybackRenderer.frameRenderType());
        if (!visual.headerTerrain()) {
            column.header.emitFixed(poses.last(), body, lights[0], overlay, 255);
        }
        if (visual.suppressed()) {
            return;
        }
        double[] pose = POSE.get();
        double drawn = visual.awaitingChunk() ? 0D : progress;
        int rotation = rotation(visual.facing());
        SegmentedGateContext.Scratch scratch = GATE_SCRATCH.get();
        // Must run before the row loop, because preparedMask reads the masks this stores in
        // scratch.
        if (context != null) {
            context.prepare(drawn, leftProgress, rightProgress, rotation, scratch);
        }
        for (int row = 0; row < visual.height(); row++) {
            Row mesh = column.rows[row];
            writePose(visual, row, drawn, pose);
            // Gate rows are drawn from the bake's gate meshes, which require a bake made with
            // models and resources.
            if (mesh.gate >= 0) {
                if (bake.gates == null) {
                    throw new IllegalStateException("Gate rendering requires the current model bake");
                }
                // Masks for this row and its neighbours. They are 0 without a context, at the
                // bottom row for below and at the top row for above.
                int mask = context == null ? 0 : context.preparedMask(row, scratch);
                int below = context == null || row + 1 == visual.height() ? 0
                        : context.preparedMask(row + 1, scratch);
                int above = context == null || row == 0 ? 0
                        : context.preparedMask(row - 1, scratch);
                bake.gates.emit(mesh.gate, mask, below, above, poses.last(), body, pose,
                        rotation, lights[row], overlay);
                // The endpoint mesh is used at exactly 0 or 1, and the moving mesh at any progress
                // in between.
                continue;
            }
            (drawn == 0D || drawn == 1D ? mesh.endpoint : mesh.moving)
                    .emit(poses.last(), body, pose, rotation, lights[row], overlay, 255);
        }
        // Second pass, run after every opaque row. The pane buffer is requested only if some row
        // has translucent geometry.
        VertexConsumer pane = null;
        for (int row = 0; row < visual.height(); row++) {
            Row mesh = column.rows[row];
            if (mesh.pane.vertices() == 0 && mesh.translucentBody.vertices() == 0) {
                continue;
            }
            if (pane == null) {
                pane = buffers.getBuffer(PANE);
            }
            // The pose is written again because the first loop left the shared array holding the
            // last row's pose.
            writePose(visual, row, drawn, pose);
            if (mesh.translucentBody.vertices() != 0) {
                // Translucent bodies are drawn at full alpha, and panes use the row's glass alpha.
                mesh.translucentBody.emit(poses.last(), pane, pose, rotation, lights[row], overlay, 255);
            }
            if (mesh.pane.vertices() != 0) {
                mesh.pane.emit(poses.last(), pane, pose, rotation, lights[row], overlay, mesh.alpha);
            }
        }
    }
}
