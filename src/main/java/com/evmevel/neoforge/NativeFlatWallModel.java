/*
 * Draws programmable wall panels (flat, diagonal, corner, porthole and diagonal glass) by wrapping
 * a baked block model and building quads on demand from the wall appearance carried in ModelData.
 * A shared Bake resolves every material sprite once in its constructor and owns the caches: a
 * weighted Guava cache of quad lists keyed by geometry and material choices, two byte-budgeted
 * maps for pane and body projections that evict oldest first, and a weak-keyed loading cache of
 * terrain glass. getQuads picks the builder from the block type, falls back to default geometry
 * when the appearance is absent or disagrees with the block state, and delegates to Bake. Items go
 * through an ItemOverrides that decodes stack data into an ItemChoice and returns a cached
 * item-mode wrapper, which remaps the original quads' UVs onto the chosen surface sprite.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapDecoder;
import com.mojang.serialization.MapLike;
import com.evmevel.neoforge.client.NativeMaterialPlayback;
import com.evmevel.neoforge.shape.NativeCornerWallBlock;
import com.evmevel.neoforge.shape.NativeCornerWallGeometry;
import com.evmevel.neoforge.shape.NativeDiagonalGlassLayout;
import com.evmevel.neoforge.shape.NativeDiagonalWallBlock;
import com.evmevel.neoforge.shape.NativeDiagonalWallGeometry;
import com.evmevel.neoforge.shape.NativeDiagonalWallTopology;
import com.evmevel.neoforge.shape.NativeFlatBarOwner;
import com.evmevel.neoforge.shape.NativeFlatWallBlock;
import com.evmevel.neoforge.shape.NativeFlatWallGeometry;
import com.evmevel.neoforge.shape.NativePanelKind;
import com.evmevel.neoforge.shape.NativePanelLayout;
import com.evmevel.neoforge.shape.NativePortholeLayout;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.NativeWallGeometry;
import com.evmevel.neoforge.shape.PanelPlayback;
import com.evmevel.neoforge.shape.ProgrammableShapeEntity;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.persistence.StairState;
import com.evmevel.persistence.WallSettings;
import com.evmevel.render.CornerGlassGeometry;
import com.evmevel.render.DiagonalPortholeProjection;
import com.evmevel.render.GlassRenderPolicy;
import com.evmevel.render.PanelDepthPolicy;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.ui.ProgrammableBlockDialog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.util.TriState;

/**
 * The constructor is private, so wrappers here come only from Bake.wrap, which passes a null
 * choice, or from resolveItem, which passes a decoded ItemChoice. All wrappers made from one Bake
 * share its materials and caches.
 */
final class NativeFlatWallModel extends BakedModelWrapper<BakedModel> {
    /**
     * Keeping these in a nested holder class means the render type accessors are first called when
     * getRenderTypes touches Layers, not when the outer class loads.
     */
    private static final class Layers {
        /**
         * The one layer reported for every non-glass block wrapper, and for glass item wrappers
         * that take the block path.
         */
        static final ChunkRenderTypeSet VALUE = ChunkRenderTypeSet.of(RenderType.cutout());
        /**
         * Used only by item wrappers whose kind is not WALL, so porthole and glass items draw on
         * the translucent item sheet.
         */
        static final List<RenderType> ITEM = List.of(Sheets.translucentItemSheet());
    }

    /** Diagonal glass baked into terrain: rails on the cutout layer and the pane on its own layer; a null pane layer means not baked. */
    record TerrainGlass(List<BakedQuad> rails, List<BakedQuad> pane, RenderType paneLayer) {
        /**
         * Empty rails, an empty pane and no pane layer: baked() is false, getRenderTypes reports
         * no layers, and every call to quads returns an empty list.
         */
        static final TerrainGlass FALLBACK = new TerrainGlass(List.of(), List.of(), null);

        /**
         * True exactly when prepareTerrainGlass accepted the appearance and chose a layer for the
         * pane.
         */
        boolean baked() { return paneLayer != null; }

        /**
         * Cutout is checked first, so when the pane layer is itself cutout (opaque catalog glass)
         * the merged list in rails is returned and the empty pane never is. For a translucent pane
         * with rails, cutout gives the rails, translucent gives the pane, a null layer gives both
         * joined, and any other layer gives nothing.
         */
        List<BakedQuad> quads(RenderType layer) {
            if (layer == RenderType.cutout()) return rails;
            if (layer == paneLayer) return pane;
            // A null layer asks for every quad at once; the rails and pane are joined into a new
            // immutable list on each such call.
            if (layer == null && !rails.isEmpty()) {
                ArrayList<BakedQuad> all = new ArrayList<>(rails);
                all.addAll(pane);
                return List.copyOf(all);
            }
            // With no rails, a null layer yields the pane alone; any layer not matched above
            // yields an empty list.
            return layer == null ? pane : List.of();
        }
    }

    /**
     * Geometry is a diagonal pose or the flat geometry itself (see descriptor), and the three ints
     * are render indices from index(). mode holds the housing layout, or 0 for bar bodies, whose
     * quads ignore the layout.
     */
    private record Key(Object geometry, int main, int interior, int exterior, int mode) {}
    /**
     * Like Key but adds the porthole layout. Interior and exterior are already resolved against
     * the side texture, so two appearances that resolve to the same indices share cached quads.
     */
    private record ApertureKey(
            Object geometry, NativePortholeLayout aperture, int main, int interior, int exterior, int mode) {}

    /**
     * material is -1 for palette glass, the stored catalog choice when standalone (raw) is true,
     * or a render index otherwise. layout is 0 for palette glass, so a texture layout setting does
     * not split the cache there.
     */
    private record PaneKey(
            Object geometry,
            NativePortholeLayout aperture,
            int material,
            int shade,
            int tint,
            int layout,
            boolean standalone) {}

    /**
     * Key for diagonal glass panes; it has the same material and standalone rules as PaneKey but
     * keys on the pose and the diagonal glass layout.
     */
    private record GlassKey(
            NativeDiagonalWallGeometry.Pose pose,
            NativeDiagonalGlassLayout layout,
            int material,
            int shade,
            int tint,
            int mode,
            boolean standalone) {}

    /**
     * Key for diagonal glass rails. mask is the diagonal glass hide mask, and material follows the
     * encoding explained in glassFrame.
     */
    private record GlassFrameKey(
            NativeDiagonalWallGeometry.Pose pose,
            int mask,
            int material,
            int shade,
            int front,
            int interior,
            int exterior) {}

    /**
     * The side is part of the key because the source model returns different quads for each face
     * and for null.
     */
    private record ItemKey(BakedModel source, int main, boolean custom, Direction side) {}

