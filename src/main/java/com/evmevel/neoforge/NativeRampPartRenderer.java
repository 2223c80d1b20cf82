/*
 * Builds, caches and publishes vertex data for ramp pieces. Each box face gets either a chosen
 * material or the source block's own model face and tint. A bake is prepared per model bakery and
 * becomes active when that bakery's baking completes; it replaces an older active bake and clears
 * it. Callers take the active Bake, capture SourceFaces and Materials, and ask the bake for a
 * Draw. The bake builds vertices through Builder and RampFaceTexture, then keeps them in a
 * least-recently-used cache keyed by object identity and bounded by estimated size, so the same
 * inputs return the same Draw until it is evicted or cleared.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.ramp.NativeRampBeltGeometry;
import com.evmevel.neoforge.ramp.NativeRampGeometry;
import com.evmevel.neoforge.ramp.NativeRampPartMaterial;
import com.evmevel.neoforge.ramp.NativeRampTextureCoordinates;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.render.RampFaceTexture;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Replicates vanilla Stair and Slab face, tint and texture selection for exact ramp pieces. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeRampPartRenderer {
    /**
     * Upper bound, in estimated bytes, on everything one Bake's draw cache retains; an entry
     * heavier than this on its own is returned but never cached.
     */
    private static final int BUDGET = 8 * 1024 * 1024;
    /**
     * Vertex cap for a single Draw; Builder throws once this many vertices are already stored.
     */
    private static final int MAX_VERTICES = 1_048_576;

    /**
     * Ties a prepared bake to the generation number it got in prepare, so completion can tell
     * newer bakes from older ones.
     */
    private record Publication(long generation, Bake bake) {}

    /** Bakes prepared per model bakery; the newest one is published when baking completes. */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Keyed by bakery with weak keys, so lookups match by identity and entries go away with their
     * bakery; at most two pending bakes are held.
     */
    private static final Cache<Object, Publication> PENDING =
            CacheBuilder.newBuilder().weakKeys().maximumSize(2L).build();
    /**
     * Read without locking by currentBake; written only inside the synchronized completed.
     */
    private static volatile Publication active;

    /**
     * Each call takes a strictly larger generation, and a second call for the same bakery replaces
     * its pending entry.
     */
    static void prepare(Object bakery, NativeFlatWallModel.Bake materials) {
        PENDING.put(bakery, new Publication(GENERATION.incrementAndGet(), new Bake(materials)));
    }

    /**
     * Returns null until some bakery's baking has completed with a prepared bake.
     */
    public static Bake currentBake() {
        Publication found = active;
        return found == null ? null : found.bake;
    }

    /**
     * Takes and removes the bake prepared for this bakery and publishes it only if its generation
     * is newer than the active one. For example, with bakes of generation 3 and 4 pending, if 4
     * completes first then 3 is dropped when it completes later. The bake being replaced has its
     * caches cleared.
     */
    @SubscribeEvent public static synchronized void completed(ModelEvent.BakingCompleted event) {
        Publication next = PENDING.getIfPresent(event.getModelBakery());
        PENDING.invalidate(event.getModelBakery());
        if (next != null && (active == null || next.generation > active.generation)) {
            if (active != null) active.bake.clear();
            active = next;
        }
    }

    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class WorldEvents {
        /**
         * On a client level unload the active bake stays published but drops its cached draws.
         */
        @SubscribeEvent public static void unload(LevelEvent.Unload event) {
            if (event.getLevel().isClientSide()) {
                Bake bake = currentBake();
                if (bake != null) bake.clear();
            }
        }
    }

    /** Texture choices per ramp origin, falling back to the first one for unknown origins. */
    public static final class Materials {
        private final BlockState source;
        private final Map<BlockPos, NativeRampPartMaterial> origins;
        private final NativeRampPartMaterial first;

        /**
         * More than 128 origins are rejected, and null values throw. Entries are copied in the
         * input map's iteration order with immutable positions, and first is the earliest value,
         * or null for an empty map.
         */
        public Materials(BlockState source, Map<BlockPos, NativeRampPartMaterial> origins) {
            this.source = Objects.requireNonNull(source);
            if (origins.size() > 128) {
                throw new IllegalArgumentException("Ramp material origin limit");
            }
            LinkedHashMap<BlockPos, NativeRampPartMaterial> values = new LinkedHashMap<>();
            origins.forEach((pos, value) -> values.put(pos.immutable(), Objects.requireNonNull(value)));
            this.origins = Collections.unmodifiableMap(values);
            first = values.isEmpty() ? null : values.values().iterator().next();
        }

        /**
         * Unknown positions fall back to first; with no origins at all this is null, which texture
         * treats as using the source faces.
         */
        private NativeRampPartMaterial at(BlockPos pos) {
            return origins.getOrDefault(pos, first);
        }

        /**
         * Estimated footprint: 192 bytes plus 240 per origin, so three origins count as 912.
         */
        public long retainedBytes() {
            return 192L + 240L * origins.size();
        }
    }

    /** Source block face materials and tints used where no texture is selected. */
    public static final class SourceFaces {
        private final BlockState state;
        /**
         * Both arrays hold six entries indexed by Direction.get3DDataValue.
         */
        private final ProgrammableModel.MaterialSnapshot[] materials;
        private final int[] tints;
        /**
         * True for plain glass and for any stained glass block; Draw.emit uses it to pick the
         * render type.
         */
        private final boolean glass;

        private SourceFaces(BlockState state, ProgrammableModel.MaterialSnapshot[] materials, int[] tints, boolean glass) {
            this.state = state;
            this.materials = materials;
            this.tints = tints;
            this.glass = glass;
        }
    }

    /** Captures the block model's face sprites and per-block tints for the fallback. */
    public static SourceFaces source(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        BakedModel model = mc.getBlockRenderer().getBlockModel(state);
        ProgrammableModel.MaterialSnapshot[] faces = new ProgrammableModel.MaterialSnapshot[6];
        int[] tints = new int[6];
        for (Direction face : Direction.values()) {
            // Only the culled quads for this face are read, with a fixed seed so random model
            // variants yield the same quads on every call; the first quad decides both sprite and
            // tint.
            List<BakedQuad> quads = model.getQuads(state, face, RandomSource.create(0L), ModelData.EMPTY, null);
            BakedQuad first = quads.isEmpty() ? null : quads.getFirst();
            // A face without quads uses the model's particle sprite.
            TextureAtlasSprite sprite = first == null ? model.getParticleIcon() : first.getSprite();
            faces[face.get3DDataValue()] = new ProgrammableModel.MaterialSnapshot(sprite, 1f, 1f);
            // Untinted or missing quads give white, 0xFFFFFF, so only the directional shade in
            // Builder.vertex darkens them.
            tints[face.get3DDataValue()] = first != null && first.isTinted()
                    ? mc.getBlockColors().getColor(state, level, pos, first.getTintIndex()) : 0xFFFFFF;
        }
        return new SourceFaces(state, faces, tints, state.is(Blocks.GLASS) || state.getBlock() instanceof StainedGlassBlock);
    }

    /**
     * Returns a material surface index for a world face, or -1 for the source block's face.
     * Horizontal faces are turned rotation() times into the material's local frame,
     * counter-clockwise for stairs and clockwise otherwise. For example, with rotation 1 on a
     * non-stairs material, NORTH becomes EAST. Up and down are never turned.
     */
    private static int texture(NativeRampPartMaterial material, Direction face) {
        if (material == null) return -1; // no material chosen, so the source block's faces are used
        Direction local = face;
        if (local.getAxis() != Direction.Axis.Y) {
            for (int i = 0; i < material.rotation(); i++) {
                local = material.stairs() ? local.getCounterClockWise() : local.getClockWise();
            }
        }
        // A per-face choice wins when faces are enabled and it is non-negative; otherwise stairs
        // sides use sideTexture if it is set, and all other faces use mainTexture.
        int choice = material.facesEnabled() ? material.face(local.get3DDataValue()) : -1;
        return choice >= 0 ? choice
                : material.stairs() && local.getAxis() != Direction.Axis.Y && material.sideTexture() >= 0
                        ? material.sideTexture() : material.mainTexture();
    }

    /**
     * Vertex buffer for one build, holding eight floats and one packed color per vertex.
     */
    public static final class Draw {
        private final float[] data;
        private final int[] colors;
        private final boolean glass;
        private final int vertices;

        private Draw(Builder source, boolean glass) {
            // Trims the builder's arrays to the vertices actually written.
            this.data = Arrays.copyOf(source.data, source.count * 8);
            this.colors = Arrays.copyOf(source.colors, source.count);
            this.vertices = source.count;
            this.glass = glass;
        }

        public int vertices() { return vertices; }

        /**
         * Estimate: 96 bytes plus four per float and per color; 24 vertices give 96 + 768 + 96 =
         * 960.
         */
        public long retainedBytes() {
            return 96L + data.length * 4L + colors.length * 4L;
        }

        public void emit(PoseStack.Pose pose, MultiBufferSource buffers, int light, int overlay) {
            // The second render type argument is the negation of the glass flag.
            VertexConsumer target = buffers.getBuffer(NativePanelPlaybackRenderer.frameRenderType(true, !glass));
            NativePreparedVertices.emit(data, colors, vertices, pose, target, light, overlay);
        }
    }

    /**
     * Growable vertex store filled by RampFaceTexture.emit callbacks during one build.
     */
    private static final class Builder {
        // Eight floats per vertex: position, atlas UV and normal.
        float[] data = new float[256 * 8];
        int[] colors = new int[256];
        int count;

        void vertex(double x, double y, double z, double u, double v,
                ProgrammableModel.MaterialSnapshot material, Direction face, int tint) {
            // Checked before growing, so the arrays never exceed MAX_VERTICES entries.
            if (count >= MAX_VERTICES) throw new IllegalArgumentException("Ramp part vertex budget");
            // Doubles capacity, capped at MAX_VERTICES, and keeps data at eight floats per color
            // slot.
            if (count == colors.length) {
                colors = Arrays.copyOf(colors, Math.min(MAX_VERTICES, count * 2));
                data = Arrays.copyOf(data, colors.length * 8);
            }
            // Fixed directional shade: full on top, half underneath, 0.6 on X-facing sides and 0.8
            // on Z-facing sides.
            float shade = face == Direction.UP ? 1f : face == Direction.DOWN ? .5f
                    : face.getAxis() == Direction.Axis.X ? .6f : .8f;
            // Each tint channel is scaled by the shade and truncated; white on a DOWN face gives
            // 127 per channel.
            int red = (int) (((tint >> 16) & 0xff) / 255f * shade * 255f);
            int green = (int) (((tint >> 8) & 0xff) / 255f * shade * 255f);
            int blue = (int) ((tint & 0xff) / 255f * shade * 255f);
            // Packed with alpha highest and red lowest, so the DOWN example becomes 0xFF7F7F7F.
            colors[count] = 0xFF000000 | (blue << 16) | (green << 8) | red;
            int at = count++ * 8;
            data[at] = (float) x; data[at + 1] = (float) y; data[at + 2] = (float) z;
            // UVs are scaled by 16 before being mapped into the material's atlas region.
            data[at + 3] = NativeHousingQuads.atlas(material, u * 16d, true);
            data[at + 4] = NativeHousingQuads.atlas(material, v * 16d, false);
            // The normal is the face's unit step along each axis.
            data[at + 5] = face.getStepX(); data[at + 6] = face.getStepY(); data[at + 7] = face.getStepZ();
        }
    }

    /**
     * Cache key that compares every reference by identity and the pose by its exact bit pattern;
     * hashCode uses the same identity hashes, so it agrees with equals.
     */
    private static final class Key {
        final NativeRampGeometry.Spec spec;
        final NativeRampGeometry.Snapshot snapshot;
        final long pose;
        final Materials materials;
        final SourceFaces source;
        final List<NativeRampTextureCoordinates.Frame> frames;

        Key(NativeRampGeometry.Spec spec, NativeRampGeometry.Snapshot snapshot, double pose,
                Materials materials, SourceFaces source, List<NativeRampTextureCoordinates.Frame> frames) {
            this.spec = spec; this.snapshot = snapshot; this.pose = Double.doubleToLongBits(pose);
            this.materials = materials; this.source = source; this.frames = frames;
        }

        @Override public int hashCode() {
            int h = System.identityHashCode(spec);
            h = 31 * h + System.identityHashCode(snapshot);
            h = 31 * h + Long.hashCode(pose);
            h = 31 * h + System.identityHashCode(materials);
            h = 31 * h + System.identityHashCode(source);
            return 31 * h + System.identityHashCode(frames);
        }

        @Override public boolean equals(Object other) {
            return other instanceof Key k && matches(k.spec, k.snapshot, k.pose, k.materials, k.source, k.frames);
        }

        boolean matches(NativeRampGeometry.Spec spec, NativeRampGeometry.Snapshot snapshot, long pose,
                Materials materials, SourceFaces source, List<NativeRampTextureCoordinates.Frame> frames) {
            return this.spec == spec && this.snapshot == snapshot && this.pose == pose
                    && this.materials == materials && this.source == source && this.frames == frames;
        }

        /**
         * Estimated retained size: a fixed 768 bytes, plus the snapshot's and materials' own
         * estimates, plus 96 per frame, plus for each origin 128 and 80 per shape.
         */
        long bytes() {
            long bytes = 256L + snapshot.retainedBytes() + materials.retainedBytes() + 512L
                    + (frames == null ? 0L : 96L * frames.size());
            for (NativeRampGeometry.Origin origin : spec.origins()) bytes += 128L + 80L * origin.shapes().size();
            return bytes;
        }
    }

    public static final class Bake {
        private final NativeFlatWallModel.Bake materials;
        /**
         * Access-ordered, so iteration starts at the least recently used entry, and eviction
         * removes that entry first.
         */
        private final LinkedHashMap<Key, Draw> draws = new LinkedHashMap<>(16, 0.75f, true);
        /**
         * Last cached key per snapshot, compared by identity, so a repeat call can reuse that Key
         * instead of allocating a new one.
         */
        private final IdentityHashMap<NativeRampGeometry.Snapshot, Key> bindings = new IdentityHashMap<>();
        private long retained;
        private long builds;
        /**
         * One-entry shortcut for the most recent cached result, checked before any map lookup.
         */
        private Key hotKey;
        private Draw hotDraw;

        private Bake(NativeFlatWallModel.Bake materials) { this.materials = materials; }

        /**
         * Drops every cached draw and binding; the build counter is kept.
         */
        public synchronized void clear() {
            draws.clear();
            bindings.clear();
            retained = 0L;
            hotKey = null;
            hotDraw = null;
        }

        public synchronized long retainedBytes() { return retained; }

        public synchronized long builds() { return builds; }

        /** Number of snapshots bound to their last cached key. */
        public synchronized int boundSnapshots() { return bindings.size(); }

        public synchronized int cachedEntries() { return draws.size(); }

        public Draw draw(NativeRampGeometry.Spec spec, NativeRampGeometry.Snapshot snapshot, double pose,
                Materials choices, SourceFaces source) {
            return draw(spec, snapshot, pose, choices, source, null);
        }

        /**
         * Belts draw at pose 1 and take each piece's frame from the belt's list instead of
         * computing it.
         */
        public Draw drawBelt(NativeRampBeltGeometry.Snapshot belt, Materials choices, SourceFaces source) {
            return draw(belt.spec(), belt.geometry(), 1d, choices, source, belt.frames());
        }

        private synchronized Draw draw(NativeRampGeometry.Spec spec, NativeRampGeometry.Snapshot snapshot,
                double pose, Materials choices, SourceFaces source,
                List<NativeRampTextureCoordinates.Frame> frames) {
            // Pose must be a finite value from 0 through 1.
            if (!Double.isFinite(pose) || pose < 0d || pose > 1d) {
                throw new IllegalArgumentException("Ramp cosmetic pose");
            }
            Objects.requireNonNull(choices); Objects.requireNonNull(source);
            // The fallback faces must have been captured for the same state instance the materials
            // were made for.
            if (source.state != choices.source) throw new IllegalArgumentException("Ramp fallback source mismatch");
            if (hotKey != null && hotKey.matches(spec, snapshot, Double.doubleToLongBits(pose), choices, source, frames)) {
                return hotDraw;
            }
            // A bound key is reused only when every input matches; otherwise a fresh key is built
            // for the lookup.
            Key key = bindings.get(snapshot);
            if (key == null || !key.matches(spec, snapshot, Double.doubleToLongBits(pose), choices, source, frames)) {
                key = new Key(spec, snapshot, pose, choices, source, frames);
            }
            // The lookup also marks an existing entry as the most recently used.
            Draw found = draws.get(key);
            if (found == null) {
                Builder result = new Builder();
                int pieceIndex = 0;
                for (NativeRampGeometry.Piece piece : snapshot.pieces()) {
                    // Belt frames are read by piece position, so the list needs at least one frame
                    // per piece, in the same order.
                    NativeRampTextureCoordinates.Frame frame = frames == null
                            ? NativeRampTextureCoordinates.frame(spec, piece, pose)
                            : frames.get(pieceIndex++);
                    NativeRampPartMaterial choice = choices.at(frame.origin());
                    AABB b = piece.box();
                    RampGeometry.Box box = new RampGeometry.Box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
                    for (Direction face : Direction.values()) {
                        int index = face.get3DDataValue();
                        int selected = texture(choice, face);
                        // Non-negative selections are mapped through the materials bake to a
                        // surface; tints always come from the source faces.
                        ProgrammableModel.MaterialSnapshot material = selected < 0
                                ? source.materials[index] : materials.surfaces.get(materials.index(selected));
                        // Aspect is the material's used U over used V; for source faces the
                        // sprite's pixel size is used instead, so a 16 by 32 sprite gives 0.5.
                        double aspect = material.usedU() / material.usedV();
                        if (selected < 0) {
                            SpriteContents contents = material.sprite().contents();
                            aspect = (float) contents.width() / contents.height();
                        }
                        // X-facing faces shift by the frame's V offset and the others by its U
                        // offset; only top and bottom faces also get a V offset.
                        double u = face.getAxis() == Direction.Axis.X ? frame.vShift() : frame.uShift();
                        double v = face.getAxis() == Direction.Axis.Y ? frame.vShift() : 0d;
                        // Stairs with layout 0 stretch over the whole face, passing bottom 1 and
                        // top 0 instead of the frame's values; without a choice the layout is -1.
                        boolean stretch = choice != null && choice.stairs() && choice.layout() == 0;
                        int layout = choice == null ? -1 : choice.layout();
                        RampFaceTexture.emit(box, index, aspect,
                                stretch ? 1d : frame.bottom(), stretch ? 0d : frame.top(), u, v, layout,
                                (x, y, z, tu, tv) -> result.vertex(
                                        x, y, z, tu, tv, material, face, source.tints[index]));
                    }
                }
                found = new Draw(result, source.glass);
                builds++;
                // The weight adds a fixed 192 bytes of entry overhead to the key and draw
                // estimates.
                long weight = key.bytes() + found.retainedBytes() + 192L;
                if (weight <= BUDGET) {
                    draws.put(key, found); retained += weight;
                    // Evicts least recently used entries until the cache is within both the byte
                    // budget and 1024 entries. The new entry is the most recent and weighs at most
                    // BUDGET, so this loop never evicts it. A snapshot binding is removed only if
                    // it still points at the evicted key.
                    while (retained > BUDGET || draws.size() > 1024) {
                        Map.Entry<Key, Draw> old = draws.entrySet().iterator().next();
                        retained -= old.getKey().bytes() + old.getValue().retainedBytes() + 192L;
                        draws.remove(old.getKey());
                        Key binding = bindings.get(old.getKey().snapshot);
                        if (binding != null && binding.equals(old.getKey())) bindings.remove(old.getKey().snapshot);
                    }
                }
            }
            // Only cached results become hot and bound; an entry heavier than BUDGET is rebuilt on
            // every call.
            if (draws.containsKey(key)) {
                bindings.put(snapshot, key); hotKey = key; hotDraw = found;
            } else {
                hotKey = null; hotDraw = null;
            }
            return found;
        }
    }

    private NativeRampPartRenderer() {}
}
