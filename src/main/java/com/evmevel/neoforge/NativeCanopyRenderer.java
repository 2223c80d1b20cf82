/*
 * Builds and caches canopy meshes for client rendering, keyed by every visual and settings value
 * that shapes them. Each model bake first calls prepare with its bakery, which files a numbered
 * Bake in a small weak-keyed pending cache. terrain wraps that same Bake in a terrain model, and
 * when baking completes that Bake becomes active unless an equal or newer generation already is;
 * the replaced one is cleared. Bake.draw turns a render snapshot and opening progress into a Draw
 * holding body and pane meshes, chunk quads and HUD triangles, all under one byte budget evicted
 * oldest first.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.canopy.CanopyDrawingGeometry;
import com.evmevel.canopy.CanopyEmission;
import com.evmevel.canopy.CanopyFace;
import com.evmevel.canopy.CanopyGlazing;
import com.evmevel.canopy.CanopyHudSurface;
import com.evmevel.canopy.CanopyShapes;
import com.evmevel.neoforge.canopy.NativeCanopyModels;
import com.evmevel.neoforge.canopy.NativeCanopyRenderSnapshot;
import com.evmevel.persistence.CanopySettingsData;
import com.evmevel.screen.VehicleInstrument;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Registered on the mod bus for the client only, so reload and completed receive mod lifecycle
 * events.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeCanopyRenderer {
    private NativeCanopyRenderer() {}

    /**
     * Pairs a Bake with the generation taken when it was prepared, so completed can tell which of
     * two bakes is newer.
     */
    private record Publication(long generation, Bake bake) {}
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Guava weak keys compare by identity, so entries match only the same bakery object; at most
     * two pending bakes are kept, and a third prepare before completion may evict one, after which
     * terrain for it throws.
     */
    private static final Cache<Object, Publication> PENDING = CacheBuilder.newBuilder().weakKeys().maximumSize(2).build();
    /**
     * Volatile so readers on any thread see a newly published value without taking the lock that
     * completed holds.
     */
    private static volatile Publication active;

    /**
     * Must run before terrain for the same bakery; each call takes a fresh, higher generation.
     */
    public static void prepare(Object bakery, NativeFlatWallModel.Bake materials, Function<Material, TextureAtlasSprite> textures) { PENDING.put(bakery, new Publication(GENERATION.incrementAndGet(), new Bake(materials, textures))); }
    /**
     * The returned model shares the pending Bake, which completed may later make active.
     */
    public static BakedModel terrain(Object bakery, BakedModel empty) {
        Publication publication = PENDING.getIfPresent(bakery); if (publication == null) throw new IllegalStateException("Canopy terrain bake not prepared");
        return new NativeCanopyTerrainModel(empty, publication.bake());
    }
    /**
     * Null until the first completed bake is published.
     */
    public static Bake currentBake() { Publication found = active; return found == null ? null : found.bake; }

    /**
     * On each client resource reload only the HUD state is cleared; cached draws stay until the
     * next bake or level unload.
     */
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) { event.registerReloadListener((ResourceManagerReloadListener)manager -> NativeCanopyHud.clear()); }
    /**
     * Synchronized so two completions cannot both pass the generation check; the pending entry is
     * removed whether or not it gets published.
     */
    @SubscribeEvent
    public static synchronized void completed(ModelEvent.BakingCompleted event) {
        Publication found = PENDING.getIfPresent(event.getModelBakery()); PENDING.invalidate(event.getModelBakery());
        // Example: with generation 3 active, a completing generation 2 is dropped, while
        // generation 4 clears bake 3 and replaces it.
        if (found != null && (active == null || found.generation > active.generation)) { if (active != null) active.bake.clear(); active = found; }
    }
    /**
     * No bus is given, so the annotation's default bus is used, where level unload events arrive.
     */
    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class WorldEvents {
        @SubscribeEvent public static void unload(LevelEvent.Unload event) {
            // Only client levels clear the active Bake's caches; the Bake itself stays active.
            if (event.getLevel().isClientSide()) { Bake found = currentBake(); if (found != null) found.clear(); }
        }
    }

    /**
     * Holds every input that changes the mesh, including the material aspect ratio and the raw
     * bits of the progress, so two draws share an entry only when all of them match.
     */
    private record Key(String kind, int facing, int width, int mask, int roof, boolean centered, int depth, int scale, int shade, int tint, int mount, int motion, int hinge, int angle, int material, int layout, CanopySettingsData.SideFinish side, boolean openable, boolean slide, double aspect, long pose) {}
    /**
     * Collects emitted vertices into flat arrays: eight floats per vertex (position, uv, normal)
     * plus one colour. Chunk meshes also record a sprite and direction per quad at index count /
     * 4, which names the quad about to be filled only when quad is called before its four
     * vertices.
     */
    public static final class Mesh implements CanopyEmission.Sink {
        private final float[] data; private final int[] colors; private final TextureAtlasSprite[] sprites; private final int[] directions; private TextureAtlasSprite sprite; private int count;
        /**
         * count is the total vertex count and the arrays never grow, so emitting more vertices
         * than counted throws ArrayIndexOutOfBoundsException.
         */
        private Mesh(int count, boolean chunk) { data = new float[count * 8]; colors = new int[count]; sprites = chunk ? new TextureAtlasSprite[count / 4] : null; directions = chunk ? new int[count / 4] : null; }
        public int vertices() { return count; }
        /**
         * Size estimate for the cache budget; e.g. 100 vertices in a chunk mesh give 96 + 3200 +
         * 400 + 64 + 25 * 16 = 4160.
         */
        private int bytes() { return 96 + data.length * 4 + colors.length * 4 + (sprites == null ? 0 : 64 + sprites.length * 16); }
        @Override public void quad(int direction) { if (sprites != null) { sprites[count / 4] = sprite; directions[count / 4] = direction; } }
        @Override public void vertex(float x, float y, float z, float u, float v, int color, float nx, float ny, float nz) { int at = count * 8; data[at] = x; data[at + 1] = y; data[at + 2] = z; data[at + 3] = u; data[at + 4] = v; data[at + 5] = nx; data[at + 6] = ny; data[at + 7] = nz; colors[count++] = color; }
        /**
         * Non-chunk or empty meshes give no quads. Each vertex packs into eight ints: position,
         * colour, uv, slot 6 left zero, and the normal as three signed bytes.
         */
        private List<BakedQuad> quads() {
            if (sprites == null || count == 0) return List.of();
            ArrayList<BakedQuad> result = new ArrayList<>(count / 4);
            for (int q = 0; q < count / 4; q++) {
                int[] packed = new int[32];
                for (int vertex = 0; vertex < 4; vertex++) {
                    int source = (q * 4 + vertex) * 8, at = vertex * 8;
                    packed[at] = Float.floatToRawIntBits(data[source]); packed[at + 1] = Float.floatToRawIntBits(data[source + 1]); packed[at + 2] = Float.floatToRawIntBits(data[source + 2]);
                    packed[at + 3] = colors[q * 4 + vertex]; packed[at + 4] = Float.floatToRawIntBits(data[source + 3]); packed[at + 5] = Float.floatToRawIntBits(data[source + 4]);
                    // Normal components in -1..1 scale to -127..127 and are masked to one byte
                    // each; nx = -1 gives 0x81 in the low byte.
                    packed[at + 7] = ((byte)(int)(data[source + 5] * 127) & 0xFF) | (((byte)(int)(data[source + 6] * 127) & 0xFF) << 8) | (((byte)(int)(data[source + 7] * 127) & 0xFF) << 16);
                }
                // Tint index -1 means untinted; the recorded direction becomes the quad's face via
                // its 3D data value.
                result.add(new BakedQuad(packed, -1, Direction.from3DDataValue(directions[q]), sprites[q], false, false));
            }
            return List.copyOf(result);
        }
        /**
         * Writes the stored vertices straight to the consumer with the caller's pose, light and
         * overlay.
         */
        private void emit(PoseStack.Pose pose, VertexConsumer target, int light, int overlay) { NativePreparedVertices.emit(data, colors, count, pose, target, light, overlay); }
    }
    /**
     * One built canopy state: body and pane meshes for direct drawing, their quads for chunk
     * rendering, and HUD triangles for the main and side displays.
     */
    public static final class Draw {
        private final Mesh body, pane; final List<NativeCanopyHud.Triangle> hud, sideDisplay; private final List<BakedQuad> solid, glass, all;
        /**
         * Quads are built once here so every terrain call returns the same immutable lists; all
         * holds the solid quads followed by the glass quads.
         */
        private Draw(Mesh body, Mesh pane, List<NativeCanopyHud.Triangle> hud, List<NativeCanopyHud.Triangle> sideDisplay) { this.hud = hud; this.sideDisplay = sideDisplay; this.body = body; this.pane = pane; solid = body.quads(); glass = pane.quads(); ArrayList<BakedQuad> combined = new ArrayList<>(solid.size() + glass.size()); combined.addAll(solid); combined.addAll(glass); all = List.copyOf(combined); }
        public List<BakedQuad> terrain(boolean pane) { return pane ? glass : solid; }
        public List<BakedQuad> terrain() { return all; }
        public int bodyVertices() { return body.vertices(); }
        public int paneVertices() { return pane.vertices(); }
        /**
         * Adds 400 bytes per HUD triangle and 672 per baked quad to both meshes' estimates.
         */
        public int bytes() { return 128 + (hud.size() + sideDisplay.size()) * 400 + body.bytes() + pane.bytes() + all.size() * 672; }
        /**
         * Box as {minX, minY, minZ, maxX, maxY, maxZ} over every vertex of both meshes; with no
         * vertices the minima stay positive infinity and the maxima negative infinity.
         */
        public double[] bounds() {
            double[] box = new double[]{Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
            for (Mesh mesh : new Mesh[]{body, pane}) for (int i = 0; i < mesh.count; i++) for (int axis = 0; axis < 3; axis++) { double v = mesh.data[i * 8 + axis]; box[axis] = Math.min(box[axis], v); box[axis + 3] = Math.max(box[axis + 3], v); }
            return box;
        }
        /**
         * Each mesh is drawn only when requested and non-empty, body and pane going to different
         * frame render types.
         */
        public void emit(PoseStack.Pose pose, MultiBufferSource target, int light, int overlay, boolean body, boolean pane) {
            if (body && this.body.count > 0) this.body.emit(pose, target.getBuffer(NativePanelPlaybackRenderer.frameRenderType(true)), light, overlay);
            if (pane && this.pane.count > 0) this.pane.emit(pose, target.getBuffer(NativePanelPlaybackRenderer.frameRenderType(true, false)), light, overlay);
        }
    }

    /**
     * Per-bake cache from render snapshots to Draws, using that bake's material table and sprite
     * lookup. Every public method is synchronized on the Bake, so callers on different threads
     * share one consistent cache.
     */
    public static final class Bake {
        // Byte budget shared by cached draws and snapshot bindings.
        private static final int LIMIT = 8 << 20;
        private final NativeFlatWallModel.Bake materials; private final Function<Material, TextureAtlasSprite> textures;
        /**
         * Access-ordered, so iteration starts at the least recently used draw, which eviction
         * removes first.
         */
        private final LinkedHashMap<Key, Draw> draws = new LinkedHashMap<>(16, .75f, true);
        /**
         * Remembers the pose and key last used for one snapshot object; bytes is a fixed estimate
         * fixed at creation.
         */
        private static final class Binding { long pose; Key key; final int bytes; Binding(long pose, Key key, int bytes) { this.pose = pose; this.key = key; this.bytes = bytes; } }
        /**
         * Snapshots are compared by identity, so an equal but distinct snapshot gets its own
         * binding.
         */
        private final IdentityHashMap<NativeCanopyRenderSnapshot, Binding> bindings = new IdentityHashMap<>();
        /**
         * Bindings in creation order, oldest first, for eviction; reusing a binding does not move
         * it.
         */
        private final ArrayDeque<NativeCanopyRenderSnapshot> bindingOrder = new ArrayDeque<>();
        private int bytes, bindingBytes;
        private long builds;
        Bake(NativeFlatWallModel.Bake materials, Function<Material, TextureAtlasSprite> textures) { this.materials = materials; this.textures = textures; }
        public synchronized int retainedBytes() { return bytes + bindingBytes; }
        public synchronized long builds() { return builds; }
        /**
         * Empties both caches and resets the byte counts; builds keeps counting.
         */
        public synchronized void clear() { draws.clear(); bindings.clear(); bindingOrder.clear(); bindingBytes = bytes = 0; }

        private ProgrammableModel.MaterialSnapshot panel(int choice) { return materials.surfaces.get(materials.index(choice)); }
        private ProgrammableModel.MaterialSnapshot surface(CanopyFace face, int material) {
            if (face.baseMaterial.equals("panel")) return panel(material);
            // Names without a namespace are taken from evmevel:canopy/.
            String name = face.material.contains(":") ? face.material : "evmevel:canopy/" + face.material;
            // Low glass textures move to the glass-palette folder, e.g.
            // evmevel:blocks/programmable_glass/low/blue becomes evmevel:glass-palette/blue.
            if (name.startsWith("evmevel:blocks/programmable_glass/low/")) name = "evmevel:glass-palette/" + name.substring("evmevel:blocks/programmable_glass/low/".length());
            // Named textures use their whole sprite, with used fractions 1 and 1.
            return new ProgrammableModel.MaterialSnapshot(textures.apply(new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.parse(name))), 1f, 1f);
        }
        /**
         * Narrows the sprite's uv range to the material's used fraction; u0 0.2, u1 0.3 and usedU
         * 0.5 give u from 0.2 to 0.25.
         */
        private static CanopyEmission.Sprite sprite(ProgrammableModel.MaterialSnapshot material) { TextureAtlasSprite atlasSprite = material.sprite(); return new CanopyEmission.Sprite(atlasSprite.getU0(), atlasSprite.getU0() + (atlasSprite.getU1() - atlasSprite.getU0()) * material.usedU(), atlasSprite.getV0(), atlasSprite.getV0() + (atlasSprite.getV1() - atlasSprite.getV0()) * material.usedV()); }
        private void emit(List<CanopyEmission.Prepared> faces, Mesh target, CanopySettingsData data, boolean chunk) {
            // The mesh's current sprite is set before each face, so chunk quads record their own
            // face's texture.
            for (CanopyEmission.Prepared face : faces) { ProgrammableModel.MaterialSnapshot material = surface(face.source, data.material(face.source.sideGlazing)); target.sprite = material.sprite(); CanopyEmission.emit(face, sprite(material), chunk, target); }
        }
        /**
         * Poses the faces at the progress and converts them to HUD triangles for the snapshot's
         * facing.
         */
        private static List<NativeCanopyHud.Triangle> display(List<CanopyFace> faces, NativeCanopyRenderSnapshot visual, double progress) { List<CanopyFace> posed = new CanopyDrawingGeometry(faces, visual.kind(), visual.width(), visual.settings().data()).posed(progress, visual.centered()); return NativeCanopyHud.triangles(posed, visual.facing()); }

        /**
         * Returns the Draw for a snapshot at a progress, building one when no cached match exists.
         * A built draw too large for the budget is returned without being cached.
         */
        public synchronized Draw draw(NativeCanopyRenderSnapshot visual, double progress) {
            if (!Double.isFinite(progress)) throw new IllegalArgumentException("Canopy cosmetic pose");
            CanopySettingsData state = visual.settings().data();
            // canopy and long_canopy always keep their progress; other kinds keep it only when
            // supported and openable, otherwise every progress collapses to the closed pose 0.
            if (!visual.kind().equals("canopy") && !visual.kind().equals("long_canopy") && (!CanopySettingsData.supports(visual.kind()) || !state.openable)) progress = 0;
            // Raw bits make the key exact: 0.5 and 0.5000001 are different poses, as are 0.0 and
            // -0.0.
            long pose = Double.doubleToLongBits(progress);
            Binding binding = bindings.get(visual);
            // Same snapshot object at the same pose reuses the bound key; this path does not
            // re-read the settings.
            if (binding != null && binding.pose == pose) { Draw found = draws.get(binding.key); if (found != null) return found; }
            CanopySettingsData settings = visual.settings().data();
            // usedU / usedV of the chosen panel, or 1 when the material is negative; usedU 1 and
            // usedV 0.5 give 2.
            double aspect = settings.material < 0 ? 1 : panel(settings.material).usedU() / panel(settings.material).usedV();
            Key key = binding != null && binding.pose == pose ? binding.key : new Key(visual.kind(), visual.facing(), visual.width(), visual.mask(), visual.roof(), visual.centered(), settings.depth, settings.scale, settings.shade, settings.tint, settings.mount, settings.motion, settings.hinge, settings.angle, settings.material, settings.textureLayout(), settings.side, settings.openable, settings.slideForward, aspect, pose);
            Draw draw = draws.get(key);
            if (draw == null) {
                // Building runs in order: authored geometry, finishing with materials and aspects,
                // posing at the progress, then splitting into body and pane faces.
                List<CanopyFace> authored = NativeCanopyModels.builtin().geometry(visual.kind(), visual.width(), visual.mask(), visual.roof(), visual.centered(), settings);
                boolean separateRoof = CanopyGlazing.separateRoof(visual.kind(), settings.angle);
                // Side glazing is finished separately only when the kind supports displays and a
                // side finish is set.
                boolean supportsDisplays = CanopyGlazing.supportsDisplays(visual.kind()), independent = supportsDisplays && settings.side != null;
                int sideChoice = settings.material(true); double sideAspect = independent && sideChoice >= 0 ? panel(sideChoice).usedU() / panel(sideChoice).usedV() : aspect;
                List<CanopyFace> base = CanopyShapes.finish(authored, settings, aspect, sideAspect, finishChoice -> "evmevel:blocks/" + ModernFinishCatalog.option(finishChoice).id(), independent, separateRoof);
                List<CanopyFace> faces = new CanopyDrawingGeometry(base, visual.kind(), visual.width(), settings).posed(progress, visual.centered());
                List<CanopyEmission.Prepared> body = new ArrayList<>(), pane = new ArrayList<>();
                // Translucent faces go to the pane mesh, the rest to the body, each carrying its
                // computed opacity.
                for (CanopyFace face : faces) { int choice = settings.material(face.sideGlazing), tint = settings.tint(face.sideGlazing); CanopyEmission.Prepared prepared = new CanopyEmission.Prepared(face, visual.facing(), CanopyEmission.opacity(face, choice, tint)); (CanopyEmission.translucent(face, choice, tint) ? pane : body).add(prepared); }
                // Only regular_canopy_glass meshes carry per-quad sprites, so only they yield
                // terrain quads.
                boolean chunk = visual.kind().equals("regular_canopy_glass");
                // Each mesh is sized exactly from the prepared vertex counts before emitting.
                Mesh bodyMesh = new Mesh(body.stream().mapToInt(CanopyEmission.Prepared::vertexCount).sum(), chunk);
                Mesh paneMesh = new Mesh(pane.stream().mapToInt(CanopyEmission.Prepared::vertexCount).sum(), chunk);
                emit(body, bodyMesh, settings, chunk); emit(pane, paneMesh, settings, chunk);
                List<NativeCanopyHud.Triangle> main = List.of(), side = List.of();
                // A display is built only when its material is a flight instrument face; both
                // start from the unposed authored faces and are posed inside display.
                boolean mainInstrument = supportsDisplays && VehicleInstrument.flightFace(settings.material), sideInstrument = independent && VehicleInstrument.flightFace(sideChoice);
                if (mainInstrument || sideInstrument) {
                    CanopyHudSurface.Projection projection = new CanopyHudSurface.Projection(authored, separateRoof, CanopySettingsData.supports(visual.kind()));
                    if (mainInstrument) main = display(projection.faces(authored, false), visual, progress);
                    if (sideInstrument) side = display(projection.faces(authored, true), visual, progress);
                }
                // builds counts every construction, cached or not.
                draw = new Draw(bodyMesh, paneMesh, main, side); builds++;
                // Adds 128 bytes per entry; a draw that alone exceeds the 8 MiB budget is never
                // cached.
                if (draw.bytes() + 128 <= LIMIT) { draws.put(key, draw); bytes += draw.bytes() + 128; }
            }
            // A new binding costs 512 plus 32 per settings channel plus 2 per kind character; 3
            // channels and kind canopy give 512 + 96 + 12 = 620.
            if (binding == null) { binding = new Binding(pose, key, 512 + settings.channels.size() * 32 + visual.kind().length() * 2); bindings.put(visual, binding); bindingOrder.addLast(visual); bindingBytes += binding.bytes; }
            else { binding.pose = pose; binding.key = key; }
            // At most 1024 bindings are kept, dropping the oldest.
            while (bindings.size() > 1024) { Binding old = bindings.remove(bindingOrder.removeFirst()); bindingBytes -= old.bytes; }
            // Over budget, least recently used draws go first, possibly the one just cached; the
            // returned draw stays usable either way.
            while (bytes + bindingBytes > LIMIT && !draws.isEmpty()) { Map.Entry<Key, Draw> old = draws.entrySet().iterator().next(); bytes -= old.getValue().bytes() + 128; draws.remove(old.getKey()); }
            // Once no draws remain, oldest bindings are dropped until the total fits.
            while (bytes + bindingBytes > LIMIT && !bindingOrder.isEmpty()) { Binding old = bindings.remove(bindingOrder.removeFirst()); bindingBytes -= old.bytes; }
            return draw;
        }
    }
}