    /**
     * Owns the resolved materials and every quad cache for one set of surfaces. The projection
     * methods are synchronized; the Guava caches handle their own concurrency.
     */
    static final class Bake {
        /**
         * Surfaces keyed by render index; index 0 also serves as the authored sprite for items and
         * as the placeholder surface for raw playback panes.
         */
        final Map<Integer, ProgrammableModel.MaterialSnapshot> surfaces;
        /**
         * interiors pairs each surface with up to four edge rail sprites; glassRails reuses those
         * edges but starts from the first edge sprite, or the surface when there are none.
         */
        final Map<Integer, NativePanelQuads.Material> interiors, glassRails;
        final NativePanelQuads.Material originalMetal, originalGlassRail;
        /**
         * Palette glass materials indexed [shade][tint], with shade in
         * 0..GlassTextures.IDS.length-1 and tint in 0..3.
         */
        private final NativePanelQuads.Material[][] palette = new NativePanelQuads.Material[GlassTextures.IDS.length][4];
        /**
         * One captured playback per catalog entry, looked up by stored choice in playback(int).
         */
        private final NativeMaterialPlayback.Material[] playback;
        /**
         * The weight is an estimated byte size: keyCost plus 96 per quad plus 4 per vertex int.
         * For example, one quad with 32 ints under a flat key weighs 384 + 96 + 128 = 608, and
         * Guava evicts once the total passes 16 MiB.
         */
        final Cache<Object, List<BakedQuad>> quads = CacheBuilder.newBuilder()
                .maximumWeight(16 * 1024 * 1024)
                .weigher((Object key, List<BakedQuad> quads) ->
                        keyCost(key) + quads.stream().mapToInt(q -> 96 + q.getVertices().length * 4).sum())
                .build();
        /** Pane projections, evicted oldest first once their estimated size exceeds the budget. */
        private final Map<ProjectionKey, PaneProjection> playbackPanes = new HashMap<>();
        /**
         * Insertion order of playbackPanes keys. A hit does not move its entry, so eviction
         * removes the oldest inserted entry, not the least recently used one.
         */
        private final ArrayDeque<SnapshotEntry> playbackOrder = new ArrayDeque<>();
        /**
         * A reusable probe key, so map lookups allocate nothing on a hit. It is touched only
         * inside the synchronized projection methods, and each of them clears it in finally.
         */
        private final ProjectionKey lookup = new ProjectionKey();
        /**
         * With weakKeys, Guava compares appearances by identity, so an equal but distinct
         * appearance object is prepared again, and entries go away once their appearance is
         * collected.
         */
        private final LoadingCache<NativeWallEntity.WallAppearance, TerrainGlass> terrainGlass = CacheBuilder.newBuilder()
                .weakKeys().maximumSize(8192).build(CacheLoader.from(this::prepareTerrainGlass));
        /**
         * The running sum of the costs in playbackOrder. Eviction and the budget check in
         * paneProjection both depend on this sum matching the map.
         */
        private int playbackBytes;
        /**
         * Body quad lists, managed the same way as playbackPanes and capped separately at 4 MiB
         * through bodyOrder and bodyBytes.
         */
        private final Map<ProjectionKey, List<BakedQuad>> bodies = new HashMap<>();
        private final ArrayDeque<SnapshotEntry> bodyOrder = new ArrayDeque<>();
        private int bodyBytes;

        /** Baked terrain glass for the appearance, or the fallback when it has no section offset or is switched off. */
        TerrainGlass terrainGlass(NativeWallEntity.WallAppearance appearance) {
            // The system property is read on every call, so setting it disables terrain glass for
            // later chunk builds without clearing the cache.
            if (appearance == null
                    || appearance.glassSectionOffset() == null
                    || Boolean.getBoolean("evmevel.diagonalGlassTerrainOff"))
                return TerrainGlass.FALLBACK;
            // Misses run prepareTerrainGlass; getUnchecked rethrows any loader failure as an
            // unchecked exception.
            return terrainGlass.getUnchecked(appearance);
        }

        /**
         * Returns FALLBACK unless the glass can be drawn as fixed chunk geometry: a single-frame
         * sprite, either no playback or mode-1 playback with an atlas-static catalog entry, and
         * every rail and pane vertex inside the section after offsetting.
         */
        private TerrainGlass prepareTerrainGlass(NativeWallEntity.WallAppearance appearance) {
            var glass = appearance.glass();
            // Uses the non-raw glass material, the same one glassFrame and the non-raw glassPane
            // bake with.
            var contents = glassMaterial(appearance, false).surface().sprite().contents();
            // A sprite with more than one unique frame falls back here, so only single-frame
            // sprites are baked into terrain.
            if (contents.getUniqueFrames().count() > 1) return TerrainGlass.FALLBACK;
            // A material that has playback is baked only when the appearance's playback mode is 1
            // and its catalog entry reports an atlas-static playback.
            if (playback(glass.material) != null
                    && (appearance.playback().mode() != 1
                    || !ModernFinishCatalog.entry(glass.material).playback().atlasStatic()))
                return TerrainGlass.FALLBACK;
            // glassFrame returns an empty list for unframed glass, so rails may be empty here; the
            // pane is baked non-raw.
            var rails = glassFrame(appearance); var pane = glassPane(appearance, false);
            var section = appearance.glassSectionOffset();
            // Both lists must pass. A vertex sticking out of the section by the offset sends the
            // whole appearance to the fallback.
            if (!contained(rails, section) || !contained(pane, section)) return TerrainGlass.FALLBACK;
            // clear records whether the tint is opaque under GlassRenderPolicy; it decides the
            // pane's layer below.
            boolean clear = GlassRenderPolicy.opaque(glass.tint);
            // Opaque catalog glass is joined into one list on the cutout layer with an empty pane,
            // so quads(cutout) returns everything in one pass.
            if (clear && glass.material >= 0) {
                ArrayList<BakedQuad> all = new ArrayList<>(rails); all.addAll(pane);
                return new TerrainGlass(List.copyOf(all), List.of(), RenderType.cutout());
            }
            // Otherwise rails stay on cutout, and the pane goes to solid when its tint is opaque
            // (palette glass here) or to translucent otherwise.
            return new TerrainGlass(rails, pane, clear ? RenderType.solid() : RenderType.translucent());
        }

        // Every vertex, shifted by the section offset, must stay inside the 0..16 block bounds.
        private static boolean contained(List<BakedQuad> quads, BlockPos offset) {
            // Every quad is checked, and an empty list counts as contained.
            for (var quad : quads) {
                var data = quad.getVertices();
                // The step is a quarter of the int array, so exactly the four vertex starts are
                // visited and the first three ints of each are read as position floats.
                for (int index = 0; index < data.length; index += data.length / 4) {
                    float x = offset.getX() + Float.intBitsToFloat(data[index]);
                    float y = offset.getY() + Float.intBitsToFloat(data[index + 1]);
                    float z = offset.getZ() + Float.intBitsToFloat(data[index + 2]);
                    // The checks are negated rather than inverted, so a NaN coordinate also fails
                    // and the glass falls back.
                    if (!(x >= 0) || !(y >= 0) || !(z >= 0) || !(x <= 16) || !(y <= 16) || !(z <= 16)) {
                        return false;
                    }
                }
            }
            // Reached only when every vertex of every quad lies within 0..16 on all three axes
            // after the offset.
            return true;
        }

