/*
 * Wraps the segmented door's baked block model so that chunk meshing gets extra solid-layer quads
 * from a per-reload Bake. These are cached terrain geometry for the header and body, plus rotated
 * copies of the authored header when its geometry is not canonical. On the mod bus it registers
 * the standalone header model. Each Bake built with a bakery waits in PENDING until that bakery's
 * BakingCompleted event, and it becomes active only if wrap was called with it and its generation
 * is newer. getQuads reads a NativeSegmentedTerrainSnapshot from the model data, or derives one
 * from the block state, and merges parent, terrain and header quads.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorBlock;
import com.evmevel.neoforge.segmented.NativeSegmentedTerrainSnapshot;
import com.evmevel.segmented.SegmentedPanelMesh;
import com.evmevel.segmented.SegmentedTerrainQuads;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeSegmentedTerrainModel extends BakedModelWrapper<BakedModel> {
    public static final ResourceLocation HEADER =
            ResourceLocation.parse("evmevel:block/segmented_door_header");

    @SubscribeEvent
    public static void additional(ModelEvent.RegisterAdditional event) {
        // The header is requested only when the door block is registered or the check variable is
        // exactly "true"; Bake's constructor throws if the model is absent from the baked map.
        if (BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse("evmevel:segmented_door"))
                || "true".equals(System.getenv("VANDOR_SEGMENTED_TERRAIN_CHECK"))) {
            event.register(ModelResourceLocation.standalone(HEADER));
        }
    }

    /**
     * incrementAndGet hands out 1 first, so the 0 returned by activeGeneration can only mean no
     * bake has been activated.
     */
    private static final AtomicLong GENERATIONS = new AtomicLong();
    /**
     * Weak keys let an abandoned bakery be collected and are compared by identity; the size cap
     * keeps at most two pending bakes.
     */
    private static final Cache<Object, Bake> PENDING =
            CacheBuilder.newBuilder().weakKeys().maximumSize(2).build();
    /**
     * Volatile so that threads calling activeGeneration see the bake published by completed.
     */
    private static volatile Bake active;

    public static long activeGeneration() {
        Bake value = active;
        return value == null ? 0L : value.generation;
    }

    /**
     * Synchronized so that the compare and the swap of active happen together. The pending entry
     * is dropped either way, and a bake that was never wrapped, or that is older than the current
     * one, is discarded.
     */
    @SubscribeEvent
    public static synchronized void completed(ModelEvent.BakingCompleted event) {
        Bake next = PENDING.getIfPresent(event.getModelBakery());
        PENDING.invalidate(event.getModelBakery());
        if (next != null && next.wrapped
                && (active == null || next.generation > active.generation)) {
            active = next;
        }
    }

    /**
     * Phase is zero for header-only keys, so those share entries across block positions.
     */
    private record Key(Direction facing, int texture, boolean header, boolean body, boolean top,
                       boolean bottom, long phase) {}

    public static final class Bake {
        /**
         * Field initializers run at construction, so later bakes always carry larger generations.
         */
        private final long generation = GENERATIONS.incrementAndGet();
        /**
         * Set by wrap and read by completed, possibly on different threads.
         */
        private volatile boolean wrapped;
        private final NativeSegmentedRenderer.Bake shared;
        private final BakedModel header;
        /**
         * When true, the header is drawn through the cached terrain mesh and customHeader
         * contributes nothing.
         */
        private final boolean canonical;
        private final TextureAtlasSprite headerSprite;
        private final SegmentedPanelMesh.Texture headerTexture;
        private final SegmentedPanelMesh.Texture edge;
        private final Cache<Key, List<BakedQuad>> quads =
                CacheBuilder.newBuilder()
                        .maximumWeight(16L * 1024 * 1024)
                        .weigher((Key key, List<BakedQuad> quads) -> weigh(key, quads))
                        .build();

        /**
         * With no bakery the bake never enters PENDING, so completed can never make it active.
         */
        public Bake(Map<ModelResourceLocation, BakedModel> models,
                    NativeSegmentedRenderer.Bake shared, ResourceManager resources) {
            this(null, models, shared, resources);
        }

        public Bake(Object bakery, Map<ModelResourceLocation, BakedModel> models,
                    NativeSegmentedRenderer.Bake shared, ResourceManager resources) {
            this.shared = Objects.requireNonNull(shared);
            header = Objects.requireNonNull(
                    models.get(ModelResourceLocation.standalone(HEADER)),
                    "Missing authored Segmented header");
            canonical = NativeDoorArtwork.isStatic(header)
                    && NativeDoorArtwork.canonicalGeometry(HEADER.toString(), resources);
            // Side-less quads with a fixed seed make the sprite choice repeatable; a header with
            // no such quads falls back to the shared edge sprite.
            List<BakedQuad> originals =
                    header.getQuads(null, null, RandomSource.create(0L), ModelData.EMPTY, null);
            headerSprite = originals.isEmpty() ? shared.edgeSprite()
                    : originals.getFirst().getSprite();
            headerTexture = texture(headerSprite);
            edge = shared.edge();
            if (bakery != null) {
                PENDING.put(bakery, this);
            }
        }

        /**
         * The tile phase depends on column, row and the texture's surface aspect only when a body
         * is present.
         */
        List<BakedQuad> quads(NativeSegmentedTerrainSnapshot snapshot) {
            Key key = new Key(snapshot.facing(), snapshot.texture(),
                    canonical && snapshot.header(), snapshot.body(), snapshot.top(), snapshot.bottom(),
                    snapshot.body() ? SegmentedPanelMesh.tilePhase(snapshot.column(), snapshot.row(),
                    shared.artwork(snapshot.texture()).surface().aspect) : 0L);
            try {
                return quads.get(key, () -> build(key));
            } catch (ExecutionException failure) {
                throw new IllegalStateException("Segmented terrain mesh", failure.getCause());
            }
        }

        private List<BakedQuad> build(Key key) {
            ArrayList<BakedQuad> out = new ArrayList<>();
            NativeSegmentedRenderer.Bake.TerrainMaterial material = shared.artwork(key.texture);
            int rotation = rotation(key.facing);
            if (key.header) {
                SegmentedTerrainQuads.build(rotation, true, false, key.top, key.bottom,
                        material.surface(), headerTexture, 0L,
                        (direction, headerFace, shade, data) -> out.add(new BakedQuad(data, -1,
                                Direction.from3DDataValue(direction), headerSprite, shade,
                                header.useAmbientOcclusion() && !key.body)));
            }
            if (key.body) {
                SegmentedTerrainQuads.build(rotation, false, true, key.top, key.bottom,
                        material.surface(), edge, key.phase, (direction, headerFace, shade, data) -> {
                    // Front faces lie on the facing's axis: 3D data values 2 and 3 (north, south)
                    // for a Z facing, 4 and 5 (west, east) for an X facing. They take the
                    // material's lower sprite, the rest take the edge sprite, and none are shaded
                    // or occluded.
                    boolean front = key.facing.getAxis() == Direction.Axis.Z
                            ? direction == 2 || direction == 3 : direction == 4 || direction == 5;
                    out.add(new BakedQuad(data, -1, Direction.from3DDataValue(direction),
                            front ? material.lowerSprite() : shared.edgeSprite(), false, false));
                });
            }
            // An immutable copy lets the cached list be handed to every caller.
            return List.copyOf(out);
        }

        public long retainedBytes() {
            // cleanUp runs first so that entries already evicted are not counted; the per-entry
            // estimate matches weigh.
            quads.cleanUp();
            return quads.asMap().values().stream().mapToLong(list -> 1024
                    + list.stream().mapToLong(quad -> 96L + quad.getVertices().length * 4L)
                    .sum()).sum();
        }

        private List<BakedQuad> customHeader(NativeSegmentedTerrainSnapshot snapshot,
                                             Direction side, RandomSource random, ModelData data,
                                             RenderType layer) {
            // A canonical header already comes from the terrain quads, so returning it here would
            // draw it twice.
            if (canonical || !snapshot.header()) {
                return List.of();
            }
            int rotation = rotation(snapshot.facing());
            // The requested side is turned back to the authored side, so that after rotation the
            // quads face the side asked for; null stays null.
            Direction original = side == null ? null : inverse(side, rotation);
            List<BakedQuad> source = header.getQuads(null, original, random, data, layer);
            // A north facing needs no rotation and returns the authored list unchanged.
            if (rotation == 0) {
                return source;
            }
            ArrayList<BakedQuad> out = new ArrayList<>(source.size());
            for (BakedQuad quad : source) {
                // Cloning keeps the authored model's vertex data untouched.
                int[] raw = quad.getVertices().clone();
                int stride = raw.length / 4;
                // Each of the four vertices needs at least 8 ints, because x, z and the packed
                // normal are read at offsets 0, 2 and 7.
                if (raw.length % 4 != 0 || stride < 8) {
                    throw new IllegalArgumentException("Segmented header vertex format");
                }
                // Rotate each vertex position and its packed normal around the vertical axis.
                for (int v = 0; v < 4; v++) {
                    int at = v * stride;
                    float x = Float.intBitsToFloat(raw[at]);
                    float z = Float.intBitsToFloat(raw[at + 2]);
                    // A quarter turn inside the unit block: for rotation 1, (x,z)=(1,0) goes to
                    // (0,0) and (0,0) goes to (0,1).
                    raw[at] = Float.floatToRawIntBits(rotation == 1 ? z
                            : rotation == 2 ? 1f - x : 1f - z);
                    raw[at + 2] = Float.floatToRawIntBits(rotation == 1 ? 1f - x
                            : rotation == 2 ? 1f - z : x);
                    // The signed normal x sits in the low byte and z in byte 2; the mask keeps y
                    // and the top byte. Rotation 1 turns an east normal (1,0) into (0,-1),
                    // matching rotate's EAST to NORTH.
                    int n = raw[at + 7];
                    int nx = (byte) n;
                    int nz = (byte) (n >>> 16);
                    int rx = rotation == 1 ? nz : rotation == 2 ? -nx : -nz;
                    int rz = rotation == 1 ? -nx : rotation == 2 ? -nz : nx;
                    raw[at + 7] = (n & 0xff00ff00) | (rx & 0xff) | ((rz & 0xff) << 16);
                }
                // Ambient occlusion is dropped when a body is present, as in build.
                out.add(new BakedQuad(raw, quad.getTintIndex(),
                        rotate(quad.getDirection(), rotation), quad.getSprite(),
                        quad.isShade(), quad.hasAmbientOcclusion() && !snapshot.body()));
            }
            return out;
        }

        /**
         * 1024 per entry plus 96 and 4 per vertex int for each quad; six quads of 32 ints weigh
         * 1024 + 6 × 224 = 2368.
         */
        private static int weigh(Key key, List<BakedQuad> value) {
            return 1024 + value.stream().mapToInt(quad -> 96 + quad.getVertices().length * 4)
                    .sum();
        }
    }

    /**
     * Maps pixels 0..16 onto only the used part of the sprite: with u0 = 0.5, U1 = 0.75 and usedU
     * = 0.5, u1 becomes 0.625 and pixel 8 gives 0.5625.
     */
    private static SegmentedPanelMesh.Texture texture(TextureAtlasSprite sprite) {
        float u0 = sprite.getU0();
        float u1 = u0 + (sprite.getU1() - u0) * NativeDoorArtwork.usedU(sprite);
        float v0 = sprite.getV0();
        float v1 = v0 + (sprite.getV1() - v0) * NativeDoorArtwork.usedV(sprite);
        return new SegmentedPanelMesh.Texture() {
            public float u(double pixel) {
                return u0 + (u1 - u0) * (float) pixel / 16f;
            }

            public float v(double pixel) {
                return v0 + (v1 - v0) * (float) pixel / 16f;
            }
        };
    }

    /**
     * Quarter turns counted from north; up and down are rejected.
     */
    private static int rotation(Direction facing) {
        return switch (facing) {
            case NORTH -> 0;
            case WEST -> 1;
            case SOUTH -> 2;
            case EAST -> 3;
            default -> throw new IllegalArgumentException("Segmented facing");
        };
    }

    /**
     * Vertical directions stay put; rotation 1 turns counterclockwise, so EAST becomes NORTH.
     */
    private static Direction rotate(Direction direction, int rotation) {
        if (direction.getAxis().isVertical()) {
            return direction;
        }
        return rotation == 1 ? direction.getCounterClockWise()
                : rotation == 2 ? direction.getOpposite()
                : rotation == 3 ? direction.getClockWise() : direction;
    }

    private static Direction inverse(Direction direction, int rotation) {
        // (4 - r) & 3 gives the opposite turn: 1 and 3 swap, while 0 and 2 map to themselves.
        return rotate(direction, (4 - rotation) & 3);
    }

    private final Bake bake;

    private NativeSegmentedTerrainModel(BakedModel parent, Bake bake) {
        super(parent);
        this.bake = Objects.requireNonNull(bake);
    }

    public static BakedModel wrap(BakedModel parent, Bake bake) {
        // Marks the bake so that completed may activate it.
        bake.wrapped = true;
        return new NativeSegmentedTerrainModel(parent, bake);
    }

    /**
     * A holder class, so the solid render type and its set are built the first time Layers is used
     * rather than when the outer class loads.
     */
    private static final class Layers {
        static final RenderType SOLID = RenderType.solid();
        static final ChunkRenderTypeSet TYPES = ChunkRenderTypeSet.of(SOLID);
    }

    private static NativeSegmentedTerrainSnapshot snapshot(BlockState state, ModelData data) {
        NativeSegmentedTerrainSnapshot snapshot = data.get(NativeSegmentedTerrainSnapshot.DATA);
        if (snapshot != null) {
            return snapshot;
        }
        // Without a snapshot in the model data, the facing comes from the state's FACING property,
        // or NORTH when the state is null or lacks it.
        Direction facing = state != null && state.hasProperty(NativeSegmentedDoorBlock.FACING)
                ? state.getValue(NativeSegmentedDoorBlock.FACING) : Direction.NORTH;
        return new NativeSegmentedTerrainSnapshot(facing, -1, true, false, true, true, 0L);
    }

    @Override
    public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random,
                                             ModelData data) {
        NativeSegmentedTerrainSnapshot value = snapshot(state, data);
        ChunkRenderTypeSet base = super.getRenderTypes(state, random, data);
        // SOLID is added only when a header or body will be drawn.
        return !value.header() && !value.body() ? base
                : ChunkRenderTypeSet.union(base, Layers.TYPES);
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
                                    ModelData data, RenderType layer) {
        List<BakedQuad> base = super.getQuads(state, side, random, data, layer);
        // Extra quads go only to the solid layer or to the layer-agnostic null query; other layers
        // get the parent's quads alone.
        if (layer != null && layer != Layers.SOLID) {
            return base;
        }
        NativeSegmentedTerrainSnapshot value = snapshot(state, data);
        // Terrain quads join only the unculled list, while customHeader answers per-side queries
        // too.
        List<BakedQuad> terrain = side == null ? bake.quads(value) : List.of();
        List<BakedQuad> custom = bake.customHeader(value, side, random, data, layer);
        // When a single source contributes, its list is returned without copying.
        if (base.isEmpty() && custom.isEmpty()) {
            return terrain;
        }
        if (terrain.isEmpty() && custom.isEmpty()) {
            return base;
        }
        ArrayList<BakedQuad> out = new ArrayList<>(base.size() + terrain.size() + custom.size());
        out.addAll(base);
        out.addAll(terrain);
        out.addAll(custom);
        return List.copyOf(out);
    }

    @Override
    public boolean useAmbientOcclusion() {
        return bake.header.useAmbientOcclusion();
    }

    @Override
    public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType layer) {
        // With a body present, ambient occlusion is off, matching the body quads built without it.
        return snapshot(state, data).body() ? TriState.FALSE
                : bake.header.useAmbientOcclusion(state, data, layer);
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return bake.header.getParticleIcon();
    }

    @Override
    public TextureAtlasSprite getParticleIcon(ModelData data) {
        return bake.header.getParticleIcon(data);
    }
}
