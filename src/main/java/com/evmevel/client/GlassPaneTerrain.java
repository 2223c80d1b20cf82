/*
 * Publishes shared terrain meshes for programmable glass tiles on the client and removes the
 * covered tiles from the host render pass, one 16-block section at a time. Tiles reach
 * `changed()`, which adds them to a queue guarded by its own lock. `flush()` runs at client tick
 * end and render tick start. It drains that queue into `ENTRIES` and `SECTIONS` and marks nearby
 * entries dirty. It then builds or reuses cached meshes for up to 1024 dirty entries and asks the
 * renderer to redraw any section whose published mesh changed. Finally, `updateView` matches each
 * section to its current render chunk and prunes or restores tiles there. A world switch or unload
 * restores every pruned tile and clears all state.
 */
package com.evmevel.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableCornerGlass;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.render.GlassRenderPolicy;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.ViewFrustum;
import net.minecraft.client.renderer.chunk.ChunkCompileTaskGenerator;
import net.minecraft.client.renderer.chunk.CompiledChunk;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Publishes immutable native-terrain meshes for programmable glass and prunes the tiles they
 * cover from the host render pass.
 */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class GlassPaneTerrain {
    /**
     * Caps how many dirty entries one `flush` processes; the rest stay in `DIRTY` for later
     * flushes.
     */
    private static final int BUILD_OWNERS = 1024;
    /**
     * Once the queue holds this many tiles, `changed()` sets `rescan` instead, so the next flush
     * walks the world's whole tile list.
     */
    private static final int MAX_QUEUED = 65536;
    /**
     * Used as the layout for materials with no artwork, so all such panes with the same sprite and
     * state share one cached mesh.
     */
    private static final GlassSurfaceGroups.Layout UNIT_LAYOUT = new GlassSurfaceGroups.Layout(0, 0, 1, 1);
    /**
     * Identity set guarded by synchronizing on itself; `changed()`, `build()`, `reset()` and
     * `flush()` all lock it before touching it or `rescan`.
     */
    private static final Set<TileEntityProgrammableGlass> QUEUED = identities();
    private static boolean rescan;
    /**
     * One entry per position; a second tile at the same position replaces the first through
     * `remove()`.
     */
    private static final Map<BlockPos, Entry> ENTRIES = new HashMap<>();
    /**
     * Keyed by section origin, with coordinates rounded down to multiples of 16 by `section()`.
     */
    private static final Map<BlockPos, Section> SECTIONS = new LinkedHashMap<>();
    /**
     * Entries whose mesh must be recomputed; drained at most `BUILD_OWNERS` at a time.
     */
    private static final Set<Entry> DIRTY = identities();
    /**
     * Entries whose mesh came from real artwork (material >= 0); they are requeued whenever
     * `GlassSurfaceGroups.mutation()` changes.
     */
    private static final Set<Entry> ARTWORK_OWNERS = identities();
    /**
     * Section origins whose render chunk must be redrawn at the end of the current flush.
     */
    private static final Set<BlockPos> REBUILD = new HashSet<>();
    /**
     * Reused by `dirty()` as a lookup key only, so no lookup allocates a new position.
     */
    private static final BlockPos.MutableBlockPos LOOKUP_POS = new BlockPos.MutableBlockPos();
    /**
     * Weighted by mesh bytes plus 96, capped at 8 MiB (8,388,608). For example, a 4,000-byte mesh
     * weighs 4,096, so about 2,048 such meshes fit.
     */
    private static final Cache<Key, GlassPaneTerrainMesh> MESHES = CacheBuilder.newBuilder()
        .maximumWeight(8 * 1024 * 1024)
        .weigher((Key key, GlassPaneTerrainMesh mesh) -> mesh.bytes() + 96)
        .build();
    /**
     * Same cap as `MESHES`, but with 128 added per mesh for the larger key.
     */
    private static final Cache<ArtworkKey, GlassPaneTerrainMesh> ARTWORK = CacheBuilder.newBuilder()
        .maximumWeight(8 * 1024 * 1024)
        .weigher((ArtworkKey key, GlassPaneTerrainMesh mesh) -> mesh.bytes() + 128)
        .build();
    private static final Field FRUSTUM =
        ReflectionHelper.findField(RenderGlobal.class, "viewFrustum", "field_175008_n");
    /**
     * Resolved during class initialization; if no matching method exists, the thrown exception
     * fails class loading.
     */
    private static final Method CHUNK_LOOKUP = lookup();
    private static World world;
    private static WorldRenderListener listener;
    private static ViewFrustum frustum;
    private static VertexFormat format;
    /**
     * Set by `peekMesh` when it sees a mesh in a different format; read and cleared by `flush`.
     */
    private static volatile boolean formatRefresh;
    /**
     * Compared with `GlassSurfaceGroups.mutation()` on each flush; any difference requeues every
     * artwork owner.
     */
    private static long artworkMutation = Long.MIN_VALUE;
    private static long builds;
    private static long reuses;
    private static long rebuildRequests;
    private static long admissionSweeps;

    /**
     * `chunk` and `admitted` record the render chunk and compiled chunk the last prune ran
     * against. `admissionsDirty` forces another prune on the next `updateView`.
     */
    private static final class Section {
        final BlockPos origin;
        final Set<Entry> entries = identities();
        final GlassPaneAdmissions admissions = new GlassPaneAdmissions();
        RenderChunk chunk;
        CompiledChunk admitted;
        boolean admissionsDirty = true;

        Section(BlockPos origin) { this.origin = origin; }
    }

    /**
     * Stored on the tile as `paneTerrainPublication` so `entry()` can find it again. `mesh` is the
     * mesh last published to the tile, and `reason` is the diagnostic text from the last build.
     */
    private static final class Entry {
        final TileEntityProgrammableGlass tile;
        final BlockPos pos;
        final Section section;
        GlassPaneTerrainMesh mesh;
        String reason = "pending";

        Entry(TileEntityProgrammableGlass tile, Section section) {
            this.tile = tile;
            // Captured at creation; `flush` compares it with the tile's current position to detect
            // a tile that has moved.
            this.pos = tile.func_174877_v().func_185334_h();
            this.section = section;
        }
    }

    /**
     * The sprite is compared by identity, so the same texture loaded as a new sprite object makes
     * a new key.
     */
    private static final class Key {
        final TextureAtlasSprite sprite;
        final boolean rotated;
        final boolean single;
        final int depth;

        Key(IBlockState state, GlassPaneTextures.Selection material) {
            sprite = material.sprite;
            single = material.singleSurface;
            rotated = state.func_177229_b(BlockGlassWall.ROTATED);
            depth = state.func_177229_b(BlockGlassWall.DEPTH);
        }

        @Override
        public int hashCode() {
            // Mixes the fields in fixed ranks. For example, identity hash h, depth 2, rotated
            // true, single false gives ((3h+2)*2+1)*2+0 = 12h+10.
            return ((System.identityHashCode(sprite) * 3 + depth) * 2 + (rotated ? 1 : 0)) * 2
                + (single ? 1 : 0);
        }

        @Override
        public boolean equals(Object value) {
            if (!(value instanceof Key)) {
                return false;
            }
            Key key = (Key) value;
            return sprite == key.sprite && rotated == key.rotated && single == key.single
                && depth == key.depth;
        }
    }

    private static final class ArtworkKey {
        final TextureAtlasSprite sprite;
        final boolean rotated;
        final boolean opaque;
        final int depth;
        final int mode;
        final int opacity;
        final String layout;

        /**
         * Stores opacity as raw float bits so `equals` compares exact bit patterns. The layout is
         * reduced to its key string.
         */
        ArtworkKey(IBlockState state, TextureAtlasSprite sprite, GlassSurfaceGroups.Layout layout,
            int mode, float opacity, boolean opaque) {
            this.sprite = sprite;
            rotated = state.func_177229_b(BlockGlassWall.ROTATED);
            depth = state.func_177229_b(BlockGlassWall.DEPTH);
            this.layout = layout.key();
            this.mode = mode;
            this.opacity = Float.floatToIntBits(opacity);
            this.opaque = opaque;
        }

        @Override public int hashCode() {
            return Objects.hash(
                System.identityHashCode(sprite),
                rotated,
                opaque,
                depth,
                mode,
                opacity,
                layout);
        }

        @Override public boolean equals(Object value) {
            if (!(value instanceof ArtworkKey)) return false;
            ArtworkKey key = (ArtworkKey) value;
            return sprite == key.sprite
                && rotated == key.rotated
                && opaque == key.opaque
                && depth == key.depth
                && mode == key.mode
                && opacity == key.opacity
                && layout.equals(key.layout);
        }
    }

    /**
     * Identity-based set, so entries and tiles are never merged by a custom `equals`.
     */
    private static <T> Set<T> identities() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Clearing the low four bits rounds down to a section origin. For example, x=37 gives 32, and
     * x=-1 gives -16 because of two's-complement masking.
     */
    private static BlockPos section(BlockPos pos) {
        return new BlockPos(pos.func_177958_n() & ~15, pos.func_177956_o() & ~15,
            pos.func_177952_p() & ~15);
    }

    /**
     * Takes the first declared method that returns `RenderChunk` and takes exactly one `BlockPos`,
     * and makes it accessible. It throws if none matches.
     */
    private static Method lookup() {
        for (Method method : ViewFrustum.class.getDeclaredMethods()) {
            if (method.getReturnType() != RenderChunk.class
                || !Arrays.equals(method.getParameterTypes(), new Class[] {BlockPos.class})) {
                continue;
            }
            method.setAccessible(true);
            return method;
        }
        throw new IllegalStateException("Missing render chunk lookup");
    }

    static GlassPaneTerrainMesh mesh(Object value) { return peekMesh(value); }
    public static boolean hasMesh(Object value) { return peekMesh(value) != null; }

    /** Returns the mesh if it matches the current block vertex format; otherwise requests a refresh. */
    static GlassPaneTerrainMesh peekMesh(Object value) {
        if (!(value instanceof GlassPaneTerrainMesh)) return null;
        GlassPaneTerrainMesh mesh = (GlassPaneTerrainMesh) value;
        if (!VertexFormats.same(mesh.format, DefaultVertexFormats.field_176600_a)) {
            formatRefresh = true;
            return null;
        }
        return mesh;
    }

    /**
     * An opaque mesh goes to the solid layer and any other usable mesh to the translucent one;
     * null means no usable mesh.
     */
    public static BlockRenderLayer layer(Object value) {
        GlassPaneTerrainMesh mesh = peekMesh(value);
        return mesh == null ? null : mesh.opaque ? BlockRenderLayer.SOLID : BlockRenderLayer.TRANSLUCENT;
    }

    /**
     * Keeps the upper 16 bits of the packed light and replaces the lower 16 with the insert
     * lighting result. For example, 0x00F000A0 becomes 0x00F00000 | block(tile, 0x00A0).
     */
    public static int light(IBlockAccess access, BlockPos pos) {
        int light = access.func_175626_b(pos, 0);
        TileEntity tile = access.func_175625_s(pos);
        return tile == null ? light
            : (light & ~0xFFFF) | GlassInsertLighting.block(tile, light & 0xFFFF);
    }

    /**
     * Walks `VehicleWorld` parents up to the root world. It queues the tile only when that root's
     * `field_72995_K` flag is set and the tile is not itself inside a `VehicleWorld`.
     */
    public static void changed(TileEntityProgrammableGlass tile) {
        World physical = tile.func_145831_w();
        while (physical instanceof VehicleWorld) physical = ((VehicleWorld) physical).parent;
        if (physical == null || !physical.field_72995_K || tile.func_145831_w() instanceof VehicleWorld) {
            return;
        }
        synchronized (QUEUED) {
            // Overflow drops the tile but forces a full rescan, so no change is lost.
            if (QUEUED.size() < MAX_QUEUED) QUEUED.add(tile);
            else rescan = true;
        }
    }

    /**
     * Checks run in order and the first match wins. `"none"` is the only result that lets `build`
     * run.
     */
    static String unsupportedReason(TileEntityProgrammableGlass tile, IBlockState state) {
        if (WorldSceneBenchmark.omitGlazing()) return "benchmark-no-glass";
        if (!GlassPaneTerrainMesh.supports(DefaultVertexFormats.field_176600_a)) {
            return "unsupported-vertex-layout";
        }
        if (tile.func_145831_w() instanceof VehicleWorld) return "moving";
        if (!(state.func_177230_c() instanceof BlockProgrammableGlass)
            || state.func_177230_c() instanceof BlockProgrammableCornerGlass) {
            return "not-programmable-glass";
        }
        // Artwork materials (>= 0) are kept off this path unless their display is atlas-static.
        if (tile.getMaterial() >= 0 && !GlazingDisplay.atlasStatic(tile)) return "animated-display";
        // Fluid-filled panes stay on the native renderer.
        if (tile.fluids.any()) return "fluid";
        if (GlassSurfaceGroups.flatCorner(tile, state) != null) return "corner";
        return "none";
    }

    static boolean supported(TileEntityProgrammableGlass tile, IBlockState state) {
        return "none".equals(unsupportedReason(tile, state));
    }

    /** Diagnostic reason for whether an observed glass tile has reached this immutable path. */
    public static String fallbackReason(TileEntityProgrammableGlass tile) {
        Entry entry = entry(tile);
        if (entry == null) {
            return "not-observed";
        }
        return rendered(tile) ? "native" : entry.reason;
    }

    static void refreshAdmissions(BlockPos pos) {
        Section section = SECTIONS.get(section(pos));
        if (section != null) section.admissionsDirty = true;
    }

    /**
     * Accepts the stored back-pointer only if it names this tile at its current position. An entry
     * left from before a move reads as null.
     */
    private static Entry entry(TileEntityProgrammableGlass tile) {
        Object raw = tile.paneTerrainPublication;
        return raw instanceof Entry && ((Entry) raw).tile == tile
            && ((Entry) raw).pos.equals(tile.func_174877_v())
            ? (Entry) raw : null;
    }

    /** Whether this tile currently owns a published native-terrain mesh. */
    public static boolean rendered(TileEntityProgrammableGlass tile) {
        // A mesh only counts if it belongs to the current world, the tile passes its own
        // `func_145837_r` check, the tile's mesh matches the entry's, and the format still
        // matches.
        if (world == null || tile.func_145831_w() != world || tile.func_145837_r()) {
            return false;
        }
        Entry entry = entry(tile);
        return entry != null && entry.mesh != null && tile.paneTerrainMesh == entry.mesh
            && VertexFormats.same(entry.mesh.format, DefaultVertexFormats.field_176600_a);
    }

    /** Returns 0 when the terrain mesh covers this pass, -1 when the tile renders it natively. */
    public static int renderPass(TileEntityProgrammableGlass tile, int pass) {
        if (!rendered(tile)) {
            return -1;
        }
        if (ProgrammableGlassPasses.frameFallbackInPass(tile, pass)) {
            return -1;
        }
        if (pass == 1) {
            return tile.fluids.any() ? -1 : 0;
        }
        return 0;
    }

    /** Finishes a pending compile task; returns false while it is still uploading. */
    static boolean finishBeforePublish(ChunkCompileTaskGenerator task) {
        if (task == null) {
            return true;
        }
        if (task.func_178546_a() == ChunkCompileTaskGenerator.Status.UPLOADING) {
            return false;
        }
        if (task.func_178546_a() != ChunkCompileTaskGenerator.Status.DONE) {
            task.func_178542_e();
        }
        return true;
    }

    /**
     * Requires that the world still holds exactly this tile object at its position and that the
     * position passes `func_175667_e`.
     */
    private static boolean installed(TileEntity tile) {
        return tile != null && world != null && tile.func_145831_w() == world
            && !tile.func_145837_r() && world.func_175667_e(tile.func_174877_v())
            && world.func_175625_s(tile.func_174877_v()) == tile;
    }

    /** Whether the host pass may skip this tile because the terrain mesh draws it in every pass. */
    private static boolean suppress(TileEntity raw) {
        if (!(raw instanceof TileEntityProgrammableGlass)) return false;
        TileEntityProgrammableGlass tile = (TileEntityProgrammableGlass) raw;
        return rendered(tile) && !tile.fluids.any() && !tile.showsVehicleDisplay()
            && !ProgrammableGlassPasses.frameFallbackInPass(tile, 0)
            && !ProgrammableGlassPasses.frameFallbackInPass(tile, 1);
    }

    /**
     * Marks every entry in the 3x3x3 cube around the position, 27 positions in all, and flags each
     * one's section for a new prune.
     */
    private static void dirty(BlockPos pos) {
        for (int y = -1; y <= 1; y++)
            for (int z = -1; z <= 1; z++)
                for (int x = -1; x <= 1; x++) {
                    Entry entry = ENTRIES.get(LOOKUP_POS.func_181079_c(pos.func_177958_n() + x,
                        pos.func_177956_o() + y, pos.func_177952_p() + z));
                    if (entry != null) {
                        DIRTY.add(entry);
                        entry.section.admissionsDirty = true;
                    }
                }
    }

    /**
     * The two-argument map removal leaves a newer entry at the same position in place. A rebuild
     * is requested only if this entry had published a mesh. The tile's pointers are cleared only
     * while they still point at this entry.
     */
    private static void remove(Entry entry) {
        ENTRIES.remove(entry.pos, entry);
        DIRTY.remove(entry);
        ARTWORK_OWNERS.remove(entry);
        entry.section.entries.remove(entry);
        entry.section.admissionsDirty = true;
        if (entry.mesh != null) REBUILD.add(entry.section.origin);
        if (entry.tile.paneTerrainPublication == entry) {
            entry.tile.paneTerrainPublication = null;
            entry.tile.paneTerrainMesh = null;
        }
    }

    /**
     * Restores pruned tiles before `world` changes, because `installed` still compares against the
     * old world at that point.
     */
    private static void reset(World next) {
        if (world != null && listener != null) world.func_72848_b(listener);
        for (Section section : SECTIONS.values()) {
            section.admissions.restore(GlassPaneTerrain::installed);
        }
        for (Entry entry : ENTRIES.values()) {
            if (entry.tile.paneTerrainPublication == entry) {
                entry.tile.paneTerrainPublication = null;
                entry.tile.paneTerrainMesh = null;
            }
        }
        ENTRIES.clear();
        SECTIONS.clear();
        DIRTY.clear();
        ARTWORK_OWNERS.clear();
        REBUILD.clear();
        MESHES.invalidateAll();
        ARTWORK.invalidateAll();
        world = next;
        frustum = null;
        format = null;
        synchronized (QUEUED) {
            // Keeps only queued tiles that belong to the new world.
            QUEUED.removeIf(tile -> tile.func_145831_w() != next);
            rescan = false;
        }
        if (next == null) return;
        // Any block change in the tracked world dirties the entries around that position.
        listener = new WorldRenderListener() {
            @Override public void func_184376_a(World changed, BlockPos pos, IBlockState before,
                IBlockState after, int flags) {
                if (changed == GlassPaneTerrain.world) dirty(pos);
            }
        };
        next.func_72954_a(listener);
        // Forces the next flush to scan every tile in the new world.
        synchronized (QUEUED) { rescan = true; }
    }

    /**
     * Clearing `format` makes every mesh built afterward use whatever format `flush` stores next.
     */
    public static void reload() {
        MESHES.invalidateAll();
        ARTWORK.invalidateAll();
        format = null;
        // Requeue every observed entry, not only those currently holding a mesh.
        DIRTY.addAll(ENTRIES.values());
        for (Section section : SECTIONS.values()) section.admissionsDirty = true;
    }

    /**
     * There are two cache paths. Non-artwork, non-opaque panes use `MESHES` keyed by the shade and
     * tint selection. Everything else resolves an atlas sprite and uses `ARTWORK`. A null return
     * leaves the reason in `entry.reason`.
     */
    private static GlassPaneTerrainMesh build(Entry entry, IBlockState state) {
        TileEntityProgrammableGlass tile = entry.tile;
        boolean opaque = GlassMaterials.opaque(tile.getMaterial(), tile.getTint());
        if (tile.getMaterial() < 0 && !opaque) {
            ARTWORK_OWNERS.remove(entry);
            GlassPaneTextures.Selection material =
                GlassPaneTextures.select(tile.getShade(), tile.getTint());
            // The atlas is not ready yet, so the tile is requeued and the next flush tries again.
            if (material == null) {
                entry.reason = "atlas-not-ready";
                synchronized (QUEUED) {
                    QUEUED.add(tile);
                }
                return null;
            }
            if (!material.terrainAlphaSafe) {
                entry.reason = "native-alpha-cutoff";
                return null;
            }
            Key key = new Key(state, material);
            GlassPaneTerrainMesh mesh = MESHES.getIfPresent(key);
            if (mesh == null) {
                mesh = GlassPaneTerrainMesh.build(
                    key.rotated, key.depth, key.sprite, key.single, format);
                MESHES.put(key, mesh);
                builds++;
            } else {
                reuses++;
            }
            entry.reason = "none";
            return mesh;
        }
        TextureMap atlas = Minecraft.func_71410_x().func_147117_R();
        TextureAtlasSprite sprite = atlas.func_110572_b(GlassMaterials.texture(
            tile.getMaterial(), tile.getShade(), tile.getSize(), tile.getTint()));
        // A missing sprite, or the one `func_174944_f` returns, is treated as having no artwork.
        if (sprite == null || sprite == atlas.func_174944_f()) {
            entry.reason = "missing-artwork";
            return null;
        }
        boolean artwork = tile.getMaterial() >= 0;
        if (artwork) {
            ARTWORK_OWNERS.add(entry);
        } else {
            ARTWORK_OWNERS.remove(entry);
        }
        // Opaque panes use full opacity. Others map the material opacity through the single-layer
        // policy.
        float opacity = opaque ? 1.0F
            : GlassRenderPolicy.singleLayerOpacity(
                GlassMaterials.opacity(tile.getMaterial(), tile.getTint()));
        // Opaque non-artwork panes get the unit layout and mode 0, so they share meshes whenever
        // sprite and state match.
        GlassSurfaceGroups.Layout layout = artwork ? GlassSurfaceGroups.layout(tile) : UNIT_LAYOUT;
        int mode = artwork ? tile.getTextureLayout() : 0;
        ArtworkKey key = new ArtworkKey(state, sprite, layout, mode, opacity, opaque);
        GlassPaneTerrainMesh mesh = ARTWORK.getIfPresent(key);
        if (mesh == null) {
            StaticSurfaceMesh mapped = GlassSurfaceMapping.map(
                TEProgrammableGlass.materialPlane(), sprite, layout, true, 0.0, 0.0, mode);
            mesh = GlassPaneTerrainMesh.mapped(
                key.rotated, key.depth, sprite, mapped, opacity, opaque, format);
            ARTWORK.put(key, mesh);
            builds++;
        } else {
            reuses++;
        }
        entry.reason = "none";
        return mesh;
    }

    @SubscribeEvent public static void unloaded(WorldEvent.Unload event) {
        if (event.getWorld() == world) reset(null);
    }

    /**
     * Together with `renderTick`, this runs `flush` once per client tick and once per rendered
     * frame.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) flush();
    }

    @SubscribeEvent public static void renderTick(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START) flush();
    }

    static void flush() {
        Minecraft mc = Minecraft.func_71410_x();
        // Also catches world changes that arrive without an unload event.
        if (mc.field_71441_e != world) reset(mc.field_71441_e);
        if (world == null) {
            synchronized (QUEUED) { QUEUED.clear(); }
            GlassFrameRetained.flush();
            PortholeRetained.flush();
            return;
        }
        // A refresh request with an unchanged format only clears the flag. A real mismatch reloads
        // everything and stores a fresh format copy.
        if (formatRefresh || (format == null)
            || !VertexFormats.same(format, DefaultVertexFormats.field_176600_a)) {
            formatRefresh = false;
            if (format == null || !VertexFormats.same(format, DefaultVertexFormats.field_176600_a)) {
                reload();
                // Keep a copy so later changes to the shared format are detected.
                format = new VertexFormat(DefaultVertexFormats.field_176600_a);
            }
        }
        // Copies the queue under the lock and does all later work outside it.
        Set<TileEntityProgrammableGlass> queued = Collections.emptySet();
        synchronized (QUEUED) {
            if (!QUEUED.isEmpty() || rescan) {
                queued = identities();
                queued.addAll(QUEUED);
                QUEUED.clear();
                if (rescan) {
                    for (TileEntity tile : world.field_147482_g) {
                        if (tile instanceof TileEntityProgrammableGlass) {
                            queued.add((TileEntityProgrammableGlass) tile);
                        }
                    }
                    rescan = false;
                }
            }
        }
        // Drops an entry that no longer fits its tile, evicts another tile's entry at the same
        // position, creates the section on first use, and then dirties the neighbourhood.
        for (TileEntityProgrammableGlass tile : queued) {
            Object publication = tile.paneTerrainPublication;
            if (publication instanceof Entry) {
                Entry old = (Entry) publication;
                if (!installed(tile) || !old.pos.equals(tile.func_174877_v())) remove(old);
            }
            if (!installed(tile)) continue;
            BlockPos pos = tile.func_174877_v().func_185334_h();
            Entry entry = ENTRIES.get(pos);
            if (entry != null && entry.tile != tile) {
                remove(entry);
                entry = null;
            }
            if (entry == null) {
                Section section = SECTIONS.computeIfAbsent(section(pos), Section::new);
                entry = new Entry(tile, section);
                ENTRIES.put(pos, entry);
                section.entries.add(entry);
                tile.paneTerrainPublication = entry;
            }
            dirty(pos);
        }
        // Artwork meshes depend on window-group state; requeue their owners after a group mutation.
        long mutation = GlassSurfaceGroups.mutation();
        if (mutation != artworkMutation) {
            artworkMutation = mutation;
            DIRTY.addAll(ARTWORK_OWNERS);
        }

        // The post-increment allows at most `BUILD_OWNERS` iterations, and each one removes one
        // entry from `DIRTY`.
        int processed = 0;
        while (!DIRTY.isEmpty() && processed++ < BUILD_OWNERS) {
            Iterator<Entry> iterator = DIRTY.iterator();
            Entry entry = iterator.next();
            iterator.remove();
            if (!installed(entry.tile) || !entry.pos.equals(entry.tile.func_174877_v())) {
                remove(entry);
                continue;
            }
            IBlockState state = world.func_180495_p(entry.pos);
            GlassPaneTerrainMesh mesh = null;
            entry.reason = unsupportedReason(entry.tile, state);
            if ("none".equals(entry.reason)) {
                mesh = build(entry, state);
            } else {
                ARTWORK_OWNERS.remove(entry);
            }
            // Only a changed mesh reference republishes, requests a new prune and queues a section
            // redraw.
            if (entry.mesh != mesh || entry.tile.paneTerrainMesh != mesh) {
                entry.mesh = mesh;
                entry.tile.paneTerrainMesh = mesh;
                entry.section.admissionsDirty = true;
                REBUILD.add(entry.section.origin);
            }
        }
        // Marks only the block at the section centre. For example, origin (32,64,-16) gives
        // (40,72,-8).
        for (BlockPos origin : REBUILD) {
            int x = origin.func_177958_n() + 8;
            int y = origin.func_177956_o() + 8;
            int z = origin.func_177952_p() + 8;
            mc.field_71438_f.func_147585_a(x, y, z, x, y, z);
            rebuildRequests++;
        }
        REBUILD.clear();
        GlassFrameChunks.settleUploads();

        GlassFrameRetained.flush();
        PortholeRetained.flush();
        // Reflection failures are turned into an unchecked exception.
        try {
            updateView(mc);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Native glass pane admission failed", failure);
        }
    }

    /**
     * A new view frustum invalidates every section's chunk link, so pruned tiles are restored and
     * every section is pruned again.
     */
    private static void updateView(Minecraft mc) throws ReflectiveOperationException {
        ViewFrustum view = (ViewFrustum) FRUSTUM.get(mc.field_71438_f);
        if (view != frustum) {
            for (Section section : SECTIONS.values()) {
                section.admissions.restore(GlassPaneTerrain::installed);
                section.chunk = null;
                section.admitted = null;
                section.admissionsDirty = true;
            }
            frustum = view;
        }
        if (view == null) return;
        for (Iterator<Section> sections = SECTIONS.values().iterator(); sections.hasNext();) {
            Section section = sections.next();
            // A chunk whose position differs from the section origin is treated as missing.
            RenderChunk chunk = (RenderChunk) CHUNK_LOOKUP.invoke(view, section.origin);
            if (chunk == null || !chunk.func_178568_j().equals(section.origin)) {
                // The section lost its render chunk: restore the tiles pruned from it.
                if (section.chunk != null) {
                    section.admissions.restore(GlassPaneTerrain::installed);
                    section.chunk = null;
                    section.admitted = null;
                }
                // Sections without entries are dropped once they hold no chunk link.
                if (section.entries.isEmpty()) sections.remove();
                continue;
            }
            // A different render chunk in this slot invalidates earlier admissions.
            if (section.chunk != chunk) {
                section.admissions.restore(GlassPaneTerrain::installed);
                section.chunk = chunk;
                section.admitted = null;
                section.admissionsDirty = true;
            }
            CompiledChunk current = chunk.func_178571_g();
            // Prune again whenever the chunk has compiled since the last sweep.
            if (current != section.admitted) section.admissionsDirty = true;
            if (section.admissionsDirty) {
                section.admissions.prune(current, GlassPaneTerrain::suppress,
                    GlassPaneTerrain::installed);
                section.admitted = current;
                section.admissionsDirty = false;
                admissionSweeps++;
            }
            if (section.entries.isEmpty()) {
                // No owners left: restore the pruned tiles and drop the section.
                section.admissions.restore(GlassPaneTerrain::installed);
                sections.remove();
            }
        }
    }

    /**
     * Byte totals cover all cached meshes, including those no entry currently uses. Reason counts
     * come sorted by reason text.
     */
    public static String diagnostics() {
        int owners = 0;
        int quads = 0;
        int pruned = 0;
        int opaque = 0;
        long bytes = 0;
        Map<String, Integer> reasons = new TreeMap<>();
        for (Section section : SECTIONS.values()) {
            pruned += section.admissions.removedCount();
        }
        for (GlassPaneTerrainMesh mesh : MESHES.asMap().values()) {
            bytes += mesh.bytes();
        }
        for (GlassPaneTerrainMesh mesh : ARTWORK.asMap().values()) {
            bytes += mesh.bytes();
        }
        for (Entry entry : ENTRIES.values()) {
            if (rendered(entry.tile)) { owners++; quads += entry.mesh.quads.size();
                if (entry.mesh.opaque) opaque++;
            }
            String reason = fallbackReason(entry.tile);
            reasons.put(reason, reasons.getOrDefault(reason, 0) + 1);
        }
        return "terrain-pane-owners=" + owners + " opaque-owners=" + opaque + " quads="
            + quads + " pruned-tiles=" + pruned + " sections=" + SECTIONS.size()
            + " pending-owners=" + DIRTY.size() + " mesh-bytes=" + bytes
            + " builds=" + builds + " reused=" + reuses + " rebuild-requests=" + rebuildRequests
            + " admission-sweeps=" + admissionSweeps + " owner-reasons=" + reasons;
    }

    /**
     * Static-only holder; never instantiated.
     */
    private GlassPaneTerrain() {}
}