        /**
         * Resolves every sprite up front through the supplied function, so the bake methods below
         * never look up textures themselves.
         */
        Bake(Map<Integer, ProgrammableModel.MaterialSnapshot> surfaces, Function<Material, TextureAtlasSprite> sprite) {
            this.surfaces = surfaces;
            var prepared = new HashMap<Integer, NativePanelQuads.Material>();
            for (var entry : surfaces.entrySet()) {
                // Surface keys at or beyond the catalog size have no catalog entry and so no frame
                // or edges.
                var frame = entry.getKey() < ModernFinishCatalog.ENTRIES.size()
                        ? ModernFinishCatalog.ENTRIES.get(entry.getKey()).frame() : null;
                var edges = new ArrayList<ProgrammableModel.MaterialSnapshot>();
                // Only bordered frames with a rail get edges: four sprites, where edge 0 uses the
                // rail path as is and edges 1 to 3 add "_edge_1" to "_edge_3".
                if (frame != null && frame.border()) {
                    var rail = frame.rail();
                    if (rail != null) for (int edge = 0; edge < 4; edge++) {
                        edges.add(new ProgrammableModel.MaterialSnapshot(sprite.apply(new Material(TextureAtlas.LOCATION_BLOCKS,
                                ResourceLocation.parse(rail + (edge == 0 ? "" : "_edge_" + edge)))), 1, 1));
                    }
                }
                // Every surface gets an interior material, with an empty edge list when it has no
                // bordered rail.
                prepared.put(entry.getKey(), new NativePanelQuads.Material(entry.getValue(), edges));
            }
            // Filled in catalog order, so playback(int) can index it directly by stored choice.
            playback = new NativeMaterialPlayback.Material[ModernFinishCatalog.ENTRIES.size()];
            for (int index = 0; index < playback.length; index++) {
                playback[index] = NativeMaterialPlayback.capture(ModernFinishCatalog.ENTRIES.get(index));
            }
            // The palette sprite path is built by cutting a fixed-length leading prefix from the
            // shade-and-tint texture name and placing the rest under glass-palette/ in the evmevel
            // namespace.
            for (int shade = 0; shade < palette.length; shade++) for (int tint = 0; tint < 4; tint++) {
                String path = GlassTextures.texture(shade, 1, tint).substring("evmevel:blocks/programmable_glass/low/".length());
                var paletteSprite = sprite.apply(new Material(TextureAtlas.LOCATION_BLOCKS,
                        ResourceLocation.fromNamespaceAndPath("evmevel", "glass-palette/" + path)));
                palette[shade][tint] = new NativePanelQuads.Material(new ProgrammableModel.MaterialSnapshot(paletteSprite, 1, 1));
            }
            // Walks prepared, the same surfaces, a second time to build rail materials; each one
            // carries whether its catalog frame has an authored rail.
            var rails = new HashMap<Integer, NativePanelQuads.Material>();
            for (var entry : prepared.entrySet()) {
                var frame = entry.getKey() < ModernFinishCatalog.ENTRIES.size()
                        ? ModernFinishCatalog.ENTRIES.get(entry.getKey()).frame() : null;
                var material = entry.getValue();
                rails.put(entry.getKey(), new NativePanelQuads.Material(
                        material.edges().isEmpty() ? material.surface() : material.edges().getFirst(),
                        material.edges(), frame != null && frame.authoredRail()));
            }
            // Map.copyOf makes the rail map immutable, so later reads from bake calls need no
            // locking.
            glassRails = Map.copyOf(rails);
            // Used for glass rails whenever the front frame choice is negative.
            originalGlassRail = new NativePanelQuads.Material(new ProgrammableModel.MaterialSnapshot(sprite.apply(new Material(
                    TextureAtlas.LOCATION_BLOCKS, ResourceLocation.parse("evmevel:frame-default/double_frame_metal"))), 1, 1));
            interiors = Map.copyOf(prepared);
            // Used for interior and exterior metal whenever a choice is negative (see
            // material(int)).
            originalMetal = new NativePanelQuads.Material(new ProgrammableModel.MaterialSnapshot(sprite.apply(new Material(
                    TextureAtlas.LOCATION_BLOCKS, ResourceLocation.parse("evmevel:frame-default/metal_side"))), 1, 1));
        }

        /**
         * The two-argument form is a non-porthole wrapper of kind WALL.
         */
        BakedModel wrap(BakedModel original, boolean item) { return wrap(original, item, false); }
        BakedModel wrap(BakedModel original, boolean item, boolean porthole) {
            // The boolean form picks PORTHOLE or WALL; GLASS wrappers come only from the
            // NativePanelKind overload.
            return wrap(original, item, porthole ? NativePanelKind.PORTHOLE : NativePanelKind.WALL);
        }
        BakedModel wrap(BakedModel original, boolean item, NativePanelKind kind) {
            // Wrappers built here have no ItemChoice, so item wrappers from here keep the original
            // quads until resolveItem supplies one.
            return new NativeFlatWallModel(original, this, item, kind, null);
        }

        /**
         * Returns null for negative materials and for stored choices past the catalog size;
         * callers treat null as having no playback.
         */
        NativeMaterialPlayback.Material playback(int material) {
            int choice = ModernFinishCatalog.storedChoice(material);
            // storedChoice runs even for negative materials, but its result is ignored then
            // because material < 0 is tested first.
            return material < 0 || choice >= playback.length ? null : playback[choice];
        }

        /**
         * Pane quads plus playback data for one appearance, cached under a 4 MiB estimated budget.
         * Synchronized because the shared lookup key, the map, the order deque and the byte count
         * must change together.
         */
        synchronized PaneProjection paneProjection(NativeWallEntity.WallAppearance appearance) {
            try {
                lookup.set(appearance);
                var found = playbackPanes.get(lookup);
                if (found != null) return found;
                // The probe is copied into a stable key because lookup is cleared in finally and
                // reused by the next call.
                var stable = new ProjectionKey(lookup);
                var playback = playback(appearance.glass().material);
                var geometry = appearance.geometry();
                // GLASS appearances bake the diagonal glass pane and other kinds the porthole
                // pane, both raw when the material has playback, so the key depends on the stored
                // choice and not on a render index.
                found = new PaneProjection(appearance.kind() == NativePanelKind.GLASS
                        ? glassPane(appearance, playback != null)
                        : pane(appearance, geometry, playback != null),
                        playback, surfaces.get(0), GlassRenderPolicy.opaque(appearance.glass().tint));
                // A fixed 3 KiB for the projection itself, plus the key cost and the per-quad
                // estimate used by the quads cache.
                int cost = 3 * 1024 + stable.cost();
                for (var quad : found.quads()) cost += 96 + quad.getVertices().length * 4;
                // Evicts oldest first until the new entry fits. For example, with 4,190,000 bytes
                // held and a cost of 5,000, the sum passes 4,194,304, so entries are removed until
                // it does not.
                while (playbackBytes + cost > 4 * 1024 * 1024 && !playbackOrder.isEmpty()) {
                    var oldest = playbackOrder.removeFirst();
                    playbackPanes.remove(oldest.key);
                    playbackBytes -= oldest.cost;
                }
                // An entry bigger than the whole budget is returned but not stored, after the loop
                // above has already emptied the map.
                if (cost <= 4 * 1024 * 1024) {
                    playbackPanes.put(stable, found);
                    playbackOrder.addLast(new SnapshotEntry(stable, cost));
                    playbackBytes += cost;
                }
                return found;
            } finally {
                // Dropping the object references keeps the probe from holding on to geometry or
                // layouts between calls; the ints are rewritten by the next set.
                lookup.clear();
            }
        }

        /**
         * Body quads for an appearance, with the same oldest-first 4 MiB scheme as paneProjection
         * but a 512-byte base cost and its own map, order and byte count.
         */
        synchronized List<BakedQuad> bodyProjection(NativeWallEntity.WallAppearance appearance) {
            try {
                lookup.set(appearance);
                var found = bodies.get(lookup);
                if (found != null) return found;
                var stable = new ProjectionKey(lookup);
                var geometry = appearance.geometry();
                // Glass kinds bake only their rails, portholes bake the aperture body, and the
                // rest bake a plain body with separate interior and exterior frame choices.
                found = appearance.kind() == NativePanelKind.GLASS ? glassFrame(appearance)
                        : appearance.kind() == NativePanelKind.PORTHOLE ? aperture(appearance, geometry)
                        : body(geometry, appearance.base().housing().mainTexture,
                        appearance.frames().interior, appearance.frames().exteriorChoice(),
                        appearance.base().housing().layout);
                int cost = 512 + stable.cost();
                for (var quad : found) cost += 96 + quad.getVertices().length * 4;
                while (bodyBytes + cost > 4 * 1024 * 1024 && !bodyOrder.isEmpty()) {
                    var oldest = bodyOrder.removeFirst();
                    bodies.remove(oldest.key);
                    bodyBytes -= oldest.cost;
                }
                if (cost <= 4 * 1024 * 1024) {
                    bodies.put(stable, found);
                    bodyOrder.addLast(new SnapshotEntry(stable, cost));
                    bodyBytes += cost;
                }
                return found;
            } finally {
                lookup.clear();
            }
        }

        /**
         * Takes a render index; negative selects the default metal material.
         */
        private NativePanelQuads.Material material(int choice) {
            return choice < 0 ? originalMetal : interiors.get(choice);
        }

