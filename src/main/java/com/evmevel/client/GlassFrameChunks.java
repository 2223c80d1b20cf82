/*
 * Decides, for each client-side framed programmable glass tile, whether its frame mesh is drawn
 * inside vanilla terrain chunks or handed to the retained renderer, and tracks when that choice
 * has actually reached terrain. Tiles report changes through changed(), which queues them under a
 * lock. flush() at each client tick end drains the queue into per-position entries grouped by
 * 16-block section, reuses or builds cached meshes for dirty entries, and publishes them while
 * holding the render chunk's compile locks. Each publication leaves a pending section that
 * settleUploads() clears only after the chunk installs a newer compile result, and then the
 * entries become ready. A world change, a vertex format change or a replaced view frustum resets
 * or re-queues this state.
 */
package com.evmevel.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableCornerGlass;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.PanelJoins;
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
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.ViewFrustum;
import net.minecraft.client.renderer.chunk.ChunkCompileTaskGenerator;
import net.minecraft.client.renderer.chunk.CompiledChunk;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class GlassFrameChunks {
    /**
     * When this system property is true, supported() is always false, so no frame is published as
     * a native chunk mesh.
     */
    private static final boolean LEGACY_BENCHMARK = Boolean.getBoolean("evmevel.benchmarkLegacyGlazing");
    /**
     * Tiles reported by changed(), compared by reference and guarded by the set's own monitor; it
     * is the only collection here used under a lock.
     */
    private static final Set<TileEntityProgrammableGlass> QUEUED =
            Collections.newSetFromMap(new IdentityHashMap<TileEntityProgrammableGlass, Boolean>());
    /**
     * Immutable block positions whose entries need re-evaluation on the next flush, fed by the
     * world listener, queued tiles and failed publications.
     */
    private static final Set<BlockPos> DIRTY = new HashSet<BlockPos>();
    /**
     * At most one entry per immutable position; the same entry is stored on its tile as
     * frameChunkPublication.
     */
    private static final Map<BlockPos, Entry> ENTRIES = new HashMap<BlockPos, Entry>();
    /**
     * Maps a section origin to the identity set of entries inside it; a section is dropped once
     * its last entry is removed.
     */
    private static final Map<BlockPos, Set<Entry>> MEMBERS = new HashMap<BlockPos, Set<Entry>>();
    /**
     * Sections waiting for a fresh terrain upload, checked by settleUploads in insertion order; a
     * later put for the same section replaces the record.
     */
    private static final Map<BlockPos, Section> PENDING = new LinkedHashMap<BlockPos, Section>();
    /**
     * The weight limit is 8 << 20, which is 8,388,608. Each mesh weighs its bytes plus 128 plus
     * its source's retained bytes, clamped to at least 1 and at most Integer.MAX_VALUE.
     */
    private static final Cache<Key, GlassFrameModel.Mesh> MESHES = CacheBuilder.newBuilder()
            .maximumWeight(8 << 20)
            .<Key, GlassFrameModel.Mesh>weigher((key, mesh) -> (int) Math.min(Integer.MAX_VALUE, Math.max(1L,
                    mesh.bytes() + 128L + key.source.cacheRetainedBytes())))
            .build();
    /**
     * Reflective access to the renderer's view frustum and, below, to a render chunk's current
     * compile task; each field is found by either of two names.
     */
    private static final Field FRUSTUM = ReflectionHelper.findField(RenderGlobal.class,
            "viewFrustum", "field_175008_n");
    private static final Field TASK = ReflectionHelper.findField(RenderChunk.class,
            "compileTask", "field_178599_i");
    /**
     * Resolved once at class load, so a missing method makes class initialisation fail.
     */
    private static final Method LOOKUP = lookup();

    /**
     * Picks the first declared ViewFrustum method that takes a single BlockPos and returns a
     * RenderChunk, and makes it accessible for invoke.
     */
    private static Method lookup() {
        for (Method method : ViewFrustum.class.getDeclaredMethods())
            if (method.getReturnType() == RenderChunk.class && Arrays.equals(
                    method.getParameterTypes(), new Class<?>[] {BlockPos.class})) {
                method.setAccessible(true);
                return method;
            }
        throw new IllegalStateException("Missing render chunk lookup");
    }

    /**
     * Rounds each coordinate down to a multiple of 16 by masking, so negatives move further down:
     * (37, -1, 15) becomes (32, -16, 0).
     */
    private static BlockPos section(BlockPos pos) {
        return new BlockPos(pos.func_177958_n() & -16, pos.func_177956_o() & -16, pos.func_177952_p() & -16);
    }

    /**
     * Resolves the outermost non-vehicle world to decide whether the tile is client-side;
     * server-side tiles are ignored.
     */
    public static void changed(TileEntityProgrammableGlass tile) {
        World view = tile.func_145831_w();
        World physical = view;
        while (physical instanceof VehicleWorld) physical = ((VehicleWorld) physical).parent;
        if (physical == null || !physical.field_72995_K) return;
        // Surface groups are told about vehicle tiles too, but only tiles in a non-vehicle world
        // are queued for chunk publication and passed to the retained renderer.
        GlassSurfaceGroups.changed(tile);
        if (view instanceof VehicleWorld) return;
        synchronized (QUEUED) { QUEUED.add(tile); }
        GlassFrameRetained.changed(tile);
    }

    /**
     * A framed tile counts as selected when front, interior or the exterior choice is
     * non-negative, or when the tile flag is set.
     */
    static boolean selected(TileEntityProgrammableGlass tile) {
        return tile.isFramed() && (tile.frameAppearance.front >= 0 || tile.frameAppearance.interior >= 0
                || tile.frameAppearance.exteriorChoice() >= 0 || tile.frameAppearance.tile);
    }

    /**
     * A native chunk mesh needs the benchmark flag off, a non-vehicle world, programmable glass
     * that is not corner glass, a frame, and either a selected appearance or a flat corner join.
     */
    static boolean supported(TileEntityProgrammableGlass tile, IBlockState state) {
        return !LEGACY_BENCHMARK && !(tile.func_145831_w() instanceof VehicleWorld)
                && state.func_177230_c() instanceof BlockProgrammableGlass
                && !(state.func_177230_c() instanceof BlockProgrammableCornerGlass)
                && tile.isFramed() && (selected(tile)
                || PanelJoins.flatCorner(state, tile.func_145831_w(), tile.func_174877_v()) != null);
    }

    /**
     * A mesh can use chunk lighting only when the frame has no light value or the mesh has no
     * translucent part; otherwise flush hands the tile to the retained path.
     */
    static boolean nativeLighting(GlassFrameModel.Mesh mesh, int light) {
        return mesh != null && (light == 0 || mesh.translucent.isEmpty());
    }

    /**
     * True while a native mesh has been published but its section's upload is not yet confirmed.
     */
    static boolean awaiting(TileEntityProgrammableGlass tile) {
        Object value = tile.frameChunkPublication;
        return value instanceof Entry && ((Entry) value).mesh != null && !((Entry) value).ready;
    }

    /**
     * True only when the entry owns this tile at its current position, is retained, holds no
     * native mesh, and any earlier native mesh has since been seen withdrawn by an upload.
     */
    static boolean retainedSafe(TileEntityProgrammableGlass tile) {
        Object value = tile.frameChunkPublication;
        if (!(value instanceof Entry)) return false;
        Entry entry = (Entry) value;
        return entry.tile == tile && entry.pos.equals(tile.func_174877_v())
                && entry.retained && entry.mesh == null && tile.frameChunkMesh == null
                && (!entry.wasNative || entry.withdrawn);
    }

    /**
     * A retiring entry still counts as rendered while its old mesh is shown during a replacement;
     * otherwise the entry must be ready and the tile must carry the same mesh.
     */
    static boolean rendered(TileEntityProgrammableGlass tile) {
        Object value = tile.frameChunkPublication;
        if (!(value instanceof Entry)) return false;
        Entry entry = (Entry) value;
        if (entry.tile != tile || !entry.pos.equals(tile.func_174877_v())
                || (!entry.retiring && (!entry.ready || entry.mesh == null
                || tile.frameChunkMesh != entry.mesh))) return false;
        // If the recorded chunk is gone or now serves another section, the flags are cleared and
        // the tile is re-queued so the next flush republishes it.
        if (entry.chunk == null || !entry.chunk.func_178568_j().equals(entry.section)) {
            entry.retiring = false;
            entry.ready = false;
            changed(tile);
            GlassPaneTerrain.refreshAdmissions(tile.func_174877_v());
            return false;
        }
        return true;
    }

    /**
     * Entries stay registered; re-queuing them makes the next flush rebuild their meshes from the
     * emptied caches and republish any that differ.
     */
    public static void reload() {
        MESHES.invalidateAll();
        GlassFrameMesh.clear();
        GlassFrameModel.clear();
        for (Entry entry : ENTRIES.values()) {
            changed(entry.tile);
            GlassPaneTerrain.refreshAdmissions(entry.tile.func_174877_v());
        }
        GlassFrameRetained.reload();
        // Pending sections are discarded; flush queues fresh ones as entries are republished.
        PENDING.clear();
    }

    @SubscribeEvent
    public static void unloaded(WorldEvent.Unload event) {
        // Only the unload of the tracked world clears state.
        if (event.getWorld() == world) reset(null);
    }

    /**
     * The world that all the state below belongs to, its block-update listener, a copy of the
     * block vertex format used to spot format changes, and the last seen view frustum.
     */
    private static World world;
    private static WorldRenderListener listener;
    private static VertexFormat format;
    private static ViewFrustum frustum;

    /**
     * Detaches the old listener, unlinks every tile from its entry, and empties all tracking and
     * the mesh cache before switching to next, which may be null.
     */
    private static void reset(World next) {
        if (world != null && listener != null) world.func_72848_b(listener);
        for (Entry entry : ENTRIES.values()) {
            entry.tile.frameChunkMesh = null;
            entry.tile.frameChunkPublication = null;
        }
        ENTRIES.clear();
        MEMBERS.clear();
        DIRTY.clear();
        PENDING.clear();
        MESHES.invalidateAll();
        world = next;
        frustum = null;
        if (next != null) {
            listener = new WorldRenderListener() {
                @Override
                public void func_184376_a(World w, BlockPos pos, IBlockState old, IBlockState state, int flags) {
                    // Block updates mark their position dirty only while some entry exists;
                    // GlassFrameDirtyRegions later maps these positions to affected entries.
                    if (!MEMBERS.isEmpty()) DIRTY.add(pos.func_185334_h());
                }
            };
            next.func_72954_a(listener);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Publication runs once per client tick, after the tick's own updates.
        if (event.phase == TickEvent.Phase.END) flush();
    }

    @SubscribeEvent
    public static void renderTick(TickEvent.RenderTickEvent event) {
        // At the start of each frame the format and frustum checks run, so a replaced frustum is
        // noticed before terrain is drawn; a null format is left for flush to set.
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (world == null || mc.field_71441_e != world) return;
        // A copy of the shared block format is kept, so a later change to the shared format shows
        // up through equals and forces a reload.
        if (format != null && !format.equals(DefaultVertexFormats.field_176600_a)) {
            format = new VertexFormat(DefaultVertexFormats.field_176600_a);
            reload();
        }
        try {
            viewChanged(mc);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Glass frame view publication failed", failure);
        }
    }

    /**
     * Detects a replaced frustum by reference. Its render chunks are new, so each entry that still
     * has or had native content loses its ready state and gets a pending section without a chunk,
     * to be bound when uploaded() first sees one.
     */
    private static void viewChanged(Minecraft mc) throws ReflectiveOperationException {
        ViewFrustum next = (ViewFrustum) FRUSTUM.get(mc.field_71438_f);
        if (next == frustum) return;
        frustum = next;
        for (Entry entry : ENTRIES.values()) {
            // An entry with no mesh whose native mesh was already withdrawn has nothing in terrain
            // to confirm.
            if (entry.mesh == null && entry.withdrawn) continue;
            entry.retiring = false;
            entry.ready = false;
            PENDING.put(entry.section, new Section(entry.section));
            GlassPaneTerrain.refreshAdmissions(entry.tile.func_174877_v());
            GlassFrameRetained.invalidateSection(entry.pos);
        }
    }

    /**
     * Unregisters an entry without disturbing a newer entry at the same position or a tile that
     * now points to another entry.
     */
    private static void remove(Entry entry) {
        ENTRIES.remove(entry.pos, entry);
        if (entry.tile.frameChunkPublication == entry) {
            entry.tile.frameChunkMesh = null;
            entry.tile.frameChunkPublication = null;
        }
        GlassPaneTerrain.refreshAdmissions(entry.pos);
        GlassFrameRetained.invalidateSection(entry.pos);
        Set<Entry> members = MEMBERS.get(entry.section);
        if (members != null) {
            members.remove(entry);
            // An empty section no longer needs its upload watched.
            if (members.isEmpty()) {
                MEMBERS.remove(entry.section);
                PENDING.remove(entry.section);
            }
        }
    }

    static void flush() {
        Minecraft mc = Minecraft.func_71410_x();
        // A changed client world resets everything; with no world, queued tiles are dropped.
        if (mc.field_71441_e != world) reset(mc.field_71441_e);
        if (world == null) {
            synchronized (QUEUED) { QUEUED.clear(); }
            return;
        }
        // The first flush after a reset, or after a format change, sets the format and reloads.
        if (format == null || !format.equals(DefaultVertexFormats.field_176600_a)) {
            format = new VertexFormat(DefaultVertexFormats.field_176600_a);
            reload();
        }
        try {
            viewChanged(mc);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Glass frame view publication failed", failure);
        }
        // The queue is copied and cleared under its lock, so tiles reported while this loop runs
        // wait for the next flush.
        Set<TileEntityProgrammableGlass> queued = Collections.emptySet();
        synchronized (QUEUED) {
            if (!QUEUED.isEmpty()) {
                queued = Collections.newSetFromMap(new IdentityHashMap<TileEntityProgrammableGlass, Boolean>());
                queued.addAll(QUEUED);
                QUEUED.clear();
            }
        }
        for (TileEntityProgrammableGlass tile : queued) {
            // Tiles from another world, including stale ones queued before a reset, are skipped.
            if (tile.func_145831_w() != world) continue;
            GlassSurfaceGroups.changed(tile);
            BlockPos pos = tile.func_174877_v().func_185334_h();
            DIRTY.add(pos);
            if (valid(tile)) {
                Object previous = tile.frameChunkPublication;
                // A tile whose entry was made at a different position drops that entry first.
                if (previous instanceof Entry && ((Entry) previous).tile == tile
                        && !((Entry) previous).pos.equals(pos)) remove((Entry) previous);
                Entry entry = ENTRIES.get(pos);
                // An entry already owned by this tile is kept; its position is now dirty, so it is
                // re-evaluated below.
                if (entry != null && entry.tile == tile) continue;
                // A different tile at the same position replaces the old entry.
                if (entry != null) remove(entry);
                entry = new Entry(tile);
                ENTRIES.put(pos, entry);
                MEMBERS.computeIfAbsent(entry.section,
                        p -> Collections.newSetFromMap(new IdentityHashMap<>())).add(entry);
                tile.frameChunkPublication = entry;
            } else {
                Entry entry = ENTRIES.get(pos);
                // An invalid tile removes only the entry it owns.
                if (entry != null && entry.tile == tile) remove(entry);
            }
        }
        // Dirty positions are expanded into affected entries. DIRTY is cleared before publishing,
        // so failed publications can re-add positions for the next flush.
        Set<Entry> dirty = DIRTY.isEmpty() ? Collections.emptySet()
                : Collections.newSetFromMap(new IdentityHashMap<Entry, Boolean>());
        if (!DIRTY.isEmpty()) GlassFrameDirtyRegions.collect(ENTRIES, MEMBERS, DIRTY, dirty);
        DIRTY.clear();
        for (Entry entry : dirty) {
            TileEntityProgrammableGlass tile = entry.tile;
            // An entry whose tile moved or became invalid is removed instead of republished.
            if (valid(tile) && entry.pos.equals(tile.func_174877_v())) {
                IBlockState state = world.func_180495_p(tile.func_174877_v());
                GlassFrameModel.Mesh mesh = null;
                int light = 0;
                boolean retained = false;
                if (supported(tile, state)) {
                    Key key = new Key(tile, state);
                    mesh = MESHES.getIfPresent(key);
                    // Only the non-corner kind carries the frame's light value; the corner kinds
                    // always publish light 0.
                    light = key.kind == 0 ? tile.frameAppearance.light() : 0;
                    // Meshes are shared between tiles with equal keys; a miss builds and caches
                    // one.
                    if (mesh == null) {
                        mesh = GlassFrameModel.build(tile, state);
                        MESHES.put(key, mesh);
                    }
                    // A lit translucent mesh cannot use chunk lighting, so the entry is marked
                    // retained and publishes no native mesh.
                    if (!nativeLighting(mesh, light)) {
                        retained = true;
                        mesh = null;
                    }
                }
                // Nothing is republished when mesh, light and mode are unchanged and the entry is
                // ready, already awaiting upload, or has no native mesh left to withdraw.
                if (entry.mesh == mesh && tile.frameChunkLight == light && entry.retained == retained
                        && (entry.ready || PENDING.containsKey(entry.section)
                        || mesh == null && (!entry.wasNative || entry.withdrawn))) continue;
                try {
                    // A false result means a chunk lock was busy, so the position is retried on
                    // the next flush.
                    if (!publish(entry, mesh, light, retained, mc)) DIRTY.add(entry.pos);
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException("Glass frame publication fence failed", failure);
                }
            } else remove(entry);
        }
        GlassFrameRetained.flush();
        // Uploads are checked at once, so sections that are already rebuilt can settle in this
        // tick.
        settleUploads();
    }

    /**
     * For each pending section with a confirmed upload, its entries record the chunk; entries with
     * a mesh become ready and those without are marked withdrawn.
     */
    static void settleUploads() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || world == null || mc.field_71441_e != world) return;
        try {
            viewChanged(mc);
            Iterator<Section> pending = PENDING.values().iterator();
            while (pending.hasNext()) {
                Section section = pending.next();
                // Unconfirmed sections stay pending and are checked again on a later call.
                if (!section.uploaded(frustum, mc.field_71438_f)) continue;
                Set<Entry> members = MEMBERS.get(section.pos);
                if (members != null) for (Entry entry : members) {
                    entry.chunk = section.chunk; entry.ready = entry.mesh != null; entry.retiring = false;
                    entry.withdrawn = entry.mesh == null;
                    GlassPaneTerrain.refreshAdmissions(entry.tile.func_174877_v());
                    GlassFrameRetained.invalidateSection(entry.pos);
                }
                pending.remove();
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Glass frame terrain publication failed", failure);
        }
    }

    /**
     * Publishes while holding the render chunk's compile lock and its task's lock, so the change
     * cannot interleave with a compile that holds them. Returns false without publishing if either
     * lock or finishBeforePublish fails.
     */
    private static boolean publish(Entry entry, GlassFrameModel.Mesh mesh, int light,
            boolean retained, Minecraft mc) throws ReflectiveOperationException {
        ViewFrustum view = (ViewFrustum) FRUSTUM.get(mc.field_71438_f);
        RenderChunk chunk = view == null ? null
                : (RenderChunk) LOOKUP.invoke(view, entry.section);
        // A chunk repositioned to another section is treated as absent.
        if (chunk != null && !chunk.func_178568_j().equals(entry.section)) chunk = null;
        // With no chunk, the state is published at once and the section waits without a snapshot;
        // uploaded() binds the chunk later.
        if (chunk == null) {
            publish(entry, mesh, light, retained);
            // A pending section is needed only when a native mesh is shown or an earlier one must
            // be seen withdrawn.
            if (mesh != null || entry.wasNative)
                PENDING.put(entry.section, new Section(entry.section));
            return true;
        }
        if (!chunk.func_178579_c().tryLock()) return false;
        try {
            ChunkCompileTaskGenerator task = (ChunkCompileTaskGenerator) TASK.get(chunk);
            if (task != null && !task.func_178540_f().tryLock()) return false;
            try {
                if (!GlassPaneTerrain.finishBeforePublish(task)) return false;
                publish(entry, mesh, light, retained);
                if (mesh != null || entry.wasNative)
                    PENDING.put(entry.section, new Section(entry.section, chunk, task));
                return true;
            } finally {
                if (task != null) task.func_178540_f().unlock();
            }
        } finally {
            chunk.func_178579_c().unlock();
        }
    }

    private static void publish(Entry entry, GlassFrameModel.Mesh mesh, int light, boolean retained) {
        // A ready entry becomes retiring, so its old mesh still counts as rendered until the next
        // upload is confirmed.
        entry.retiring |= entry.ready;
        entry.ready = false;
        entry.retained = retained;
        entry.mesh = mesh;
        entry.tile.frameChunkLight = light;
        entry.tile.frameChunkMesh = mesh;
        // Publishing a mesh means a later loss of native status must be confirmed as a withdrawal.
        if (mesh != null) { entry.wasNative = true; entry.withdrawn = false; }
        GlassPaneTerrain.refreshAdmissions(entry.pos);
        GlassFrameRetained.changed(entry.tile);
    }

    /**
     * Sorts the reasons by name and counts as native owners the entries that are ready or retiring
     * and not retained.
     */
    static String diagnostics() {
        Map<String, Integer> reasons = new TreeMap<>();
        int nativeOwners = 0;
        for (Entry entry : ENTRIES.values()) {
            String reason;
            if (entry.retained) {
                reason = retainedSafe(entry.tile)
                        ? (GlassFrameRetained.handles(entry.tile) ? "retained" : "retained-pending")
                        : "native-withdrawal";
            } else if (entry.ready || entry.retiring) {
                reason = "native";
                nativeOwners++;
            } else if (entry.mesh != null) {
                reason = "native-pending";
            } else {
                reason = entry.tile.isFramed() ? "stock-or-unsupported" : "unframed";
            }
            reasons.put(reason, reasons.getOrDefault(reason, 0) + 1);
        }
        return "native-frame-owners=" + nativeOwners
                + " native-frame-pending-sections=" + PENDING.size()
                + " frame-owner-reasons=" + reasons;
    }

    /**
     * A tile is valid while it is not invalidated, its block is loaded, the world still maps its
     * position to this same tile, and the block there is programmable glass.
     */
    private static boolean valid(TileEntityProgrammableGlass tile) {
        return !tile.func_145837_r() && world.func_175667_e(tile.func_174877_v())
                && world.func_175625_s(tile.func_174877_v()) == tile
                && world.func_180495_p(tile.func_174877_v()).func_177230_c() instanceof BlockProgrammableGlass;
    }

    private GlassFrameChunks() {}

    /**
     * Tracking state for one tile at one immutable position and its section origin.
     */
    private static final class Entry {
        final TileEntityProgrammableGlass tile;
        final BlockPos pos;
        final BlockPos section;
        GlassFrameModel.Mesh mesh;
        /**
         * The render chunk seen when the section's upload was confirmed.
         */
        RenderChunk chunk;
        /**
         * Native mesh confirmed in terrain.
         */
        boolean ready;
        /**
         * An earlier confirmed mesh is being replaced and still counts as rendered.
         */
        boolean retiring;
        /**
         * Drawn by the retained renderer instead of terrain.
         */
        boolean retained;
        /**
         * Set once any native mesh has been published.
         */
        boolean wasNative;
        /**
         * True until a mesh is published, and again once an upload without one is confirmed, so a
         * new entry has nothing to withdraw.
         */
        boolean withdrawn = true;

        Entry(TileEntityProgrammableGlass tile) {
            this.tile = tile;
            pos = tile.func_174877_v().func_185334_h();
            section = GlassFrameChunks.section(pos);
        }
    }

    /**
     * One section's upload watch: the chunk and compile results seen at publication, and whether a
     * rebuild was requested.
     */
    static final class Section {
        final BlockPos pos;
        RenderChunk chunk;
        CompiledChunk before;
        CompiledChunk beforeTaskResult;
        ChunkCompileTaskGenerator beforeTask;
        boolean marked;

        /**
         * Without a chunk, uploaded() takes its snapshot when it first finds one.
         */
        Section(BlockPos pos) { this.pos = pos; }

        Section(BlockPos pos, RenderChunk chunk, ChunkCompileTaskGenerator task) {
            this.pos = pos;
            this.chunk = chunk;
            before = chunk.func_178571_g();
            beforeTask = task;
            beforeTaskResult = task == null ? null : task.func_178544_c();
        }

        /**
         * Reads the frustum itself and turns reflection failures into an unchecked exception.
         */
        boolean uploaded(Minecraft mc) {
            try {
                return uploaded((ViewFrustum) FRUSTUM.get(mc.field_71438_f), mc.field_71438_f);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot observe terrain upload", failure);
            }
        }

        // True once a fresh compile result, newer than the one seen at publication, is installed in the chunk.
        boolean uploaded(ViewFrustum view, RenderGlobal renderer) throws ReflectiveOperationException {
            if (view == null) return false;
            RenderChunk current = (RenderChunk) GlassFrameChunks.LOOKUP.invoke(view, pos);
            // The chunk for this section may be missing or already moved to another section.
            if (current == null || !current.func_178568_j().equals(pos)) return false;
            // A chunk object other than the recorded one, or the first chunk found, gets a fresh
            // snapshot under its locks; if a lock is busy the check fails and is retried later.
            if (chunk != current) {
                if (!current.func_178579_c().tryLock()) return false;
                try {
                    ChunkCompileTaskGenerator old = (ChunkCompileTaskGenerator) TASK.get(current);
                    if (old != null && !old.func_178540_f().tryLock()) return false;
                    try {
                        chunk = current;
                        before = current.func_178571_g();
                        beforeTask = old;
                        beforeTaskResult = old == null ? null : old.func_178544_c();
                        marked = false;
                    } finally {
                        if (old != null) old.func_178540_f().unlock();
                    }
                } finally {
                    current.func_178579_c().unlock();
                }
            }
            // The first check after a snapshot only asks the renderer to rebuild this section at
            // its centre point; for section (32, 64, -16) that point is (40, 72, -8).
            if (!marked) {
                int x = pos.func_177958_n() + 8;
                int y = pos.func_177956_o() + 8;
                int z = pos.func_177952_p() + 8;
                renderer.func_147585_a(x, y, z, x, y, z);
                marked = true;
                return false;
            }
            // A chunk still flagged for update has not compiled yet.
            if (current.func_178569_m() || !current.func_178579_c().tryLock()) return false;
            try {
                ChunkCompileTaskGenerator task = (ChunkCompileTaskGenerator) TASK.get(current);
                if (task == null || !task.func_178540_f().tryLock()) return false;
                try {
                    CompiledChunk installed = current.func_178571_g();
                    // The installed result must come from the current task and differ from the
                    // empty compiled chunk and from every result seen at the snapshot; the task
                    // must be a transparency resort or have status DONE.
                    return !current.func_178569_m() && !task.func_178537_h()
                            && task != beforeTask
                            && installed != CompiledChunk.field_178502_a && installed != before
                            && installed != beforeTaskResult
                            && task.func_178544_c() == installed
                            && (task.func_178538_g() == ChunkCompileTaskGenerator.Type.RESORT_TRANSPARENCY
                            || task.func_178546_a() == ChunkCompileTaskGenerator.Status.DONE);
                } finally {
                    task.func_178540_f().unlock();
                }
            } finally {
                current.func_178579_c().unlock();
            }
        }
    }

    /**
     * Cache key that compares the source mesh by identity, plus depth, facing and join kind.
     */
    private static final class Key {
        final StaticSurfaceMesh source;
        final int depth;
        final int facing;
        final int kind;

        Key(TileEntityProgrammableGlass tile, IBlockState state) {
            BlockProgrammableWall.FlatCorner corner = PanelJoins.flatCorner(state, tile.func_145831_w(),
                    tile.func_174877_v());
            // Flat-corner tiles take their frame source from the corner meshes; other tiles use
            // the shared frame mesh.
            source = corner == null ? GlassFrameMesh.get(tile) : TEProgrammableGlass.meshes(tile, state, corner).frame;
            depth = state.func_177229_b(BlockGlassWall.DEPTH);
            facing = (corner == null ? PanelJoins.facing(state)
                    : PanelJoins.flatFacing(state, tile.func_145831_w(), tile.func_174877_v())).func_176745_a();
            // kind 0 has no flat corner, 1 is a flat corner without a bar, and 2 is a flat corner
            // with a bar.
            kind = corner == null ? 0
                    : PanelJoins.flatBar(state, tile.func_145831_w(), tile.func_174877_v()) == null
                    ? 1 : 2;
        }

        @Override
        public int hashCode() {
            // Mixes the fields in order; identity hash 10, depth 1, facing 2 and kind 0 give
            // ((10*3+1)*6+2)*3+0 = 564.
            return ((System.identityHashCode(source) * 3 + depth) * 6 + facing) * 3 + kind;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Key)) return false;
            Key key = (Key) other;
            // The source is compared by reference, matching the identity hash, so a rebuilt source
            // never shares a key with the old one.
            return key.source == source && key.depth == depth && key.facing == facing && key.kind == kind;
        }
    }
}
