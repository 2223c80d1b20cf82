/*
 * Builds, caches and draws flat glass geometry for the client. prepare creates a Bake per model
 * bakery; the baking-completed handler promotes the newest pending generation to the active bake
 * once it has wall materials. renderAt and renderCornerAt ask that bake for a Draw keyed on every
 * visual field, then emit frame quads and pane quads into the buffer source; the corner path also
 * clips both through the corner geometry. Authored frame lists and draws share one byte budget,
 * evicted oldest first, while clipped corner meshes sit in a separately weighted cache. A client
 * level unload empties all of these caches.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.client.NativeBlockMaterials;
import com.evmevel.neoforge.client.NativeDoorSpriteSource;
import com.evmevel.neoforge.client.NativeMaterialPlayback;
import com.evmevel.neoforge.door.NativeDoorAssets;
import com.evmevel.neoforge.glass.NativeCornerGlassBlock;
import com.evmevel.neoforge.glass.NativeFlatGlassAssets;
import com.evmevel.neoforge.glass.NativeFlatGlassResources;
import com.evmevel.neoforge.glass.NativeFlatGlassVisual;
import com.evmevel.neoforge.glass.NativeGlassEntity;
import com.evmevel.neoforge.glass.NativeGlassSettings;
import com.evmevel.neoforge.shape.NativePanelLayout;
import com.evmevel.neoforge.shape.PanelPlayback;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ProgrammableGlassSettings;
import com.evmevel.render.CornerGlassGeometry;
import com.evmevel.render.FlatGlassPolicy;
import com.evmevel.render.GlassRenderPolicy;
import com.evmevel.render.PanelCornerGeometry;
import com.evmevel.tiles.GlassTextures;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Vector3f;

/**
 * Builds and caches flat glass meshes for the active model bake.
 */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeFlatGlassRenderer {
    /**
     * Shared limit, 8 MiB = 8,388,608 estimated bytes, for the authored-frame array and the draw
     * map together; estimates come from cost, not measured memory.
     */
    private static final int BUDGET = 8 * 1024 * 1024;

    /**
     * A baked frame model and, when its geometry is static, its neutral quads
     * built once at bake time.
     */
    private record Source(BakedModel model, List<BakedQuad> neutral) { }

    /**
     * One eviction-queue entry: key is an Integer index into defaults when defaults is true,
     * otherwise the DrawKey stored in draws.
     */
    private record Owned(Object key, int bytes, boolean defaults) { }

    /**
     * Pane quads with the surface they sample and optional playback media; renderers pick
     * liveLayer when media is non-null and staticLayer otherwise.
     */
    private record Pane(List<BakedQuad> quads, ProgrammableModel.MaterialSnapshot source,
            NativeMaterialPlayback.Material media, boolean opaque, RenderType staticLayer, RenderType liveLayer) { }

    /**
     * glowing is true when frame light is positive; renderers then force full block light on the
     * frame and, in some cases, on the pane.
     */
    private record Draw(List<BakedQuad> frame, Pane pane, int bytes, boolean glowing) { }

    /**
     * Key over every visual field that affects the generated draw. The reusable
     * lookup instance is only used to probe the map and never enters it.
     */
    private static final class DrawKey {
        /**
         * Null only in the cleared reusable lookup key.
         */
        private NativeFlatGlassVisual visual;
        private int hash;

        DrawKey() { }

        DrawKey(NativeFlatGlassVisual visual) { set(visual); }

        /**
         * Every value that can affect the generated draw is part of equality;
         * the hash only narrows the lookup.
         */
        void set(NativeFlatGlassVisual visual) {
            this.visual = visual;
            ProgrammableGlassSettings g = visual.settings().glass();
            FrameSettings f = visual.settings().frames();
            FlatGlassPolicy.Pose pose = visual.pose();
            int h = g.material;
            h = 31 * h + g.shade;
            h = 31 * h + g.tint;
            h = 31 * h + f.front;
            h = 31 * h + f.interior;
            h = 31 * h + f.exterior;
            h = 31 * h + visual.settings().playback().hashCode();
            h = 31 * h + (pose.rotated ? 1 : 0);
            h = 31 * h + pose.depth;
            h = 31 * h + pose.size;
            h = 31 * h + visual.layout().hashCode();
            h = 31 * h + visual.authoredMask();
            h = 31 * h + visual.frameMask();
            h = 31 * h + Objects.hashCode(visual.contact());
            h = 31 * h + visual.contactFacing().ordinal();
            // Double.hashCode pairs with the doubleToLongBits comparison in equals, so 0.0 and
            // -0.0 are distinct keys and NaN matches NaN.
            h = 31 * h + Double.hashCode(visual.contactNear());
            this.hash = 31 * h + (visual.inert() ? 1 : 0);
        }

        /**
         * Dropping the visual keeps the reusable probe from holding the last visual alive between
         * lookups.
         */
        void clear() {
            visual = null;
            hash = 0;
        }

        @Override
        public int hashCode() { return hash; }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof DrawKey key)) return false;
            NativeFlatGlassVisual a = visual;
            NativeFlatGlassVisual b = key.visual;
            // Same instance, or two cleared keys that both hold null.
            if (a == b) return true;
            if (a == null || b == null) return false;
            return a.settings().same(b.settings())
                    && a.pose().rotated == b.pose().rotated
                    && a.pose().depth == b.pose().depth
                    && a.pose().size == b.pose().size
                    && a.layout().equals(b.layout())
                    && a.authoredMask() == b.authoredMask()
                    && a.frameMask() == b.frameMask()
                    && Objects.equals(a.contact(), b.contact())
                    && a.contactFacing() == b.contactFacing()
                    && Double.doubleToLongBits(a.contactNear()) == Double.doubleToLongBits(b.contactNear())
                    && a.inert() == b.inert();
        }
    }

    /**
     * Per-bake state: frame sources, wall materials and the caches built from them; the
     * synchronized methods guard the byte-budgeted caches and counters.
     */
    public static final class Bake {
        private final Map<String, Source> sources;
        // May be null at prepare time; filled in from the wall material bake
        // when baking completes.
        private NativeFlatWallModel.Bake materials;
        private final Function<Material, TextureAtlasSprite> textures;
        private final ResourceManager resources;
        /**
         * 4608 = 18 * 256 slots, indexed as in authored: the upper part encodes size, depth and
         * rotation, and the low 8 bits hold the mask, so a mask needs to fit in 8 bits for its
         * slot to be distinct.
         */
        private final List<BakedQuad>[] defaults = new List[24 * 16 * 12];
        private final Map<DrawKey, Draw> draws = new HashMap<>();
        private final DrawKey lookup = new DrawKey();
        /**
         * Retained entries oldest first; retain evicts from the head.
         */
        private final ArrayDeque<Owned> order = new ArrayDeque<>();
        /**
         * Sum of the costs of every entry currently in order.
         */
        private int bytes;
        /**
         * Counts lists actually built by draw and authored, including those too large to retain;
         * cache hits do not count and clear does not reset it.
         */
        private long builds;

        /**
         * Projected corner meshes keyed by geometry and source quads, bounded
         * by their estimated size.
         */
        private final Cache<CornerMesh, List<BakedQuad>> cornerMeshes =
                CacheBuilder.newBuilder()
                        .maximumWeight(2 * 1024 * 1024)
                        .weigher((CornerMesh key, List<BakedQuad> quads) -> cost(quads))
                        .build();

        /**
         * Each asset model must exist in the baked map; requireNonNull fails the bake with the id
         * as message otherwise. Static models get their neutral quads once here, either the
         * canonical artwork quads or every face quad passed through content; non-static ones keep
         * null so authored regathers them each time and never caches the result.
         */
        Bake(Map<ModelResourceLocation, BakedModel> models, Function<Material, TextureAtlasSprite> textures,
                NativeFlatWallModel.Bake materials, ResourceManager resources) {
            this.materials = materials;
            this.textures = textures;
            this.resources = resources;
            HashMap<String, Source> sources = new HashMap<>();
            for (String id : NativeFlatGlassAssets.models()) {
                BakedModel model = Objects.requireNonNull(
                        models.get(ModelResourceLocation.standalone(ResourceLocation.parse(id))), id);
                List<BakedQuad> neutral = null;
                if (NativeDoorArtwork.isStatic(model)) {
                    if (NativeDoorArtwork.canonicalGeometry(id, resources)) {
                        neutral = NativeDoorArtwork.quads(id, model);
                    } else {
                        // Non-canonical geometry: collect every quad of the model.
                        ArrayList<BakedQuad> quads = new ArrayList<>();
                        for (Direction side : new Direction[] { null, Direction.DOWN, Direction.UP,
                                Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST }) {
                            // The fixed seed makes repeated gathering pick the same quads for
                            // models with random variants.
                            quads.addAll(model.getQuads(null, side, RandomSource.create(42L),
                                    ModelData.EMPTY, null));
                        }
                        neutral = NativeDoorArtwork.content(quads);
                    }
                }
                sources.put(id, new Source(model, neutral));
            }
            // Immutable snapshot, so later changes to the local map cannot reach the bake.
            this.sources = Map.copyOf(sources);
        }

        /**
         * Empty input returns as-is with no cache entry. Otherwise it projects every quad on a
         * miss and stores the flattened list. This method is not synchronized; the Guava cache is
         * thread safe, and two concurrent misses may both project, the later put replacing the
         * earlier.
         */
        List<BakedQuad> corner(CornerGlassGeometry geometry,
                List<BakedQuad> source) {
            if (source.isEmpty()) return source;
            CornerMesh key = new CornerMesh(geometry, source);
            List<BakedQuad> found = cornerMeshes.getIfPresent(key);
            if (found != null) return found;

            List<BakedQuad> result = source.stream()
                    .flatMap(quad -> projectCorner(quad, geometry).stream())
                    .toList();
            cornerMeshes.put(key, result);
            return result;
        }

        /**
         * Clips a quad against the corner geometry, producing zero or more
         * quads with recomputed normal and facing.
         */
        static List<BakedQuad> projectCorner(BakedQuad quad,
                CornerGlassGeometry geometry) {
            // Reads x, y, z at offsets 0 to 2 and u, v at offsets 4 and 5 of each vertex, skipping
            // offset 3; stride is the vertex array length over four, so it follows whatever format
            // the quad uses.
            int[] source = quad.getVertices();
            int stride = source.length / 4;
            double[][] input = new double[4][];
            for (int i = 0; i < 4; i++) {
                int at = i * stride;
                input[i] = new double[] {
                        Float.intBitsToFloat(source[at]),
                        Float.intBitsToFloat(source[at + 1]),
                        Float.intBitsToFloat(source[at + 2]),
                        Float.intBitsToFloat(source[at + 4]),
                        Float.intBitsToFloat(source[at + 5])};
            }
            // The geometry returns a flat vertex list in which each group of four forms one output
            // quad; a trailing incomplete group is ignored by the loop below.
            List<double[]> clipped = geometry.projectQuad(input);
            ArrayList<BakedQuad> result = new ArrayList<>(clipped.size() / 4);
            for (int q = 0; q + 4 <= clipped.size(); q += 4) {
                // Copying the source keeps color, lightmap and other per-vertex data; only
                // position, UV and normal are overwritten.
                int[] data = source.clone();
                float[][] vertices = new float[4][3];
                for (int i = 0; i < 4; i++) {
                    double[] v = clipped.get(q + i);
                    int at = i * stride;
                    for (int axis = 0; axis < 3; axis++) {
                        vertices[i][axis] = (float) v[axis];
                        data[at + axis] = Float.floatToRawIntBits(vertices[i][axis]);
                    }
                    data[at + 4] = Float.floatToRawIntBits((float) v[3]);
                    data[at + 5] = Float.floatToRawIntBits((float) v[4]);
                }
                // Recompute the packed normal and face from the clipped positions.
                Vector3f edgeA = new Vector3f(vertices[1]).sub(new Vector3f(vertices[0]));
                Vector3f edgeB = new Vector3f(vertices[2]).sub(new Vector3f(vertices[0]));
                Vector3f normal = edgeA.cross(edgeB);
                Direction face = quad.getDirection();
                if (normal.lengthSquared() > 1.0e-10F) {
                    normal.normalize();
                    face = Direction.getNearest(normal.x, normal.y, normal.z);
                    int packed = (int) (normal.x * 127.0F) & 0xFF
                            | ((int) (normal.y * 127.0F) & 0xFF) << 8
                            | ((int) (normal.z * 127.0F) & 0xFF) << 16;
                    for (int i = 0; i < 4; i++) data[i * stride + 7] = packed;
                }
                result.add(new BakedQuad(data, quad.getTintIndex(), face,
                        quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion()));
            }
            return result;
        }

        /**
         * 96 bytes per list plus, per quad, 96 bytes and 4 per vertex int; one quad of 32 ints
         * gives 96 + 96 + 128 = 320. The long total is clamped to Integer.MAX_VALUE.
         */
        private static int cost(List<BakedQuad> values) {
            long cost = 96L;
            for (BakedQuad q : values) cost += 96L + (long) q.getVertices().length * 4L;
            return (int) Math.min(Integer.MAX_VALUE, cost);
        }

        /**
         * Adds the entry, then evicts from the head until within budget. Callers pass only costs
         * up to BUDGET, so the new entry survives: after every older entry goes, bytes equals its
         * own cost. An evicted list stays valid for callers that already hold it.
         */
        private void retain(Object key, int cost, boolean defaults) {
            bytes += cost;
            order.addLast(new Owned(key, cost, defaults));
            while (bytes > BUDGET && !order.isEmpty()) {
                Owned old = order.removeFirst();
                bytes -= old.bytes;
                if (old.defaults) this.defaults[(int) old.key] = null;
                else draws.remove((DrawKey) old.key);
            }
        }

        /**
         * Quarter turn about the vertical axis, mapping (x, z) to (1 - z, x); vertex (0.25, y, 0)
         * becomes (1, y, 0.25). The packed normal gets new x = -nz and new z = nx, with y and the
         * top byte kept, so a north normal (0, 0, -127) becomes (127, 0, 0). Horizontal faces turn
         * clockwise to match, NORTH to EAST; UVs are unchanged.
         */
        private static BakedQuad rotate(BakedQuad quad) {
            int[] data = quad.getVertices().clone();
            int stride = data.length / 4;
            for (int vertex = 0; vertex < 4; vertex++) {
                int at = vertex * stride;
                float x = Float.intBitsToFloat(data[at]);
                float z = Float.intBitsToFloat(data[at + 2]);
                data[at] = Float.floatToRawIntBits(1.0F - z);
                data[at + 2] = Float.floatToRawIntBits(x);
                int normal = data[at + 7];
                int nx = (byte) normal;
                int nz = (byte) (normal >>> 16);
                data[at + 7] = (normal & ~0x00FF00FF) | (-nz & 0xFF) | ((nx & 0xFF) << 16);
            }
            Direction face = quad.getDirection().getAxis().isHorizontal()
                    ? quad.getDirection().getClockWise() : quad.getDirection();
            return new BakedQuad(data, quad.getTintIndex(), face, quad.getSprite(),
                    quad.isShade(), quad.hasAmbientOcclusion());
        }

        /**
         * Example key: size 1, depth 2, rotated, mask 5 gives ((1 * 3 + 2) * 2 + 1) << 8 | 5 =
         * 2821. A hit returns the shared immutable list. Parts with y equal to 90 are rotated, and
         * every other y is used unrotated. The list is cached only when every part had precomputed
         * neutral quads and its cost plus 96 fits the budget.
         */
        public synchronized List<BakedQuad> authored(FlatGlassPolicy.Pose pose, int mask) {
            int key = ((pose.size * 3 + pose.depth) * 2 + (pose.rotated ? 1 : 0)) << 8 | mask;
            List<BakedQuad> found = defaults[key];
            if (found != null) return found;
            ArrayList<BakedQuad> quads = new ArrayList<>();
            boolean cache = true;
            for (NativeFlatGlassAssets.Variant part : NativeFlatGlassAssets.frame(pose, mask)) {
                Source source = sources.get(part.model());
                List<BakedQuad> selected = source.neutral;
                if (selected == null) {
                    cache = false;
                    ArrayList<BakedQuad> values = new ArrayList<>();
                    for (Direction side : new Direction[] { null, Direction.DOWN, Direction.UP,
                            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST }) {
                        values.addAll(source.model.getQuads(null, side,
                                RandomSource.create(42L), ModelData.EMPTY, null));
                    }
                    selected = NativeDoorArtwork.content(values);
                }
                for (BakedQuad q : selected) quads.add(part.y() == 90 ? rotate(q) : q);
            }
            found = List.copyOf(quads);
            builds++;
            int cost = cost(found) + 96;
            if (cache && cost <= BUDGET) {
                defaults[key] = found;
                retain(key, cost, true);
            }
            return found;
        }

        /**
         * A choice whose preview entry differs by reference from its catalog option takes the
         * preview texture on the block atlas; its used u and v come from the entry unless the
         * sprite contents report their own. Otherwise the lookup order is the wall bake surface,
         * then a block material's lower sprite with full UV, then the stored choice's surface, and
         * last surface 0.
         */
        private ProgrammableModel.MaterialSnapshot surface(int choice) {
            ModernFinishCatalog.Entry preview = NativeDoorAssets.preview(choice);
            ModernFinishCatalog.Entry entry = ModernFinishCatalog.option(choice);
            if (preview != entry) {
                TextureAtlasSprite sprite = textures.apply(new Material(
                        TextureAtlas.LOCATION_BLOCKS, ResourceLocation.parse(preview.texture())));
                float u = preview.u(), v = preview.v();
                if (sprite.contents() instanceof NativeDoorSpriteSource.Contents c) {
                    u = c.usedU();
                    v = c.usedV();
                }
                return new ProgrammableModel.MaterialSnapshot(sprite, u, v);
            }
            ProgrammableModel.MaterialSnapshot source = materials.surfaces.get(choice);
            if (source != null) return source;
            NativeBlockMaterials.Material custom = NativeBlockMaterials.material(choice);
            if (custom != null) {
                return new ProgrammableModel.MaterialSnapshot(custom.lower(), 1.0F, 1.0F);
            }
            return materials.surfaces.getOrDefault(
                    ModernFinishCatalog.storedChoice(choice), materials.surfaces.get(0));
        }

        /**
         * Takes the texture path for shade and tint at level 1, strips the low programmable glass
         * prefix and looks up the remaining name under glass-palette on the block atlas, with full
         * UV.
         */
        private NativePanelQuads.Material palette(int shade, int tint) {
            String name = GlassTextures.texture(shade, 1, tint)
                    .substring("evmevel:blocks/programmable_glass/low/".length());
            return new NativePanelQuads.Material(new ProgrammableModel.MaterialSnapshot(
                    textures.apply(new Material(TextureAtlas.LOCATION_BLOCKS,
                            ResourceLocation.parse("evmevel:glass-palette/" + name))), 1.0F, 1.0F));
        }

        /**
         * A negative choice means the original metal; otherwise the wall bake interior, or a
         * material built from surface when the bake has none.
         */
        private NativePanelQuads.Material interior(int choice) {
            if (choice < 0) return materials.originalMetal;
            NativePanelQuads.Material selected = materials.interiors.get(choice);
            return selected == null ? new NativePanelQuads.Material(surface(choice)) : selected;
        }

        /**
         * The finally block clears the probe even when setting it throws, so no visual stays
         * referenced through the reusable key.
         */
        synchronized Draw draw(NativeFlatGlassVisual visual) {
            // Probe with the reusable lookup key; a key is allocated only on a
            // cache miss.
            Draw found;
            try {
                lookup.set(visual);
                found = draws.get(lookup);
            } finally {
                lookup.clear();
            }
            if (found != null) return found;
            ProgrammableGlassSettings g = visual.settings().glass();
            FrameSettings f = visual.settings().frames();
            // A negative glass material means built-in palette glass with no playback media. When
            // the material has media, the static surface falls back to wall surface 0, because the
            // live layer samples the media instead.
            NativeMaterialPlayback.Material media = g.material < 0 ? null : materials.playback(g.material);
            NativePanelQuads.Material glass = g.material < 0 ? palette(g.shade, g.tint)
                    : new NativePanelQuads.Material(media == null ? surface(g.material)
                        : materials.surfaces.get(0));
            NativePanelQuads.Material rail = f.front < 0 ? materials.originalGlassRail
                    : materials.glassRails.getOrDefault(f.front,
                        new NativePanelQuads.Material(surface(f.front)));
            NativePanelQuads.Material inner = interior(f.interior);
            NativePanelQuads.Material outer = interior(f.exteriorChoice());
            List<BakedQuad> frame = List.of();
            boolean opaque = GlassRenderPolicy.opaque(g.tint);
            float opacity = GlassRenderPolicy.opacity(g.material, g.tint);
            // Width over height of the used texture region, or the media's own aspect; usedU 1.0
            // and usedV 0.5 give 2.0.
            double aspect = media == null ? glass.surface().usedU() / glass.surface().usedV()
                    : media.aspect();
            List<BakedQuad> pane;
            // A contact means a corner join. It is drawn as a straight bar when both arms exist,
            // differ by under 1e-7 and exactly one side is straight. Bar frames use opacity 1,
            // layout 0 and no material flag.
            if (visual.contact() != null) {
                NativePanelLayout layout = visual.materialLayout();
                PanelCornerGeometry.FlatCorner corner = visual.contact().corner();
                boolean bar = corner.frontArm != null && corner.backArm != null
                        && Math.abs(corner.frontArm - corner.backArm) < 1.0e-7
                        && corner.straightLeft != corner.straightRight;
                if (bar) {
                    ArrayList<BakedQuad> panes = new ArrayList<>();
                    ArrayList<BakedQuad> frames = new ArrayList<>();
                    for (int role = 0; role < 2; role++) {
                        panes.addAll(NativePanelQuads.flatGlassBarPart(
                                visual.contactFacing(), visual.contactNear(), corner,
                                corner.frontArm, role, false, glass, rail, inner, outer,
                                g.material < 0 ? 0 : g.textureLayout(), layout, opacity, aspect,
                                g.material >= 0));
                        if (g.framed) {
                            frames.addAll(NativePanelQuads.flatGlassBarPart(
                                    visual.contactFacing(), visual.contactNear(), corner,
                                    corner.frontArm, role, true, glass, rail, inner, outer,
                                    0, layout, 1.0F, aspect, false));
                        }
                    }
                    pane = List.copyOf(panes);
                    frame = List.copyOf(frames);
                } else {
                    pane = NativePanelQuads.flatGlassCornerPane(visual.contactFacing(),
                            visual.contactNear(), corner, glass, g.material < 0 ? 0 : g.textureLayout(),
                            layout, opacity, aspect, g.material >= 0);
                    if (g.framed) frame = NativePanelQuads.flatGlassCornerFrame(visual.contactFacing(),
                            visual.contactNear(), corner, glass, rail, inner, outer);
                }
            } else {
                // Without a contact, built-in glass ignores the texture layout and panel layout;
                // replacement glass uses both plus the aspect.
                pane = g.material < 0
                        ? NativePanelQuads.flatGlassBuiltin(visual.facing(), visual.pose().depth, glass, opacity)
                        : NativePanelQuads.flatGlassReplacement(visual.facing(), visual.pose().depth,
                            glass, g.textureLayout(), visual.layout(), opacity, aspect);
                // A frame is built here only for framed glass whose visual selects it; otherwise
                // frame stays empty. Unselected frames use four equal 0.0625 widths, 1/16 of a
                // block per side, and aspect 1.0.
                if (g.framed && visual.selectedFrame()) {
                    ModernFinishCatalog.Entry entry = ModernFinishCatalog.option(f.front);
                    boolean selected = f.front >= 0;
                    boolean border = selected && entry.frame() != null && entry.frame().border();
                    double[] widths = selected
                            ? NativeTrapdoorFrameBorders.read(resources, entry).fractions()
                            : new double[] { 0.0625, 0.0625, 0.0625, 0.0625 };
                    frame = NativePanelQuads.flatGlassSelectedFrame(visual.facing(), visual.pose().depth,
                            visual.frameMask(), selected, border, widths,
                            selected && entry.frame() != null ? entry.frame().aspect() : 1.0,
                            rail, inner, outer, selected ? new NativePanelQuads.Material(surface(f.front)) : null);
                }
            }
            ProgrammableModel.MaterialSnapshot source = glass.surface();
            // The static layer follows opacity of the tint; a live layer exists only with media
            // and uses the media texture for the current playback mode.
            Pane projection = new Pane(pane, source, media, opaque,
                    opaque ? Layers.OPAQUE_PANE : Layers.PANE,
                    media == null ? null : NativeFlatGlassLayers.media(
                            media.texture(visual.settings().playback().mode()), opaque));
            // Frame and pane costs plus a fixed 512-byte overhead for the draw itself.
            int cost = cost(frame) + cost(pane) + 512;
            boolean glow = visual.settings().frameLight() > 0;
            found = new Draw(frame, projection, cost, glow);
            builds++;
            // Only draws within budget are retained. The stored key keeps this visual instance and
            // the hash computed now, so the visual's fields must not change afterwards or later
            // lookups can miss or match wrongly.
            if (cost <= BUDGET) {
                // The only path that must materialise ownership is first use.
                DrawKey key = new DrawKey(visual);
                draws.put(key, found);
                retain(key, cost, false);
            }
            return found;
        }

        public synchronized long retainedBytes() { return bytes; }
        public synchronized long builds() { return builds; }
        /**
         * Empties every cache and the byte total, but the builds counter keeps counting. Lists
         * already handed out remain usable.
         */
        public synchronized void clear() {
            Arrays.fill(defaults, null);
            draws.clear();
            lookup.clear();
            order.clear();
            cornerMeshes.invalidateAll();
            bytes = 0;
        }

        private record CornerMesh(CornerGlassGeometry geometry, List<BakedQuad> source) { }
    }

    /**
     * A prepared bake tagged with a generation that rises on every prepare call.
     */
    private record Prepared(long generation, Bake bake) { }
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Weak keys compare bakeries by identity and drop an entry once its bakery is collected; at
     * most two pending bakes are kept.
     */
    private static final Cache<Object, Prepared> PENDING =
            CacheBuilder.newBuilder().weakKeys().maximumSize(2).build();
    /**
     * Volatile so currentBake can read it without taking the lock.
     */
    private static volatile Prepared active;

    /**
     * Returns null when flat glass resources are inactive; otherwise the new bake waits in PENDING
     * until its bakery completes.
     */
    public static Bake prepare(Object bakery, Map<ModelResourceLocation, BakedModel> models,
            Function<Material, TextureAtlasSprite> textures, NativeFlatWallModel.Bake materials,
            ResourceManager resources) {
        // Retain no model snapshot while flat glass resources are inactive.
        if (!NativeFlatGlassResources.active()) return null;
        Bake bake = new Bake(models, textures, materials, resources);
        PENDING.put(bakery, new Prepared(GENERATION.incrementAndGet(), bake));
        return bake;
    }

    /**
     * Runs at lowest priority and always removes the pending entry. A bake that still has no
     * materials after the fallback is never activated and is then unreachable from here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static synchronized void completed(ModelEvent.BakingCompleted event) {
        Prepared ready = PENDING.getIfPresent(event.getModelBakery());
        PENDING.invalidate(event.getModelBakery());
        // Never let an older generation replace a newer active one.
        if (ready != null && (active == null || ready.generation > active.generation)) {
            // Fall back to the current wall material bake when none was
            // available at prepare time.
            if (ready.bake.materials == null) {
                ready.bake.materials = NativePanelPlaybackRenderer.currentBake();
            }
            // Activate only a bake that has materials.
            if (ready.bake.materials != null) active = ready;
        }
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent event) throws IOException {
        if (NativeFlatGlassResources.active()) NativeFlatGlassLayers.shaders(event);
    }

    /**
     * Null until a bake with materials has completed.
     */
    public static Bake currentBake() { return active == null ? null : active.bake; }

    // Pane layers on the block atlas, translucent and opaque.
    private static final class Layers {
        /**
         * Holder class, so both render types are created on first use of Layers rather than when
         * the renderer class loads.
         */
        static final RenderType PANE = NativePanelPlaybackRenderer.renderType(TextureAtlas.LOCATION_BLOCKS, false);
        static final RenderType OPAQUE_PANE = NativePanelPlaybackRenderer.renderType(TextureAtlas.LOCATION_BLOCKS, true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void buffers(RegisterRenderBuffersEvent event) {
        if (NativeFlatGlassResources.active()) {
            event.registerRenderBuffer(Layers.PANE);
            NativeFlatGlassLayers.buffers(event);
        }
    }

    /**
     * Frames use wall surface 0 with default playback at tick 0, on the flat frame layer without a
     * contact and the shared frame type with one. Glow replaces the low 16 bits of light with
     * 0xF0, full block light, keeping sky light: 0x00A00050 becomes 0x00A000F0. The pane glows
     * only when glowing, framed, material-textured and opaque. Returns the layer the pane used.
     */
    public static RenderType renderAt(Bake bake, NativeFlatGlassVisual visual, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay) {
        Draw draw = bake.draw(visual);
        if (!draw.frame.isEmpty()) {
            NativePanelPlaybackRenderer.emit(draw.frame, bake.materials.surfaces.get(0), null,
                    PanelPlayback.DEFAULT, 0L, poses.last(),
                    buffers.getBuffer(visual.contact() == null
                        ? NativeFlatGlassLayers.FRAME : NativePanelPlaybackRenderer.frameRenderType()),
                    draw.glowing && visual.contact() == null ? (light & ~0xFFFF) | 0xF0 : light, overlay);
        }
        Pane pane = draw.pane;
        PanelPlayback playback = visual.settings().playback();
        RenderType layer = pane.media != null ? pane.liveLayer : pane.staticLayer;
        NativePanelPlaybackRenderer.emit(pane.quads, pane.source, pane.media, playback,
                NativeMaterialPlayback.tick(), poses.last(), buffers.getBuffer(layer),
                draw.glowing && visual.settings().glass().framed && visual.settings().glass().material >= 0
                        && pane.opaque ? (light & ~0xFFFF) | 0xF0 : light, overlay);
        return layer;
    }

    /**
     * Inert owners draw nothing. The visual is fixed: unrotated, depth 0, the glass size, unit
     * layout, the block's mask as both authored and frame mask, no contact, NORTH, near distance
     * 6.0 and not inert. The draw always supplies the pane and glow; the frame comes from authored
     * quads when the visual asks for them. Both lists go through the corner mesh cache, and the
     * pane here never glows.
     */
    public static void renderCornerAt(Bake bake, NativeGlassEntity owner, NativeCornerGlassBlock block,
            PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        if (owner.inert()) return;

        NativeGlassSettings settings = owner.settings();
        int mask = block.frameMask(owner);
        FlatGlassPolicy.Pose pose = new FlatGlassPolicy.Pose(false, 0, settings.glass().size);
        NativeFlatGlassVisual visual = new NativeFlatGlassVisual(settings, pose,
                NativePanelLayout.UNIT, mask, mask, null, Direction.NORTH, 6.0, false);
        CornerGlassGeometry geometry = block.projection(owner.getBlockState());
        Draw draw = bake.draw(visual);
        List<BakedQuad> source = visual.authoredFrame()
                ? bake.authored(pose, mask) : draw.frame;
        if (!source.isEmpty()) {
            NativePanelPlaybackRenderer.emit(bake.corner(geometry, source),
                    bake.materials.surfaces.get(0), null, PanelPlayback.DEFAULT, 0L,
                    poses.last(), buffers.getBuffer(NativeFlatGlassLayers.FRAME),
                    draw.glowing ? (light & ~0xFFFF) | 0xF0 : light, overlay);
        }
        Pane pane = draw.pane;
        NativePanelPlaybackRenderer.emit(bake.corner(geometry, pane.quads), pane.source,
                pane.media, settings.playback(), NativeMaterialPlayback.tick(), poses.last(),
                buffers.getBuffer(pane.media != null ? pane.liveLayer : pane.staticLayer),
                light, overlay);
    }

    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class Lifecycle {
        /**
         * Only client-side unloads clear the caches; the bake stays active and refills on the next
         * render.
         */
        @SubscribeEvent
        public static void unload(LevelEvent.Unload event) {
            if (event.getLevel().isClientSide()) {
                Bake bake = currentBake();
                if (bake != null) bake.clear();
            }
        }
    }

    private NativeFlatGlassRenderer() { }
}