        /**
         * The porthole body. Negative interior and exterior frame choices fall back to the side
         * texture, and a negative side leaves them -1, which material(int) turns into the default
         * metal.
         */
        List<BakedQuad> aperture(NativeWallEntity.WallAppearance appearance, NativeWallGeometry geometry) {
            // Render indices from here on, so the cache key holds the resolved choices.
            int main = index(appearance.base().housing().mainTexture);
            int side = appearance.base().sideTexture() < 0 ? -1
                    : index(appearance.base().sideTexture());
            int interior = appearance.frames().interior < 0 ? side : index(appearance.frames().interior);
            int exterior = appearance.frames().exteriorChoice() < 0 ? side
                    : index(appearance.frames().exteriorChoice());
            int layout = appearance.base().housing().layout;
            var descriptor = appearance.aperture();
            var key = new ApertureKey(descriptor(geometry), descriptor,
                    main, interior, exterior, layout);
            // Cache values are always lists of quads; the cast only recovers the type the shared
            // Object-keyed cache loses.
            var cached = (List<BakedQuad>) quads.getIfPresent(key);
            if (cached != null) return cached;
            // The housing surface for the main texture, without edges.
            var wall = new NativePanelQuads.Material(surfaces.get(main));
            List<BakedQuad> baked;
            if (geometry instanceof NativeDiagonalWallGeometry.Geometry diagonal) {
                var pose = diagonal.pose();
                // A solid diagonal porthole is drawn as a plain body, with the exterior choice
                // used for both interior and exterior.
                if (descriptor.solid()) baked = body(geometry, main, exterior, exterior, layout);
                else {
                    // See projection(): a corner is present only for mode-1 poses that have a
                    // join.
                    var projection = projection(pose);
                    baked = NativePanelQuads.diagonalAperture(pose.facing(), projection, NativePanelSlice.get(descriptor),
                            wall, material(interior), material(exterior), layout, pose.layout(), descriptor.hideLeft(),
                            descriptor.hideRight(), descriptor.hideLower(),
                            descriptor.hideUpper(), 4.0);
                    // Corner-joined diagonal portholes also get arm quads, built with the exterior
                    // material.
                    if (projection.corner != null) {
                        var all = new ArrayList<BakedQuad>(baked);
                        all.addAll(NativePanelQuads.diagonalArms(pose, wall,
                                material(exterior), layout, pose.layout()));
                        baked = List.copyOf(all);
                    }
                }
            } else {
                // Any geometry that is not diagonal is cast to flat here, so another geometry type
                // throws a ClassCastException.
                var flat = (NativeFlatWallGeometry.Geometry) geometry;
                var bar = NativeFlatBarOwner.from(flat);
                // Three cases: a joined flat panel without a bar uses the bent body, a plain flat
                // panel uses the aperture (full depth starts at 0 with 4 and 16.0, others start at
                // the depth policy with 1 and 4.0), and a bar-owned panel uses the bar body.
                baked = bar == null && flat.join() != null
                        ? NativePanelQuads.bentBody(flat, descriptor, wall,
                        material(interior), material(exterior), layout)
                        : bar == null ? NativePanelQuads.aperture(flat.facing(),
                        flat.fullDepth() ? 0 : PanelDepthPolicy.start(flat.depth()),
                        flat.fullDepth() ? 4 : 1, NativePanelSlice.get(descriptor),
                        wall, material(interior), material(exterior),
                        layout, flat.layout(), descriptor.hideLeft(), descriptor.hideRight(),
                        descriptor.hideLower(), descriptor.hideUpper(),
                        flat.fullDepth() ? 16.0 : 4.0)
                        : NativePanelQuads.barBody(bar, flat, descriptor,
                                wall, material(interior), material(exterior));
            }
            // Stored under the ApertureKey, so later calls with the same geometry, layout and
            // resolved indices reuse the list.
            quads.put(key, baked);
            return baked;
        }

        /**
         * Diagonal geometry is reduced to its pose, so geometries with equal poses share cache
         * entries and projection keys.
         */
        private static Object descriptor(NativeWallGeometry geometry) {
            return geometry instanceof NativeDiagonalWallGeometry.Geometry diagonal ? diagonal.pose() : geometry;
        }

        /**
         * The clip is scaled by 16 into the same units as the rest of the projection. The corner
         * is passed only for mode-1 poses with a join, and is null otherwise.
         */
        private static DiagonalPortholeProjection projection(NativeDiagonalWallGeometry.Pose pose) {
            return new DiagonalPortholeProjection(pose.mode(), pose.inverted(), pose.lowerEnd(),
                    pose.upperEnd(), pose.clip().scaled(16.0), pose.mode() == 1 && pose.join() != null
                    ? pose.join().corner() : null);
        }

        /**
         * The porthole glass pane; empty for a solid aperture. With raw set and a playback
         * material, the quads are baked against surface 0 and the playback's aspect, so they carry
         * placeholder UVs.
         */
        List<BakedQuad> pane(NativeWallEntity.WallAppearance appearance, NativeWallGeometry geometry,
                boolean raw) {
            if (appearance.aperture().solid()) return List.of();
            var glass = appearance.glass();
            var playback = playback(glass.material);
            // -1 for palette glass, the stored choice for raw, or a render index otherwise; this
            // also picks the surface below when not raw.
            int material = glass.material < 0 ? -1 : raw ? ModernFinishCatalog.storedChoice(glass.material)
                    : index(glass.material);
            var key = new PaneKey(descriptor(geometry), appearance.aperture(),
                    material, glass.shade, glass.tint,
                    glass.material < 0 ? 0 : glass.textureLayout(), raw);
            var cached = (List<BakedQuad>) quads.getIfPresent(key);
            if (cached != null) return cached;
            // Palette glass takes its shade-and-tint material; otherwise the surface is surface 0
            // for raw or the indexed surface.
            var selected = glass.material < 0 ? palette[glass.shade][glass.tint]
                    : new NativePanelQuads.Material(surfaces.get(raw ? 0 : material));
            var descriptor = appearance.aperture();
            // Palette glass always uses the unit layout and texture mode 0 and ignores the
            // aperture's pane layout.
            var layout = glass.material < 0 ? NativePanelLayout.UNIT : descriptor.pane();
            float opacity = GlassRenderPolicy.opacity(glass.material, glass.tint);
            int mode = glass.material < 0 ? 0 : glass.textureLayout();
            // Catalog glass gets border insets in block units: with extraBorder 1, bx = 3/16 =
            // 0.1875 and by = 5/16 = 0.3125. Palette glass has no border.
            double bx = glass.material < 0 ? 0 : (2 + descriptor.extraBorder()) / 16.0;
            double by = glass.material < 0 ? 0 : (4 + descriptor.extraBorder()) / 16.0;
            // Aspect is non-zero only for raw panes of a material with playback.
            double aspect = raw && playback != null ? playback.aspect() : 0;
            List<BakedQuad> baked;
            if (geometry instanceof NativeDiagonalWallGeometry.Geometry diagonal) {
                var pose = diagonal.pose();
                // Diagonal panes take the same projection as the diagonal aperture, so pane and
                // body line up.
                baked = NativePanelQuads.diagonalPane(pose.facing(), projection(pose), NativePanelSlice.get(descriptor),
                        selected, mode, layout, bx, by, opacity, aspect);
            } else {
                var flat = (NativeFlatWallGeometry.Geometry) geometry;
                var bar = NativeFlatBarOwner.from(flat);
                // The same three-way choice as in aperture: a bent pane for joined flats without a
                // bar, a depth-placed pane for plain flats, and a bar pane for bar-owned panels.
                baked = bar == null && flat.join() != null
                        ? NativePanelQuads.bentPane(flat, descriptor, selected, mode, layout, bx, by, opacity, aspect)
                        : bar == null ? NativePanelQuads.pane(flat.facing(),
                        flat.fullDepth() ? 0 : PanelDepthPolicy.start(flat.depth()),
                        flat.fullDepth() ? 4 : 1, NativePanelSlice.get(descriptor), selected, mode, layout,
                        bx, by, opacity, aspect)
                        : NativePanelQuads.barPane(bar, descriptor, selected, mode, layout,
                                bx, by, opacity, aspect);
            }
            quads.put(key, baked);
            return baked;
        }

        /**
         * Palette glass uses the shade-and-tint sprite; catalog glass uses surface 0 when raw, or
         * its render-indexed surface.
         */
        private NativePanelQuads.Material glassMaterial(NativeWallEntity.WallAppearance appearance, boolean raw) {
            var glass = appearance.glass();
            return glass.material < 0 ? palette[glass.shade][glass.tint]
                    : new NativePanelQuads.Material(surfaces.get(raw ? 0 : index(glass.material)));
        }

        /**
         * The diagonal glass pane. The geometry must be diagonal or the cast fails. Unlike pane,
         * the playback aspect is applied whenever the material has playback, raw or not.
         */
        List<BakedQuad> glassPane(NativeWallEntity.WallAppearance appearance, boolean raw) {
            var pose = ((NativeDiagonalWallGeometry.Geometry) appearance.geometry()).pose();
            var glass = appearance.glass();
            var descriptor = appearance.diagonalGlass();
            // Keyed the same way as PaneKey: -1 for palette glass, the stored choice when raw, and
            // a render index otherwise.
            int material = glass.material < 0 ? -1 : raw ? ModernFinishCatalog.storedChoice(glass.material)
                    : index(glass.material);
            int mode = glass.material < 0 ? 0 : glass.textureLayout();
            var key = new GlassKey(pose, descriptor, material, glass.shade,
                    glass.tint, mode, raw);
            var cached = (List<BakedQuad>) quads.getIfPresent(key);
            if (cached != null) return cached;
            var playback = playback(glass.material);
            var baked = NativePanelQuads.diagonalGlassBody(pose, glassMaterial(appearance, raw), mode,
                    glass.material < 0 ? NativePanelLayout.UNIT : descriptor.group(),
                    descriptor.hideMask(), GlassRenderPolicy.opacity(glass.material, glass.tint),
                    playback == null ? 0 : playback.aspect());
            quads.put(key, baked); return baked;
        }

        /**
         * Rails for diagonal glass. Unframed glass has none, and a negative front choice uses the
         * default glass rail.
         */
        List<BakedQuad> glassFrame(NativeWallEntity.WallAppearance appearance) {
            if (!appearance.glass().framed) return List.of();
            var pose = ((NativeDiagonalWallGeometry.Geometry) appearance.geometry()).pose();
            var frames = appearance.frames();
            // Each negative frame choice stays -1; the rest become render indices.
            int front = frames.front < 0 ? -1 : index(frames.front);
            int interior = frames.interior < 0 ? -1 : index(frames.interior);
            int exterior = frames.exteriorChoice() < 0 ? -1 : index(frames.exteriorChoice());
            // The key includes the glass material and shade because the frame is baked with the
            // glass material. Palette glass keys -1 - tint there, as its sprite follows the tint.
            var key = new GlassFrameKey(pose, appearance.diagonalGlass().hideMask(),
                    appearance.glass().material < 0 ? -1 - appearance.glass().tint : index(appearance.glass().material),
                    appearance.glass().shade, front, interior, exterior);
            var cached = (List<BakedQuad>) quads.getIfPresent(key);
            if (cached != null) return cached;
            // The glass material is passed along with the rails, which is why the key above
            // includes it.
            var baked = NativePanelQuads.diagonalGlassFrame(pose, glassMaterial(appearance, false),
                    front < 0 ? originalGlassRail : glassRails.get(front), material(interior),
                    material(exterior), appearance.diagonalGlass().hideMask());
            quads.put(key, baked); return baked;
        }

        /**
         * Uses one frame choice for both interior and exterior.
         */
        List<BakedQuad> body(NativeWallGeometry geometry, int main, int interior, int layout) {
            return body(geometry, main, interior, interior, layout);
        }

        /**
         * The wall body. Bars exist only for flat geometry. Without a bar the exterior choice is
         * ignored and the key's edge slot repeats the interior, so different exteriors share one
         * entry. With a bar the layout slot is 0, because barBody takes no layout.
         */
        List<BakedQuad> body(NativeWallGeometry geometry, int main, int interior,
                int exterior, int layout) {
            var bar = geometry instanceof NativeFlatWallGeometry.Geometry flat
                    ? NativeFlatBarOwner.from(flat) : null;
            int selectedMain = index(main);
            int selectedInterior = interior < 0 ? -1 : index(interior);
            // Without a bar, edge copies the interior index; with one, it is the exterior's render
            // index, or -1 for a negative exterior.
            int edge = bar == null ? selectedInterior : exterior < 0 ? -1 : index(exterior);
            var descriptor = geometry instanceof NativeDiagonalWallGeometry.Geometry diagonal
                    ? diagonal.pose() : geometry;
            var key = new Key(descriptor, selectedMain, selectedInterior, edge,
                    bar == null ? layout : 0);
            var cached = (List<BakedQuad>) quads.getIfPresent(key);
            if (cached != null) return cached;
            var wall = new NativePanelQuads.Material(surfaces.get(selectedMain));
            // A negative interior uses the default metal.
            var metal = selectedInterior < 0 ? originalMetal : interiors.get(selectedInterior);
            List<BakedQuad> baked;
            if (geometry instanceof NativeFlatWallGeometry.Geometry flat) {
                var join = flat.join();
                // Flat bodies start at the depth policy's offset and pass the join corner when
                // there is one. Bar bodies draw their edge with material(edge).
                baked = bar == null
                        ? NativePanelQuads.flat(flat.facing(), PanelDepthPolicy.start(flat.depth()),
                        join == null ? null : join.corner(), wall, metal, layout, flat.layout())
                        : NativePanelQuads.barBody(bar, flat, null, wall, metal, material(edge));
            } else {
                // Geometry that is neither flat nor diagonal throws here, before anything is
                // cached.
                if (!(geometry instanceof NativeDiagonalWallGeometry.Geometry diagonal)) {
                    throw new IllegalArgumentException("Unknown panel geometry");
                }
                var pose = diagonal.pose();
                // Mode 1 passes 16 where other modes pass 8. Mode 2 (half) inverted passes -8, 8
                // and 8, mode 2 upright passes 0, 16 and 0, and other modes pass 0, 16 and NaN.
                var half = pose.mode() == 2;
                var join = pose.join();
                // The pose's end fractions are multiplied by 16, for example a lowerEnd of 0.25
                // becomes 4, so they match the 16-unit clip.
                baked = NativePanelQuads.diagonal(pose.facing(), pose.inverted(),
                        join == null ? null : join.corner(), pose.mode() == 1 ? 16 : 8, pose.fill(),
                        half && pose.inverted() ? -8 : 0, half && pose.inverted() ? 8 : 16,
                        half ? pose.inverted() ? 8 : 0 : Double.NaN, pose.lowerEnd() * 16,
                        pose.upperEnd() * 16, pose.hideLower(), pose.hideUpper(),
                        pose.clip().scaled(16.0), wall, metal, layout, pose.layout());
            }
            quads.put(key, baked);
            return baked;
        }

        /**
         * Corner walls bake one north-facing flat panel at depth start 6 with the unit layout,
         * then project each of its faces onto the corner with projectCorner.
         */
        List<BakedQuad> corner(NativeCornerWallGeometry geometry, int main, int interior, int layout) {
            int selectedMain = index(main);
            int selectedInterior = interior < 0 ? -1 : index(interior);
            var key = new CornerKey(geometry, selectedMain, selectedInterior, layout);
            var cached = (List<BakedQuad>) quads.getIfPresent(key);
            if (cached != null) return cached;
            var wall = new NativePanelQuads.Material(surfaces.get(selectedMain));
            var metal = selectedInterior < 0 ? originalMetal : interiors.get(selectedInterior);
            var local = new ArrayList<BakedQuad>();
            // The panel is rebaked on every cache miss; only the projected, filtered list is
            // cached.
            for (var face : NativePanelQuads.flat(Direction.NORTH, 6, null,
                    wall, metal, layout, NativePanelLayout.UNIT)) {
                // Joined ends drop their end caps.
                if ((geometry.joined() & 1) != 0 && isEndCap(face, 0.0)
                        || (geometry.joined() & 2) != 0 && isEndCap(face, 1.0)) continue;
                // Each face may project into several quads, so addAll is used.
                local.addAll(NativeFlatGlassRenderer.Bake.projectCorner(face, geometry.corner()));
            }
            var baked = List.copyOf(local); quads.put(key, baked); return baked;
        }

        /**
         * True when all four vertices have an x coordinate within 0.0001 of x. With joined bit 1
         * the cap at x 0 is dropped, with bit 2 the cap at x 1, and joined 3 drops both.
         */
        private static boolean isEndCap(BakedQuad quad, double x) {
            var data = quad.getVertices(); int stride = data.length / 4;
            for (int vertex = 0; vertex < 4; vertex++) {
                if (Math.abs(Float.intBitsToFloat(data[vertex * stride]) - x) > 0.0001) return false;
            }
            return true;
        }

        /**
         * The per-key part of the quads cache weight: keys whose descriptor is a diagonal pose
         * cost 1024 plus 8 per clip element, and every other key, including ItemKey and CornerKey,
         * costs 384.
         */
        private static int keyCost(Object key) {
            var descriptor = key instanceof Key wall ? wall.geometry
                    : key instanceof ApertureKey cut ? cut.geometry
                    : key instanceof PaneKey pane ? pane.geometry
                    : key instanceof GlassKey glass ? glass.pose
                    : key instanceof GlassFrameKey frame ? frame.pose : null;
            return descriptor instanceof NativeDiagonalWallGeometry.Pose pose ? 1024 + pose.clip().size() * 8 : 384;
        }
        /**
         * Maps a stored choice to a render index against the current surfaces; every cache key in
         * Bake is built from its results.
         */
        int index(int choice) { return ProgrammableModel.renderIndex(surfaces, choice); }

        /**
         * A mutable key with a cached hash. It is stable only while unchanged, so maps store
         * copies made with the copy constructor, and the shared instance is used only to probe.
         */
        private static final class ProjectionKey {
            Object geometry; NativePortholeLayout aperture; NativeDiagonalGlassLayout diagonal; NativePanelKind kind;
            int main, side, layout, front, interior,
                    exterior, material, shade, tint, glassLayout, hash; boolean framed;
            ProjectionKey() {}
            /**
             * Copies the hash as well, so the stored key hashes the same as the probe that found
             * the miss.
             */
            ProjectionKey(ProjectionKey source) {
                geometry = source.geometry; aperture = source.aperture; diagonal = source.diagonal; kind = source.kind;
                main = source.main; side = source.side; layout = source.layout; front = source.front;
                interior = source.interior; exterior = source.exterior; material = source.material;
                shade = source.shade; tint = source.tint; glassLayout = source.glassLayout;
                framed = source.framed; hash = source.hash;
            }
            /**
             * Reads every appearance field that affects projection output and precomputes the
             * hash; it must run before any map probe, because clear does not reset the hash.
             */
            void set(NativeWallEntity.WallAppearance appearance) {
                geometry = Bake.descriptor(appearance.geometry()); aperture = appearance.aperture();
                diagonal = appearance.diagonalGlass(); kind = appearance.kind();
                var housing = appearance.base().housing(); var frames = appearance.frames(); var glass = appearance.glass();
                main = housing.mainTexture; side = appearance.base().sideTexture();
                layout = housing.layout; front = frames.front; interior = frames.interior;
                exterior = frames.exteriorChoice(); material = glass.material; shade = glass.shade;
                tint = glass.tint; glassLayout = glass.textureLayout(); framed = glass.framed;
                // The usual 31-multiplier combination over every compared field, so equal keys
                // always hash the same.
                int result = Objects.hashCode(geometry);
                result = 31 * result + Objects.hashCode(aperture); result = 31 * result + Objects.hashCode(diagonal);
                result = 31 * result + Objects.hashCode(kind); result = 31 * result + main;
                result = 31 * result + side; result = 31 * result + layout; result = 31 * result + front;
                result = 31 * result + interior; result = 31 * result + exterior; result = 31 * result + material;
                result = 31 * result + shade; result = 31 * result + tint;
                result = 31 * result + glassLayout; hash = 31 * result + (framed ? 1 : 0);
            }
            /**
             * Only references are cleared; the ints and hash remain until the next set overwrites
             * them.
             */
            void clear() { geometry = null; aperture = null; diagonal = null; kind = null; }
            /**
             * Estimated key bytes: a pose costs 1024 plus 8 per clip element, a flat geometry 512
             * plus 96 per box, and anything else 512.
             */
            int cost() {
                return geometry instanceof NativeDiagonalWallGeometry.Pose pose ? 1024 + pose.clip().size() * 8
                        : geometry instanceof NativeFlatWallGeometry.Geometry flat ? 512 + flat.boxes().size() * 96 : 512;
            }
            @Override public int hashCode() { return hash; }
            /**
             * Compares every field but hash; the primitives come first so most mismatches are
             * found before the Objects.equals calls.
             */
            @Override public boolean equals(Object other) {
                return other instanceof ProjectionKey key && main == key.main && side == key.side
                        && layout == key.layout && front == key.front && interior == key.interior
                        && exterior == key.exterior && material == key.material && shade == key.shade
                        && tint == key.tint && glassLayout == key.glassLayout && framed == key.framed
                        && kind == key.kind && Objects.equals(geometry, key.geometry)
                        && Objects.equals(aperture, key.aperture) && Objects.equals(diagonal, key.diagonal);
            }
        }
        /**
         * The key and the cost it added to its byte total, so eviction can subtract exactly that
         * cost.
         */
        private record SnapshotEntry(ProjectionKey key, int cost) {}
        /**
         * Immutable pane quads together with their playback material, source surface and opacity,
         * plus render types built lazily per pass.
         */
        static final class PaneProjection {
            private final List<BakedQuad> quads;
            private final NativeMaterialPlayback.Material material;
            private final ProgrammableModel.MaterialSnapshot source;
            private final boolean opaque;
            /**
             * Volatile so the array, once published by the double-checked lock below, is seen
             * fully built by other threads.
             */
            private volatile RenderType[] renderTypes;
            PaneProjection(List<BakedQuad> quads, NativeMaterialPlayback.Material material,
                    ProgrammableModel.MaterialSnapshot source, boolean opaque) {
                this.quads = quads; this.material = material; this.source = source; this.opaque = opaque;
            }
            List<BakedQuad> quads() { return quads; }
            NativeMaterialPlayback.Material material() { return material; }
            ProgrammableModel.MaterialSnapshot source() { return source; }
            boolean opaque() { return opaque; }
            /**
             * pass selects one of three render types, so it must be 0, 1 or 2. Without playback
             * all three passes use the block atlas; with playback each pass uses the material's
             * texture of the same number.
             */
            RenderType renderType(int pass) {
                var cached = renderTypes;
                if (cached == null) synchronized (this) {
                    // Checked again under the lock, so only one thread builds the array.
                    if ((cached = renderTypes) == null) {
                        boolean clear = opaque();
                        if (material == null) {
                            var type = NativePanelPlaybackRenderer.renderType(TextureAtlas.LOCATION_BLOCKS, clear);
                            cached = new RenderType[] {type, type, type};
                        } else {
                            cached = new RenderType[] {
                                    NativePanelPlaybackRenderer.renderType(material.texture(0), clear),
                                    NativePanelPlaybackRenderer.renderType(material.texture(1), clear),
                                    NativePanelPlaybackRenderer.renderType(material.texture(2), clear)};
                        }
                        renderTypes = cached;
                    }
                }
                return cached[pass];
            }
        }
        private record CornerKey(NativeCornerWallGeometry geometry, int main, int interior, int layout) {}
    }

    private static final class Defaults {
        /**
         * Slot = full * 18 + facing data value * 3 + depth. Horizontal data values run 2 (north)
         * to 5 (east), so NORTH depth 0 straight is slot 6 and SOUTH depth 2 full is 18 + 9 + 2 =
         * 29.
         */
        static final NativeWallEntity.WallAppearance[] VALUES = new NativeWallEntity.WallAppearance[36];
        static {
            // One base appearance shared by every default slot.
            var common = new ProgrammableShapeEntity.Appearance(
                    new ProgrammableBlockDialog.State(0, 0, false, new int[] {-1, -1, -1, -1, -1, -1}, -1),
                    -1, new StairState(8, 0));
            var walls = new WallSettings(false, false, 0, 0, true, 0);
            var frames = new FrameSettings(-1, -1, -2, 0, -1, -1, false, false, false, false);
            var glass = PanelGlassSettings.fresh();
            // Fills one straight and one full-depth default for each horizontal facing and depth
            // 0..2.
            for (var facing : Direction.Plane.HORIZONTAL) for (int depth = 0; depth < 3; depth++) for (int full = 0; full < 2; full++) {
                var geometry = full == 0 ? NativeFlatWallGeometry.straight(facing, depth)
                        : NativeFlatWallGeometry.full(facing, depth);
                VALUES[full * 18 + facing.get3DDataValue() * 3 + depth] =
                        new NativeWallEntity.WallAppearance(common, walls, frames, glass, geometry, NativePortholeLayout.unit(0, full));
            }
        }
        /**
         * Takes the settings of slot 6 (NORTH, depth 0, straight) and swaps in the given geometry,
         * a unit porthole layout, default playback, and the PORTHOLE kind.
         */
        static NativeWallEntity.WallAppearance diagonal(NativeWallGeometry geometry) {
            var base = VALUES[6];
            return new NativeWallEntity.WallAppearance(base.base(), base.walls(), base.frames(),
                    base.glass(), geometry, NativePortholeLayout.unit(0),
                    PanelPlayback.DEFAULT, true, NativePanelKind.PORTHOLE);
        }
    }

    /**
     * choice is null on block wrappers and on item wrappers from wrap; it is set only by
     * resolveItem.
     */
    private final Bake bake; private final boolean item; private final NativePanelKind kind; private final ItemChoice choice;

    private NativeFlatWallModel(BakedModel original, Bake bake, boolean item, NativePanelKind kind, ItemChoice choice) {
        super(original); this.bake = bake; this.item = item; this.kind = kind; this.choice = choice;
    }

    /**
     * The appearance must already be in the incoming data, since this returns it unchanged and
     * getQuads reads it from there.
     */
    @Override public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        return data;
    }

    /**
     * The data-free form uses empty model data, so it yields the original icon for glass and
     * surface 0's sprite otherwise.
     */
    @Override public TextureAtlasSprite getParticleIcon() { return getParticleIcon(ModelData.EMPTY); }
    @Override public TextureAtlasSprite getParticleIcon(ModelData data) {
        var appearance = data.get(NativeWallEntity.WALL_APPEARANCE);
        // Glass blocks with an appearance use their glass sprite. Glass items without a custom
        // choice, and glass blocks without an appearance, keep the original icon.
        if (kind == NativePanelKind.GLASS) {
            if (!item && appearance != null) return bake.glassMaterial(appearance, false).surface().sprite();
            if (!item || choice == null || !choice.custom) return originalModel.getParticleIcon(data);
        }
        // Items use their choice's main texture, or 0 without a choice; blocks use the housing
        // main texture, or 0 without an appearance. The result goes through index() before the
        // lookup.
        int main = item ? choice == null ? 0 : choice.main : appearance == null ? 0 : appearance.base().housing().mainTexture;
        return bake.surfaces.get(bake.index(main)).sprite();
    }

    /**
     * Ambient occlusion is off in both forms.
     */
    @Override public boolean useAmbientOcclusion() { return false; }
    @Override public TriState useAmbientOcclusion(BlockState state, ModelData data, RenderType layer) {
        return TriState.FALSE;
    }
    /**
     * Glass blocks report only the layers their terrain glass uses: none when not baked, just the
     * pane layer when there are no rails, and cutout plus the pane layer otherwise.
     */
    @Override public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        if (!item && kind == NativePanelKind.GLASS) {
            var terrain = bake.terrainGlass(data.get(NativeWallEntity.WALL_APPEARANCE));
            if (!terrain.baked()) return ChunkRenderTypeSet.none();
            return terrain.rails().isEmpty()
                    ? ChunkRenderTypeSet.of(terrain.paneLayer())
                    : ChunkRenderTypeSet.of(RenderType.cutout(), terrain.paneLayer());
        }
        return Layers.VALUE;
    }
    /**
     * Only non-wall item wrappers switch to the translucent item sheet; everything else keeps the
     * wrapped model's answer.
     */
    @Override public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
        return item && kind != NativePanelKind.WALL ? Layers.ITEM : super.getRenderTypes(stack, fabulous);
    }

    /**
     * Without model data there is no appearance, so blocks get their default geometry and
     * textures.
     */
    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return getQuads(state, side, random, ModelData.EMPTY, null);
    }
    @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                                              RenderType layer) {
        // Item wrappers take the remapping path no matter which block state is passed.
        if (item) return itemQuads(state, side, random, data, layer);
        // All block quads are returned for the null side only, so face culling never removes panel
        // quads.
        if (side != null) return List.of();
        var appearance = data.get(NativeWallEntity.WALL_APPEARANCE);
        if (state.getBlock() instanceof NativeCornerWallBlock block) {
            // The corner size comes from the wall settings, and from null when there is no
            // appearance.
            int size = NativeCornerWallBlock.size(appearance == null ? null : appearance.walls());
            var expected = block.geometry(state, size);
            // The published corner geometry is used only when its corner matches the one the block
            // state expects; otherwise the block publishes a fresh one.
            var geometry = appearance != null && appearance.geometry() instanceof NativeCornerWallGeometry local
                    && local.corner() == expected ? local
                    : block.publication(state, size, 0);
            return bake.corner(geometry,
                    appearance == null ? 0 : appearance.base().housing().mainTexture,
                    appearance == null ? -1 : appearance.frames().interior,
                    appearance == null ? 0 : appearance.base().housing().layout);
        }
        if (state.getBlock() instanceof NativeDiagonalWallBlock diagonal) {
            // Glass diagonals return only the terrain glass quads for the requested layer, which
            // are empty when it is not baked.
            if (diagonal.isGlass()) return bake.terrainGlass(appearance).quads(layer);
            // Without an appearance, or with non-diagonal published geometry, the geometry is
            // rebuilt from the block state's initial topology.
            var geometry = appearance == null || !(appearance.geometry() instanceof NativeDiagonalWallGeometry.Geometry)
                    ? NativeDiagonalWallGeometry.build(NativeDiagonalWallTopology.initial(state, 0))
                    : appearance.geometry();
            // An appearance with chunkBody false gets no chunk quads at all, and the default
            // geometry built above goes unused.
            if (appearance != null && !appearance.chunkBody()) return List.of();
            if (kind == NativePanelKind.PORTHOLE) {
                // Without an appearance the porthole draws with the default diagonal settings on
                // the geometry just chosen.
                var resolved = appearance == null ? Defaults.diagonal(geometry) : appearance;
                return bake.aperture(resolved, geometry);
            }
            // Missing appearance values use surface 0, default metal and layout 0.
            return bake.body(geometry, appearance == null ? 0 : appearance.base().housing().mainTexture,
                    appearance == null ? -1 : appearance.frames().interior, appearance == null ? -1
                            : appearance.frames().exteriorChoice(),
                    appearance == null ? 0 : appearance.base().housing().layout);
        }
        var facing = state.getValue(NativeFlatWallBlock.FACING);
        int depth = state.getValue(NativeFlatWallBlock.DEPTH);
        boolean full = state.getBlock() instanceof NativeFlatWallBlock flat && flat.isFullDepth();
        var published = appearance == null ? null : appearance.geometry();
        var geometry = published instanceof NativeFlatWallGeometry.Geometry flat ? flat : null;
        // The published flat geometry is trusted only while its facing, depth and full-depth flag
        // match the block state; otherwise a straight or full default is built.
        if (geometry == null || geometry.facing() != facing || geometry.depth() != depth || geometry.fullDepth() != full) {
            geometry = full ? NativeFlatWallGeometry.full(facing, depth) : NativeFlatWallGeometry.straight(facing, depth);
        }
        if (kind == NativePanelKind.PORTHOLE) {
            // Picks the default slot for the state. For example, a straight EAST panel at depth 1
            // uses slot 0 + 5 * 3 + 1 = 16.
            return bake.aperture(appearance == null ? Defaults.VALUES[(full ? 18 : 0) + facing.get3DDataValue() * 3 + depth]
                    : appearance, geometry);
        }
        return bake.body(geometry, appearance == null ? 0 : appearance.base().housing().mainTexture,
                appearance == null ? -1 : appearance.frames().interior,
                appearance == null ? -1 : appearance.frames().exteriorChoice(),
                appearance == null ? 0 : appearance.base().housing().layout);
    }

    /** Body quads for the geometry, with one frame choice for both interior and exterior. */
    List<BakedQuad> worldQuads(NativeWallGeometry geometry, int main, int interior, int layout) {
        // This is the four-argument body, so the cache key and quads are the same as a block whose
        // exterior equals its interior.
        return bake.body(geometry, main, interior, layout);
    }

    private List<BakedQuad> itemQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                                      RenderType layer) {
        // Original quads for this face, used as is or as the template for remapping.
        var source = originalModel.getQuads(state, side, random, data, layer);
        // Wrappers without a choice, and non-custom choices that resolve to surface 0, keep the
        // source quads untouched.
        if (choice == null || bake.index(choice.main) == 0 && !choice.custom) return source;
        var key = new ItemKey(originalModel, bake.index(choice.main), choice.custom, side);
        // Only static source models are cached, so models whose quads may vary are remapped on
        // every call.
        boolean cacheable = NativeAuthoredControlBake.isStatic(originalModel);
        var cached = cacheable ? bake.quads.getIfPresent(key) : null;
        if (cached != null) return cached;
        var target = bake.surfaces.get(bake.index(choice.main));
        var authored = bake.surfaces.get(0).sprite();
        var rebaked = new ArrayList<BakedQuad>(source.size());
        for (var quad : source) {
            // Non-custom choices retexture only quads drawn with the authored surface-0 sprite;
            // custom choices retexture every quad.
            if (!choice.custom && quad.getSprite() != authored) { rebaked.add(quad); continue; }
            // The vertex array is cloned so the source quad's data stays unchanged; ints 4 and 5
            // of each vertex stride hold U and V.
            var mapped = quad.getVertices().clone(); int stride = mapped.length / 4;
            var old = quad.getSprite();
            for (int vertex = 0; vertex < 4; vertex++) {
                // Normalizes U and V into 0..16 across the old sprite, so a U halfway between its
                // U0 and U1 becomes 8 before it is mapped into the target sprite.
                float u = (Float.intBitsToFloat(mapped[vertex * stride + 4]) - old.getU0()) / (old.getU1() - old.getU0()) * 16;
                float v = (Float.intBitsToFloat(mapped[vertex * stride + 5]) - old.getV0()) / (old.getV1() - old.getV0()) * 16;
                mapped[vertex * stride + 4] = Float.floatToRawIntBits(NativeHousingQuads.atlas(target, u, true));
                mapped[vertex * stride + 5] = Float.floatToRawIntBits(NativeHousingQuads.atlas(target, v, false));
            }
            rebaked.add(new BakedQuad(mapped, quad.getTintIndex(), quad.getDirection(), target.sprite(),
                    quad.isShade(), quad.hasAmbientOcclusion()));
        }
        // The remapped list is immutable, and it is stored only when the source model is static.
        var result = List.copyOf(rebaked); if (cacheable) bake.quads.put(key, result); return result;
    }

    /**
     * main is the decoded housing texture; custom is set for values at or above 536870912.
     */
    private record ItemChoice(int main, boolean custom) {}
    private static final MapDecoder<ItemChoice> ITEM = new MapDecoder.Implementation<>() {
        @Override public <T> Stream<T> keys(DynamicOps<T> ops) {
            return Stream.of("housingTexture", "BlockEntityTag").map(ops::createString);
        }
        @Override public <T> DataResult<ItemChoice> decode(DynamicOps<T> ops, MapLike<T> input) {
            // A nested BlockEntityTag map, when present, replaces the input, so housingTexture is
            // read inside it.
            if (input.get("BlockEntityTag") != null) {
                var nested = ops.getMap(input.get("BlockEntityTag")).result();
                if (nested.isPresent()) input = nested.get();
            }
            var wire = input.get("housingTexture");
            // A missing or non-numeric value decodes as 0, so decoding always succeeds.
            int index = wire instanceof NumericTag number ? number.getAsInt() : 0;
            boolean custom = index >= 536870912;
            // Non-custom values are kept only from an IntTag: an IntTag 5 gives main 5, another
            // numeric tag holding 5 gives 0, and custom values are accepted from any numeric tag.
            if (!custom && !(wire instanceof IntTag)) index = 0;
            return DataResult.success(new ItemChoice(index, custom));
        }
    };
    /**
     * Weak keys make the lookup compare by identity; each wrapper keeps its own cache of up to 128
     * item wrappers.
     */
    private final Cache<CustomData, BakedModel> items = CacheBuilder.newBuilder().weakKeys().maximumSize(128).build();
    BakedModel resolveItem(CustomData data) {
        var cached = items.getIfPresent(data);
        if (cached == null) {
            // The new item wrapper shares this wrapper's original model, Bake and kind. Check and
            // put are separate steps, so concurrent misses may each build a wrapper.
            cached = new NativeFlatWallModel(originalModel, bake, true, kind, data.read(ITEM).getOrThrow());
            items.put(data, cached);
        }
        return cached;
    }

    private final ItemOverrides overrides = new ItemOverrides() {
        @Override public BakedModel resolve(BakedModel original, ItemStack stack, ClientLevel world,
                                            LivingEntity entity, int seed) {
            // Block entity data is preferred and custom data is the fallback; with neither the
            // stack renders with this wrapper unchanged.
            var data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
            if (data == null) data = stack.get(DataComponents.CUSTOM_DATA);
            return data == null ? NativeFlatWallModel.this : resolveItem(data);
        }
    };
    /**
     * Only item wrappers resolve through stack data; block wrappers pass overrides through to the
     * original.
     */
    @Override public ItemOverrides getOverrides() { return item ? overrides : originalModel.getOverrides(); }
    @Override public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean left) {
        // Applies this model's transforms and returns this, so the transformed item still renders
        // with the wrapper's quads rather than the original model's.
        getTransforms().getTransform(context).apply(left, pose); return this;
    }

    /**
     * A single pass containing this wrapper, so item rendering always draws its own quads and
     * render types.
     */
    private final List<BakedModel> passes = List.of(this);
    @Override public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) { return passes; }
}
