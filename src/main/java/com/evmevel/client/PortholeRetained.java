/*
 * Keeps porthole housings and static glass panes of TileEntityAnimatedScreenSelector tiles in
 * shared vertex buffers, one set of groups per 16-block section of the client world. Tile changes,
 * block updates and range updates only queue tiles or section keys under the QUEUED lock. flush
 * drains those queues, retires dirty sections and rebuilds a bounded number of them: it captures
 * each tile's meshes, buckets them by Key and uploads each bucket as a Group. Each group is drawn
 * by its anchor, the member with the lowest position, while updateView removes the other static
 * members from their compiled render chunk so they are not drawn twice. Queries such as handles,
 * renderPass and draw go through current(), which only answers for owners whose section, groups
 * and chunk admission are up to date, so other tiles keep their individual rendering.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderGlobal;
import net.minecraft.client.renderer.ViewFrustum;
import net.minecraft.client.renderer.chunk.CompiledChunk;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.VertexBuffer;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Retains porthole housing and static pane glass in grouped vertex buffers per block section.
 * Dynamic panes remain with their owning tile.
 */
public final class PortholeRetained {
    /**
     * Ceiling on retainedBytes across all uploaded groups, 16 MiB; upload drops any group that
     * would push the total past it.
     */
    private static final int LIMIT = 16 * 1024 * 1024;
    /**
     * Per-group ceiling of 2 MiB, used by rebuild's batch estimate and enforced again in capture
     * as 262144 record ints, which is 2 MiB divided by the 8 bytes each int is charged for its CPU
     * and GPU copies.
     */
    private static final int MAX_GROUP = 2 * 1024 * 1024;
    // Bound rebuild work per flush; remaining dirty sections are handled on later frames.
    private static final int MAX_SECTIONS_PER_FLUSH = 8;
    /**
     * Caps how many dirty keys one flush takes off DIRTY, counting keys whose section no longer
     * exists, so a flood of invalidations for empty sections cannot stall a frame.
     */
    private static final int MAX_INVALIDATIONS_PER_FLUSH = 256;
    /**
     * Shared cap for QUEUED, INVALIDATED, the section count of one range and trackedTiles; hitting
     * a queue cap sets rescan instead of losing the work, while hitting the tile cap leaves the
     * tile unretained.
     */
    private static final int MAX_QUEUED = 32768;
    /**
     * Sections by sectionKey; insertion order keeps flush and updateView walking them in a stable
     * order.
     */
    private static final Map<Long, Section> SECTIONS = new LinkedHashMap<Long, Section>();
    /**
     * Holds only owners that passed ready() at the end of a rebuild, keyed by tile identity;
     * current() treats absence here as not retained.
     */
    private static final Map<TileEntityAnimatedScreenSelector, Owner> OWNERS =
            new IdentityHashMap<TileEntityAnimatedScreenSelector, Owner>();
    /**
     * Tiles awaiting admission; the set is also the lock for QUEUED, INVALIDATED, changedRegion,
     * rescan and reloadPending, which callbacks write and flush drains.
     */
    private static final Set<TileEntityAnimatedScreenSelector> QUEUED = identities();
    /**
     * Section keys reported by invalidation callbacks, moved into DIRTY by flush.
     */
    private static final Set<Long> INVALIDATED = new LinkedHashSet<Long>();
    /**
     * Section keys still to rebuild; written only by flush, which drains a bounded part of it per
     * call.
     */
    private static final Set<Long> DIRTY = new LinkedHashSet<Long>();
    /**
     * Box around positions changed since the last flush; flush marks dirty any section whose
     * recorded dependency box meets it, even when that section holds none of the changed blocks.
     */
    private static PortholeGroupCache.Dependencies changedRegion =
            new PortholeGroupCache.Dependencies();
    /**
     * Scratch builders reused for every capture and upload; no lock guards them.
     */
    private static final BufferBuilder COMPONENT = new BufferBuilder(16384);
    private static final BufferBuilder JOINED = new BufferBuilder(65536);
    /**
     * Reflective access to RenderGlobal's view frustum, found under either of its two field names.
     */
    private static final Field FRUSTUM = ReflectionHelper.findField(RenderGlobal.class, "viewFrustum",
            "field_175008_n");
    private static final Method CHUNK_LOOKUP = chunkLookup();
    private static final Method SHADER_TILE = shaderTile();
    private static final GlassShaderMaterial SHADER_MATERIAL = GlassShaderMaterial.detect();
    /**
     * World the retained state belongs to; flush calls reset whenever the client world differs.
     */
    private static World world;
    private static WorldRenderListener listener;
    private static ViewFrustum frustum;
    /**
     * Format the groups were built with; a mismatch with BlockSurfaceFormat.get() marks every
     * section dirty.
     */
    private static VertexFormat format;
    /**
     * Starts true so the first flush queues every tile in the world's tile list.
     */
    private static boolean rescan = true;
    private static boolean reloadPending;
    private static boolean warned;
    /**
     * Set by a draw failure; while set, flush keeps every section retired until reload or reset
     * clears it.
     */
    private static boolean drawFailed;
    /**
     * Sum of the bytes of accounted groups; Group.delete subtracts exactly what Group.upload
     * added.
     */
    private static int retainedBytes;
    /**
     * Number of tiles across all Section.tiles sets, held at or below MAX_QUEUED.
     */
    private static int trackedTiles;
    /**
     * Counters and last-flush figures published through diagnostics.
     */
    static long examinedInvalidations;
    static long absentInvalidations;
    static int lastExaminedInvalidations;
    static int lastSectionRebuilds;
    static long builds;
    static long uploads;
    static long housingDraws;
    static long paneDraws;
    static long shadowDraws;
    static long admissionSweeps;
    /**
     * Advances on every reset and every section rebuild.
     */
    static long generation;
    static long legacyHousingDraws;
    static long legacyPaneDraws;
    /**
     * Reason reported as porthole-fallback; flush sets it to none before admitting tiles and
     * failures overwrite it.
     */
    private static String unavailable = "world-unloaded";

    private PortholeRetained() {}

    /**
     * Identity-based sets, so tiles are compared by reference whatever equals they define.
     */
    private static <T> Set<T> identities() {
        return Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
    }

    /**
     * Clears the low four bits of each coordinate and packs the section's minimum corner into one
     * long; (17, 70, -3) becomes (16, 64, -16), since -3 & ~15 is -16.
     */
    static long sectionKey(BlockPos position) {
        return new BlockPos(position.func_177958_n() & ~15, position.func_177956_o() & ~15,
                position.func_177952_p() & ~15).func_177986_g();
    }

    /**
     * Picks the first declared frustum method that takes one BlockPos and returns RenderChunk; if
     * none exists the exception fails class initialisation.
     */
    private static Method chunkLookup() {
        for (Method method : ViewFrustum.class.getDeclaredMethods()) {
            if (method.getReturnType() == RenderChunk.class
                    && Arrays.equals(method.getParameterTypes(), new Class<?>[] {BlockPos.class})) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new IllegalStateException("Missing render chunk lookup");
    }

    /**
     * Resolves the optional shaders class's nextBlockEntity(TileEntity) hook; null when it is
     * absent, and flush then refuses retained rendering for formats larger than 32.
     */
    private static Method shaderTile() {
        try {
            return Class.forName("net.optifine.shaders.Shaders").getMethod("nextBlockEntity", TileEntity.class);
        } catch (ReflectiveOperationException | LinkageError unsupported) {
            return null;
        }
    }

    /**
     * True only for programmable walls whose block reports a porthole shape.
     */
    private static boolean porthole(IBlockState state) {
        return state.func_177230_c() instanceof BlockProgrammableWall
                && ((BlockProgrammableWall) state.func_177230_c()).isPortholeShape();
    }

    /**
     * A tile counts as installed only if it belongs to the tracked world, is not invalidated, its
     * position is loaded and the world still returns this very tile there, which rejects replaced
     * or stale tile objects.
     */
    private static boolean installed(TileEntity tile) {
        return world != null && tile.func_145831_w() == world && !tile.func_145837_r()
                && world.func_175667_e(tile.func_174877_v()) && world.func_175625_s(tile.func_174877_v()) == tile;
    }

    /**
     * Retained state of one section: its candidate tiles, the uploaded groups and their binding to
     * the render chunk. current means the groups were rebuilt since the last retire; admittedReady
     * also requires the compiled chunk to list every group anchor.
     */
    static final class Section {
        final long key;
        final BlockPos origin;
        final Set<TileEntityAnimatedScreenSelector> tiles = identities();
        final List<Group> groups = new ArrayList<Group>();
        final GlassPaneAdmissions admissions = new GlassPaneAdmissions();
        PortholeGroupCache.Dependencies dependencies = new PortholeGroupCache.Dependencies();
        RenderChunk chunk;
        CompiledChunk admitted;
        boolean current;
        boolean admittedReady;
        boolean admissionsDirty = true;
        String fallback = "none";

        Section(long key) {
            this.key = key;
            // Recovers the section's minimum corner from the packed key; updateView looks up the
            // render chunk there.
            this.origin = BlockPos.func_177969_a(key);
        }

        /**
         * Invalidates the section but keeps its tiles: OWNERS entries whose owner belongs to
         * another section are left alone, and each group frees its buffer and byte accounting.
         */
        void retire() {
            current = false;
            admittedReady = false;
            for (TileEntityAnimatedScreenSelector tile : tiles) {
                Owner owner = OWNERS.get(tile);
                if (owner != null && owner.section == this) {
                    OWNERS.remove(tile);
                }
            }
            for (Group group : groups) {
                group.delete();
            }
            groups.clear();
            admissionsDirty = true;
        }
    }

    /**
     * Snapshot of one tile taken during rebuild: position, state and settings revision at capture
     * time, and which surfaces need a group. A pane counts as static, and so retained, when it is
     * empty or GlazingDisplay reports it atlas-static; other panes keep their own rendering.
     */
    static final class Owner {
        final Section section;
        final TileEntityAnimatedScreenSelector tile;
        final BlockPos pos;
        final IBlockState state;
        final long revision;
        final boolean staticPane;
        final boolean opaque;
        final boolean emptyHousing;
        final boolean emptyPane;
        Group housing;
        Group pane;

        Owner(Section section, TileEntityAnimatedScreenSelector tile, IBlockState state,
                PortholeRetainedGeometry.Surfaces meshes) {
            this.section = section;
            this.tile = tile;
            this.state = state;
            // Stored position, compared in current() against the tile's live position to detect a
            // moved tile.
            this.pos = tile.func_174877_v().func_185334_h();
            this.revision = tile.getSettingsRevision();
            this.emptyHousing = meshes.housing.vertexCount() == 0;
            this.emptyPane = meshes.pane.vertexCount() == 0;
            this.staticPane = emptyPane || GlazingDisplay.atlasStatic(tile);
            this.opaque = GlassMaterials.opaque(tile.getGlassMaterial(), tile.getGlassTint());
        }

        /**
         * Ready when the section is current and each surface that needs a group has one that is
         * still current; an empty housing or a dynamic or empty pane needs none. && binds tighter
         * than ||, so each parenthesis reads as empty, or group present and current.
         */
        boolean ready() {
            return section.current && (emptyHousing || housing != null && housing.current())
                    && (!staticPane || emptyPane || pane != null && pane.current());
        }

        /**
         * True if this tile anchors its housing or pane group and therefore draws it for all
         * members.
         */
        boolean anchor() {
            return housing != null && housing.anchor == tile || pane != null && pane.anchor == tile;
        }
    }

    /**
     * Grouping key: pieces share a buffer only with the same block state identity, shader
     * material, kind (0 housing, 1 opaque pane, 2 transparent pane), sidedness, planes and shape.
     */
    static final class Key {
        final IBlockState state;
        final int shader;
        final int kind;
        final long[] planes;
        final Object shape;
        final boolean single;

        Key(TileEntityAnimatedScreenSelector tile, IBlockState state, int kind, boolean single,
                PortholeRetainedGeometry.Surfaces meshes) {
            this.state = state;
            this.kind = kind;
            this.single = single;
            // The shader material only splits groups for formats larger than 32; otherwise every
            // key carries Integer.MIN_VALUE.
            this.shader = format.func_177338_f() > 32 ? SHADER_MATERIAL.key(tile) : Integer.MIN_VALUE;
            // Housings carry no planes; panes carry what portholePlanes reports for their rotation
            // and position.
            this.planes = kind == 0 ? null
                    : meshes.pane.portholePlanes(meshes.rotation, tile.func_174877_v());
            // A pane is sortable when planes[1] is zero and at least one of planes[0] and
            // planes[2] is zero; such panes can share a group, while any other pane stores its own
            // tile in shape and so gets a key, and group, of its own. Housings always leave shape
            // null.
            boolean sortable = planes != null && planes[1] == 0L && (planes[0] == 0L || planes[2] == 0L);
            this.shape = kind == 0 || sortable ? null : tile;
        }

        /**
         * Hashes state and shape by identity to match equals, which compares them with ==.
         */
        @Override
        public int hashCode() {
            return Objects.hash(System.identityHashCode(state), shader, kind, Arrays.hashCode(planes),
                    System.identityHashCode(shape), single);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Key)) {
                return false;
            }
            Key k = (Key) other;
            return state == k.state && shader == k.shader && kind == k.kind && Arrays.equals(planes, k.planes)
                    && shape == k.shape && single == k.single;
        }
    }

    /**
     * One mesh to capture for one owner, with the rotation that places it.
     */
    static final class Piece {
        final Owner owner;
        final StaticSurfaceMesh mesh;
        final int rotation;

        Piece(Owner owner, StaticSurfaceMesh mesh, int rotation) {
            this.owner = owner;
            this.mesh = mesh;
            this.rotation = rotation;
        }
    }

    /**
     * One uploaded buffer shared by owners of one section. Members are sorted by position, so the
     * first is the anchor whose tile draws the group and whose position is the origin all vertices
     * are stored relative to.
     */
    static final class Group {
        final Section section;
        final Key key;
        final List<Owner> members;
        final TileEntityAnimatedScreenSelector anchor;
        final BlockPos origin;
        final AxisAlignedBB bounds;
        final VertexFormat format;
        final int[] records;
        final int vertices;
        final int bytes;
        VertexBuffer buffer;
        boolean accounted;

        Group(Section section, Key key, List<Piece> pieces, VertexFormat format) {
            this.section = section;
            this.key = key;
            // Holds its own VertexFormat instance, so later changes to the passed format do not
            // reach it.
            this.format = new VertexFormat(format);
            // Sorting by BlockPos makes the anchor the same for the same member set.
            pieces.sort(Comparator.comparing(p -> p.owner.pos));
            this.members = new ArrayList<Owner>();
            for (Piece piece : pieces) {
                members.add(piece.owner);
            }
            this.anchor = members.get(0).tile;
            this.origin = members.get(0).pos;
            this.records = capture(key, pieces, format, origin);
            // The vertex count is the record length divided by the per-vertex stride in ints, the
            // same stride the bounds loop steps by.
            this.vertices = records.length / format.func_181719_f();
            // Accounting estimate: 8 bytes per record int for CPU array and GPU buffer together,
            // 256 per group and 64 per member; 10000 ints and 3 members give 80000 + 256 + 192 =
            // 80448.
            this.bytes = records.length * 8 + 256 + members.size() * 64;
            double x0 = Double.POSITIVE_INFINITY;
            double y0 = x0;
            double z0 = x0;
            double x1 = Double.NEGATIVE_INFINITY;
            double y1 = x1;
            double z1 = x1;
            // Reads the first three ints of each vertex as float x, y, z relative to origin, adds
            // origin back and finally widens the box by 0.001 on every side.
            for (int i = 0; i < records.length; i += format.func_181719_f()) {
                double x = Float.intBitsToFloat(records[i]) + origin.func_177958_n();
                double y = Float.intBitsToFloat(records[i + 1]) + origin.func_177956_o();
                double z = Float.intBitsToFloat(records[i + 2]) + origin.func_177952_p();
                x0 = Math.min(x0, x);
                y0 = Math.min(y0, y);
                z0 = Math.min(z0, z);
                x1 = Math.max(x1, x);
                y1 = Math.max(y1, y);
                z1 = Math.max(z1, z);
            }
            this.bounds = new AxisAlignedBB(x0, y0, z0, x1, y1, z1).func_186662_g(0.001D);
        }

        /**
         * Returns a clone, so callers cannot change the records used for bounds and upload.
         */
        int[] recordCopy() {
            return records.clone();
        }

        /**
         * Loads the records into the shared JOINED builder and finishes it even if loading throws,
         * then uploads its data to a new VertexBuffer; accounted makes delete subtract the bytes
         * only once.
         */
        void upload() {
            JOINED.func_181668_a(7, format);
            try {
                JOINED.func_178993_a(JOINED.new State(records, new VertexFormat(format)));
            } finally {
                JOINED.func_178977_d();
            }
            buffer = new VertexBuffer(format);
            buffer.func_181722_a(JOINED.func_178966_f());
            retainedBytes += bytes;
            accounted = true;
            uploads++;
        }

        /**
         * Drawable only while the buffer exists, the section has not been retired, the format
         * matches the current block-surface format and the anchor is valid and still at origin.
         */
        boolean current() {
            return buffer != null && section.current && VertexFormats.same(format, BlockSurfaceFormat.get())
                    && !anchor.func_145837_r() && origin.equals(anchor.func_174877_v());
        }

        /**
         * Safe to call repeatedly: frees the buffer and the byte accounting at most once each.
         */
        void delete() {
            if (buffer != null) {
                buffer.func_177362_c();
                buffer = null;
            }
            if (accounted) {
                retainedBytes -= bytes;
                accounted = false;
            }
        }

        /**
         * Draws the group at the given offset; panes the policy omits for the current main or
         * shadow pass return before any state changes.
         */
        void draw(double x, double y, double z) {
            boolean shadow = VehicleRenderPass.shadow();
            boolean pane = key.kind != 0;
            boolean transparent = key.kind == 2;
            if (pane && GlassPanePolicy.omitPane(!transparent, shadow)) {
                return;
            }
            // Formats larger than 32 tell the shaders hook which tile's material to use; all
            // members share the anchor's shader key.
            if (format.func_177338_f() > 32) {
                try {
                    SHADER_TILE.invoke(null, anchor);
                } catch (ReflectiveOperationException failure) {
                    throw new IllegalStateException("Cannot select retained porthole shader material", failure);
                }
            }
            GlassPaneGpuTimers.Token timing = GlassPaneGpuTimers.begin(
                    "porthole-" + (pane ? "pane" : "housing") + (shadow ? "-shadow" : "-main"));
            // The matrix is pushed and the settings restored in finally, so a failing draw does
            // not leave cull, blend, depth writes or alpha threshold changed for later rendering.
            GlStateManager.func_179094_E();
            try {
                GlStateManager.func_179137_b(x, y, z);
                Minecraft.func_71410_x().func_110434_K().func_110577_a(TextureMap.field_110575_b);
                GlStateManager.func_179140_f();
                GlStateManager.func_179098_w();
                // Single-sided groups keep face culling; double-sided ones turn it off.
                if (key.single) {
                    GlStateManager.func_179089_o();
                } else {
                    GlStateManager.func_179129_p();
                }
                // Only transparent panes blend, and depth writes are switched off for them just
                // below.
                if (transparent) {
                    GlStateManager.func_179147_l();
                } else {
                    GlStateManager.func_179084_k();
                }
                GlStateManager.func_179120_a(770, 771, 1, 0);
                // Panes use a far lower alpha cut-off than housings, 0.003 against 0.1, so faint
                // glass texels are not discarded.
                GlStateManager.func_179092_a(516, pane ? 0.003F : 0.1F);
                GlStateManager.func_179132_a(!transparent);
                GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
                BlockMeshVbo.draw(buffer, format,
                        transparent ? BlockRenderLayer.TRANSLUCENT : BlockRenderLayer.CUTOUT, key.single);
                // Shadow draws are counted apart from main-pass pane and housing draws.
                if (shadow) {
                    shadowDraws++;
                } else if (pane) {
                    paneDraws++;
                } else {
                    housingDraws++;
                }
            } finally {
                GlStateManager.func_179089_o();
                GlStateManager.func_179132_a(true);
                GlStateManager.func_179092_a(516, 0.1F);
                GlStateManager.func_179084_k();
                GlStateManager.func_179145_e();
                GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
                GlStateManager.func_179121_F();
                GlassPaneGpuTimers.end(timing);
            }
        }
    }

    /**
     * Queues a tile for admission or rebuild and marks the sections around it; ignored when
     * retained rendering is off, the tile has no world, the world's field_72995_K flag is false or
     * the world is a VehicleWorld. A full queue sets rescan so the next flush queues every tile of
     * the world instead.
     */
    public static void changed(TileEntityAnimatedScreenSelector tile) {
        if (!GlassPanePolicy.retainedEnabled()
                || tile.func_145831_w() == null
                || !tile.func_145831_w().field_72995_K
                || tile.func_145831_w() instanceof VehicleWorld) {
            return;
        }
        synchronized (QUEUED) {
            if (QUEUED.size() < MAX_QUEUED) {
                QUEUED.add(tile);
            } else {
                rescan = true;
            }
        }
        // Also widens changedRegion so sections depending on this position rebuild.
        neighbours(tile.func_174877_v());
    }

    /**
     * Records the section of a position; on overflow falls back to a full rescan.
     */
    public static void invalidateSection(BlockPos clientPosition) {
        synchronized (QUEUED) {
            if (INVALIDATED.size() < MAX_QUEUED) {
                INVALIDATED.add(sectionKey(clientPosition));
            } else {
                rescan = true;
            }
        }
    }

    /**
     * Ignores positions from any other world; stops at the first overflow and asks for a rescan.
     */
    static void invalidatePositions(World changed, BlockPos[] positions) {
        if (changed != world) {
            return;
        }
        synchronized (QUEUED) {
            for (BlockPos pos : positions) {
                if (INVALIDATED.size() >= MAX_QUEUED) {
                    rescan = true;
                    break;
                }
                INVALIDATED.add(sectionKey(pos));
            }
        }
    }

    /**
     * Offsets of -1 to 1 block span at most two sections per axis, so the 27 positions give at
     * most 8 distinct keys: a block at (15, 15, 15) reaches all 8, one at (8, 8, 8) only its own.
     */
    private static void neighbours(BlockPos pos) {
        synchronized (QUEUED) {
            changedRegion.include(pos);
        }
        for (int y = -1; y <= 1; y++) {
            for (int z = -1; z <= 1; z++) {
                for (int x = -1; x <= 1; x++) {
                    invalidateSection(pos.func_177982_a(x, y, z));
                }
            }
        }
    }

    /**
     * Marks every section overlapping the block box; x from 0 to 40 rounds to 0 and 32, giving (32
     * - 0 + 16) / 16 = 3 columns. Counts use long and are checked before looping, so a huge box
     * asks for a rescan instead of walking millions of sections; the box corners always enter
     * changedRegion, even then.
     */
    private static void range(int x0, int y0, int z0, int x1, int y1, int z1) {
        long ax = Math.min(x0, x1) & ~15;
        long bx = Math.max(x0, x1) & ~15;
        long ay = Math.min(y0, y1) & ~15;
        long by = Math.max(y0, y1) & ~15;
        long az = Math.min(z0, z1) & ~15;
        long bz = Math.max(z0, z1) & ~15;
        long count = ((bx - ax + 16) / 16) * ((by - ay + 16) / 16);
        long depth = (bz - az + 16) / 16;
        synchronized (QUEUED) {
            changedRegion.include(new BlockPos(Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1)));
            changedRegion.include(new BlockPos(Math.max(x0, x1), Math.max(y0, y1), Math.max(z0, z1)));
            if (count > MAX_QUEUED || depth > MAX_QUEUED || count * depth > MAX_QUEUED) {
                rescan = true;
                return;
            }
            for (long y = ay; y <= by; y += 16) {
                for (long z = az; z <= bz; z += 16) {
                    for (long x = ax; x <= bx; x += 16) {
                        // The queue can still fill partway through the box, which also falls back
                        // to a rescan.
                        if (INVALIDATED.size() >= MAX_QUEUED) {
                            rescan = true;
                            return;
                        }
                        INVALIDATED.add(new BlockPos((int) x, (int) y, (int) z).func_177986_g());
                    }
                }
            }
        }
    }

    /**
     * Makes the next flush rebuild every section and clears drawFailed, re-enabling retained
     * drawing after a draw failure.
     */
    public static void reload() {
        synchronized (QUEUED) {
            reloadPending = true;
        }
        drawFailed = false;
    }

    /**
     * Drops all retained state and rebinds to next, which may be null. Admissions are restored
     * before retiring so pruned tiles go back into their chunks and render individually. Queued
     * tiles of other worlds are discarded and rescan makes the next flush collect every tile of
     * the new world.
     */
    private static void reset(World next) {
        if (world != null && listener != null) {
            world.func_72848_b(listener);
        }
        for (Section section : SECTIONS.values()) {
            section.admissions.restore(PortholeRetained::installed);
            section.retire();
        }
        SECTIONS.clear();
        OWNERS.clear();
        DIRTY.clear();
        format = null;
        frustum = null;
        listener = null;
        trackedTiles = 0;
        world = next;
        drawFailed = false;
        generation++;
        synchronized (QUEUED) {
            QUEUED.removeIf(tile -> tile.func_145831_w() != next);
            INVALIDATED.clear();
            changedRegion = new PortholeGroupCache.Dependencies();
            rescan = true;
            reloadPending = false;
        }
        // Listens only while retained rendering is enabled; listen does nothing if a listener is
        // already registered.
        if (next != null && GlassPanePolicy.retainedEnabled()) {
            listen(next);
        }
    }

    /**
     * Registers one listener that sends block changes to neighbours, single-position marks to
     * invalidateSection and box marks to range.
     */
    private static void listen(World next) {
        if (listener != null) {
            return;
        }
        listener = new WorldRenderListener() {
            @Override
            public void func_184376_a(World changed, BlockPos pos, IBlockState before, IBlockState after, int flags) {
                // Ignores updates from other worlds; neighbours then marks the adjacent sections
                // too.
                if (changed == world) {
                    neighbours(pos);
                }
            }

            @Override
            public void func_174959_b(BlockPos pos) {
                invalidateSection(pos);
            }

            @Override
            public void func_147585_a(int x0, int y0, int z0, int x1, int y1, int z1) {
                range(x0, y0, z0, x1, y1, z1);
            }
        };
        next.func_72954_a(listener);
    }

    /**
     * Renders each piece into COMPONENT in turn, placed relative to the group origin with its own
     * light and opacity, and concatenates the int records in piece order.
     */
    static int[] capture(Key key, List<Piece> pieces, VertexFormat format, BlockPos origin) {
        List<int[]> components = new ArrayList<int[]>();
        int size = 0;
        for (Piece piece : pieces) {
            Owner owner = piece.owner;
            TileEntityAnimatedScreenSelector tile = owner.tile;
            COMPONENT.func_181668_a(7, format);
            boolean context = false;
            try {
                // The context is popped only if push reported success, and the builder is finished
                // and its translation reset even when drawing throws, so it is usable for the next
                // piece.
                context = VehicleShaderContext.push(tile, COMPONENT);
                // Light is sampled at the owner's position; housings draw at opacity 1 and panes
                // at their material's opacity.
                int light = tile.func_145831_w().func_175626_b(owner.pos, 0);
                float opacity = key.kind == 0 ? 1.0F
                        : GlassMaterials.opacity(tile.getGlassMaterial(), tile.getGlassTint());
                piece.mesh.drawPlacedColored(COMPONENT,
                        owner.pos.func_177958_n() - origin.func_177958_n(),
                        owner.pos.func_177956_o() - origin.func_177956_o(),
                        owner.pos.func_177952_p() - origin.func_177952_p(),
                        piece.rotation, light, opacity);
            } finally {
                try {
                    if (context) {
                        VehicleShaderContext.pop(COMPONENT);
                    }
                } finally {
                    COMPONENT.func_178977_d();
                    COMPONENT.func_178969_c(0.0D, 0.0D, 0.0D);
                }
            }
            int[] records = COMPONENT.func_181672_a().func_179013_a();
            // addExact turns int overflow into an ArithmeticException, and the size check throws
            // once the joined records pass 262144 ints; both are caught in upload.
            size = Math.addExact(size, records.length);
            if (size > MAX_GROUP / 8) {
                throw new IllegalStateException("Retained porthole group exceeds 2 MiB including CPU and GPU records");
            }
            components.add(records);
        }
        int[] result = new int[size];
        int at = 0;
        for (int[] component : components) {
            System.arraycopy(component, 0, result, at, component.length);
            at += component.length;
        }
        return result;
    }

    /**
     * Recomputes a section from scratch: retire, drop tiles no longer valid here, capture meshes,
     * bucket pieces by Key, split buckets into batches under MAX_GROUP, upload them, then keep
     * only groups whose every member became ready. A failure for one tile marks the fallback and
     * skips the rest of that tile's work.
     */
    private static void rebuild(Section section) {
        section.retire();
        int before = section.tiles.size();
        section.tiles.removeIf(candidate -> !installed(candidate)
                || sectionKey(candidate.func_174877_v()) != section.key
                || !porthole(world.func_180495_p(candidate.func_174877_v())));
        // Keeps trackedTiles equal to the total tile count of all sections.
        trackedTiles -= before - section.tiles.size();
        section.dependencies = new PortholeGroupCache.Dependencies();
        section.fallback = "none";
        Map<Key, List<Piece>> groups = new LinkedHashMap<Key, List<Piece>>();
        List<Owner> owners = new ArrayList<Owner>();
        for (TileEntityAnimatedScreenSelector tile : section.tiles) {
            try {
                IBlockState state = world.func_180495_p(tile.func_174877_v());
                PortholeRetainedGeometry.Surfaces meshes = PortholeRetainedGeometry.capture(tile, state);
                // The box PortholeGroupCache reports, or the tile's own position when it reports
                // null, is added to the section's dependency box that flush tests against
                // changedRegion.
                PortholeGroupCache.Dependencies dependencies = PortholeGroupCache.dependencies(world,
                        tile.func_174877_v());
                if (dependencies != null) {
                    section.dependencies.include(dependencies);
                } else {
                    section.dependencies.include(tile.func_174877_v());
                }
                Owner owner = new Owner(section, tile, state, meshes);
                owners.add(owner);
                // Empty housings and dynamic or empty panes get no piece, and Owner.ready does not
                // wait for them.
                if (!owner.emptyHousing) {
                    groups.computeIfAbsent(new Key(tile, state, 0, false, meshes),
                            k -> new ArrayList<Piece>()).add(new Piece(owner, meshes.housing, meshes.rotation));
                }
                if (owner.staticPane && !owner.emptyPane) {
                    // Pane kind 1 is opaque and 2 transparent; the meshes' sidedness also splits
                    // groups.
                    groups.computeIfAbsent(new Key(tile, state, owner.opaque ? 1 : 2, meshes.single, meshes),
                            k -> new ArrayList<Piece>()).add(new Piece(owner, meshes.pane, meshes.rotation));
                }
            } catch (RuntimeException | LinkageError failure) {
                section.fallback = "retained-build-failed";
                failed(section.fallback, failure);
            }
        }
        // Pieces are cut into consecutive batches by position; each piece costs vertex count times
        // format size times 2 plus 64, on top of 256 per batch. A batch closes before a piece that
        // would overflow it: 256 + 2,000,000 + 100,000 exceeds 2,097,152, so the second piece
        // starts a new batch.
        for (Map.Entry<Key, List<Piece>> entry : groups.entrySet()) {
            List<Piece> pieces = entry.getValue();
            pieces.sort(Comparator.comparing(p -> p.owner.pos));
            List<Piece> batch = new ArrayList<Piece>();
            long bytes = 256;
            for (Piece piece : pieces) {
                long next = (long) piece.mesh.vertexCount() * format.func_177338_f() * 2 + 64;
                if (!batch.isEmpty() && bytes + next > MAX_GROUP) {
                    upload(section, entry.getKey(), batch);
                    batch = new ArrayList<Piece>();
                    bytes = 256;
                }
                // A piece too large even alone is left out; its owner then lacks a group, fails
                // ready() and renders individually.
                if (next + 256 > MAX_GROUP) {
                    section.fallback = "individual-mesh-byte-limit";
                    continue;
                }
                batch.add(piece);
                bytes += next;
            }
            if (!batch.isEmpty()) {
                upload(section, entry.getKey(), batch);
            }
        }
        // Must be set before ready() is checked, since both Owner.ready and Group.current require
        // it.
        section.current = true;
        for (Owner owner : owners) {
            if (owner.ready()) {
                OWNERS.put(owner.tile, owner);
            }
        }
        // First pass: a group whose members did not all become ready is deleted and its members
        // lose their OWNERS entries, so no group draws for a tile that renders individually.
        for (Group group : new ArrayList<Group>(section.groups)) {
            boolean complete = true;
            for (Owner owner : group.members) {
                complete &= OWNERS.get(owner.tile) == owner;
            }
            if (!complete) {
                group.delete();
                section.groups.remove(group);
                for (Owner owner : group.members) {
                    OWNERS.remove(owner.tile);
                }
            }
        }
        // Deleting a group leaves other owners without a current housing or pane, which can break
        // further groups; the loop repeats until a pass deletes nothing, and each extra pass
        // removes at least one group, so it ends.
        boolean changed;
        do {
            changed = false;
            for (Group group : new ArrayList<Group>(section.groups)) {
                for (Owner owner : group.members) {
                    if (!owner.ready() || !OWNERS.containsKey(owner.tile)) {
                        group.delete();
                        section.groups.remove(group);
                        for (Owner member : group.members) {
                            OWNERS.remove(member.tile);
                        }
                        changed = true;
                        break;
                    }
                }
            }
        } while (changed);
        // The groups changed, so updateView must re-check chunk admission.
        section.admissionsDirty = true;
        generation++;
    }

    /**
     * Builds and uploads one batch; a group that would exceed LIMIT is dropped before upload with
     * nothing to free, leaving its members without a group. On success each member points its
     * housing or pane at the group according to kind.
     */
    private static void upload(Section section, Key key, List<Piece> pieces) {
        Group group = null;
        try {
            group = new Group(section, key, pieces, format);
            if (retainedBytes + group.bytes > LIMIT) {
                section.fallback = "retained-byte-limit";
                return;
            }
            group.upload();
            section.groups.add(group);
            builds++;
            for (Owner owner : group.members) {
                if (group.key.kind == 0) {
                    owner.housing = group;
                } else {
                    owner.pane = group;
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            // Frees whatever the group had allocated before the failure.
            if (group != null) {
                group.delete();
            }
            section.fallback = "retained-build-failed";
            failed(section.fallback, failure);
        }
    }

    /**
     * Records the latest fallback reason; only the first failure is logged, since warned is never
     * cleared.
     */
    private static void failed(String reason, Throwable failure) {
        unavailable = reason;
        if (!warned) {
            warned = true;
            if (EvmeVel.logger != null) {
                EvmeVel.logger.warn("Retained porthole unavailable; keeping individual rendering", failure);
            }
        }
    }

    /**
     * Binds each section to the render chunk at its origin and decides whether its groups may
     * replace individual rendering. A section is admittedReady only when it is current, its
     * compiled chunk exists and is not CompiledChunk.field_178502_a, and that chunk's tile list
     * holds every group anchor; the sweep then prunes members through suppress.
     */
    private static void updateView(Minecraft mc) throws ReflectiveOperationException {
        ViewFrustum view = (ViewFrustum) FRUSTUM.get(mc.field_71438_f);
        // A new frustum drops every binding; admissions are restored first so tiles pruned from
        // the old chunks go back.
        if (view != frustum) {
            for (Section section : SECTIONS.values()) {
                section.admissions.restore(PortholeRetained::installed);
                section.chunk = null;
                section.admitted = null;
                section.admittedReady = false;
                section.admissionsDirty = true;
            }
            frustum = view;
        }
        for (Section section : SECTIONS.values()) {
            RenderChunk chunk = view == null ? null : (RenderChunk) CHUNK_LOOKUP.invoke(view, section.origin);
            // A chunk whose position differs from the origin is treated as absent.
            if (chunk != null && !chunk.func_178568_j().equals(section.origin)) {
                chunk = null;
            }
            if (chunk != section.chunk) {
                section.admissions.restore(PortholeRetained::installed);
                section.chunk = chunk;
                section.admitted = null;
                section.admittedReady = false;
                section.admissionsDirty = true;
            }
            CompiledChunk current = chunk == null ? null : chunk.func_178571_g();
            // Any new compiled chunk object re-runs admission for the section.
            if (current != section.admitted) {
                section.admissionsDirty = true;
            }
            if (section.admissionsDirty) {
                // Earlier pruning is undone before each new sweep.
                section.admissions.restore(PortholeRetained::installed);
                section.admittedReady = section.current && current != null
                        && current != CompiledChunk.field_178502_a;
                if (section.admittedReady) {
                    for (Group group : section.groups) {
                        if (!current.func_178485_b().contains(group.anchor)) {
                            section.admittedReady = false;
                            break;
                        }
                    }
                }
                // Pruning runs even when not ready; suppress then returns false for that section's
                // owners, because current() requires admittedReady.
                section.admissions.prune(current, PortholeRetained::suppress, PortholeRetained::installed);
                section.admitted = current;
                section.admissionsDirty = false;
                admissionSweeps++;
            }
        }
    }

    /**
     * Per-frame driver running in a fixed order: world change, enabled check, draining the queues
     * under the lock, admitting queued tiles, retiring dirty sections, bounded rebuilds, view
     * update and removal of empty sections.
     */
    public static void flush() {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null) {
            return;
        }
        // A different client world, including null, discards everything bound to the old one.
        if (mc.field_71441_e != world) {
            reset(mc.field_71441_e);
        }
        if (world == null) {
            unavailable = "world-unloaded";
            return;
        }
        // When retained rendering is off or unsupported, state is dropped and the listener
        // removed, so nothing is queued meanwhile.
        if (!GlassPanePolicy.retainedEnabled() || WorldSceneBenchmark.omitGlazing()
                || !OpenGlHelper.func_176075_f()) {
            if (!SECTIONS.isEmpty()) {
                reset(world);
            }
            if (listener != null) {
                world.func_72848_b(listener);
                listener = null;
            }
            unavailable = "retained-disabled";
            return;
        }
        listen(world);
        VertexFormat current = BlockSurfaceFormat.get();
        Set<TileEntityAnimatedScreenSelector> queued = identities();
        synchronized (QUEUED) {
            // A reload or format change marks every existing section dirty and records the new
            // format.
            if (reloadPending || format == null || !VertexFormats.same(format, current)) {
                for (Section section : SECTIONS.values()) {
                    DIRTY.add(section.key);
                }
                format = new VertexFormat(current);
                reloadPending = false;
            }
            // The queues are moved out under the lock so callbacks can keep adding while the rest
            // of flush runs without it.
            queued.addAll(QUEUED);
            QUEUED.clear();
            DIRTY.addAll(INVALIDATED);
            INVALIDATED.clear();
            // changedRegion counts as empty while minX is still Integer.MAX_VALUE; otherwise
            // sections whose dependency box meets it become dirty and the box is cleared.
            if (changedRegion.minX != Integer.MAX_VALUE) {
                for (Section section : SECTIONS.values()) {
                    if (section.dependencies.intersects(changedRegion.minX, changedRegion.minY, changedRegion.minZ,
                            changedRegion.maxX, changedRegion.maxY, changedRegion.maxZ)) {
                        DIRTY.add(section.key);
                    }
                }
                changedRegion = new PortholeGroupCache.Dependencies();
            }
            // A rescan marks every section dirty and queues every TileEntityAnimatedScreenSelector
            // in the world's tile list.
            if (rescan) {
                for (Section section : SECTIONS.values()) {
                    DIRTY.add(section.key);
                }
                for (TileEntity tile : world.field_147482_g) {
                    if (tile instanceof TileEntityAnimatedScreenSelector) {
                        queued.add((TileEntityAnimatedScreenSelector) tile);
                    }
                }
                rescan = false;
            }
        }
        unavailable = "none";
        // Invalid or non-porthole tiles are skipped, known tiles only dirty their section, and new
        // ones join or create their section unless trackedTiles has reached MAX_QUEUED.
        for (TileEntityAnimatedScreenSelector tile : queued) {
            if (!installed(tile) || !porthole(world.func_180495_p(tile.func_174877_v()))) {
                continue;
            }
            long key = sectionKey(tile.func_174877_v());
            Section section = SECTIONS.get(key);
            if (section != null && section.tiles.contains(tile)) {
                DIRTY.add(key);
                continue;
            }
            if (trackedTiles >= MAX_QUEUED) {
                unavailable = "retained-owner-limit";
                continue;
            }
            if (section == null) {
                section = new Section(key);
                SECTIONS.put(key, section);
            }
            section.tiles.add(tile);
            trackedTiles++;
            DIRTY.add(key);
        }
        // Every dirty section is retired now, even those beyond this flush's rebuild budget, so a
        // stale group is never drawn; its tiles render individually until a later flush rebuilds
        // it.
        for (long key : DIRTY) {
            Section section = SECTIONS.get(key);
            if (section != null) {
                section.retire();
            }
        }
        // Retained drawing stays suspended while a draw has failed, BlockMeshVbo rejects the
        // format, or a format larger than 32 lacks the shader hooks; sections are kept dirty so
        // they rebuild once this clears.
        if (drawFailed || !BlockMeshVbo.supportsRetained(current)
                || current.func_177338_f() > 32 && (SHADER_TILE == null
                || !VehicleShaderContext.available())) {
            for (Section section : SECTIONS.values()) {
                DIRTY.add(section.key);
                section.retire();
            }
            unavailable = drawFailed ? "retained-draw-failed" : "unsupported-shader-hooks";
        } else {
            lastSectionRebuilds = 0;
            lastExaminedInvalidations = 0;
            // At most 8 rebuilds and 256 examined keys per flush; keys are removed as they are
            // examined, and keys whose section is gone count as absent.
            Iterator<Long> dirty = DIRTY.iterator();
            while (dirty.hasNext() && lastExaminedInvalidations < MAX_INVALIDATIONS_PER_FLUSH
                    && lastSectionRebuilds < MAX_SECTIONS_PER_FLUSH) {
                long key = dirty.next();
                dirty.remove();
                lastExaminedInvalidations++;
                examinedInvalidations++;
                Section section = SECTIONS.get(key);
                if (section == null) {
                    absentInvalidations++;
                    continue;
                }
                lastSectionRebuilds++;
                rebuild(section);
            }
        }
        // If the view cannot be inspected, no section is admitted and pruned tiles are restored,
        // so every tile renders individually.
        try {
            updateView(mc);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            for (Section section : SECTIONS.values()) {
                section.admittedReady = false;
                section.admissions.restore(PortholeRetained::installed);
            }
            failed("admission-unavailable", failure);
        }
        // Sections left without tiles are dropped after the view update, restoring their
        // admissions first.
        Iterator<Section> sections = SECTIONS.values().iterator();
        while (sections.hasNext()) {
            Section section = sections.next();
            if (section.tiles.isEmpty()) {
                section.admissions.restore(PortholeRetained::installed);
                section.retire();
                sections.remove();
            }
        }
    }

    /**
     * Validity check behind every query: returns the owner only if it is registered, its tile is
     * in the tracked world, valid and unmoved, and both section admission and the owner's groups
     * are current. A changed settings revision only queues a rebuild; the old owner keeps
     * answering until then.
     */
    private static Owner current(TileEntityAnimatedScreenSelector tile) {
        Owner owner = OWNERS.get(tile);
        if (owner == null || world != tile.func_145831_w() || tile.func_145837_r()
                || !owner.pos.equals(tile.func_174877_v()) || !owner.section.admittedReady
                || !owner.ready()) {
            return null;
        }
        if (owner.revision != tile.getSettingsRevision()) {
            changed(tile);
        }
        return owner;
    }

    /**
     * handles and handlesHousing give the same answer: whether the tile is retained at all.
     */
    public static boolean handles(TileEntityAnimatedScreenSelector tile) {
        return current(tile) != null;
    }

    public static boolean handlesHousing(TileEntityAnimatedScreenSelector tile) {
        return current(tile) != null;
    }

    /**
     * True when this retained tile draws a group on behalf of its members.
     */
    public static boolean anchor(TileEntityAnimatedScreenSelector tile) {
        Owner owner = current(tile);
        return owner != null && owner.anchor();
    }

    /**
     * Union of the bounds of the groups this tile anchors, or null when it anchors none or is not
     * retained.
     */
    public static AxisAlignedBB bounds(TileEntityAnimatedScreenSelector tile) {
        Owner owner = current(tile);
        if (owner == null) {
            return null;
        }
        AxisAlignedBB box = null;
        if (owner.housing != null && owner.housing.anchor == tile) {
            box = owner.housing.bounds;
        }
        if (owner.pane != null && owner.pane.anchor == tile) {
            box = box == null ? owner.pane.bounds : box.func_111270_a(owner.pane.bounds);
        }
        return box;
    }

    static AxisAlignedBB paneBounds(TileEntityAnimatedScreenSelector tile) {
        Owner owner = current(tile);
        return owner != null && owner.pane != null && owner.pane.anchor == tile ? owner.pane.bounds : null;
    }

    /**
     * Returns -1 unless the tile anchors a pane group with sortable planes; then 2 when planes[0]
     * is zero and 0 otherwise. Planes starting {0, 0, 5} give 2, {5, 0, 0} give 0 and {5, 0, 5}
     * give -1.
     */
    static int paneAxis(TileEntityAnimatedScreenSelector tile) {
        Owner owner = current(tile);
        if (owner == null || owner.pane == null || owner.pane.anchor != tile) {
            return -1;
        }
        long[] planes = owner.pane.key.planes;
        return planes == null || planes[1] != 0 || planes[0] != 0 && planes[2] != 0 ? -1
                : planes[0] == 0 ? 2 : 0;
    }

    /**
     * Averages planes[3] and planes[4] and scales by 1/100000: 150000 and 250000 give 400000 /
     * 200000 = 2.0; NaN when the tile anchors no pane group or planes is null.
     */
    static double paneCoordinate(TileEntityAnimatedScreenSelector tile) {
        Owner owner = current(tile);
        if (owner == null || owner.pane == null || owner.pane.anchor != tile) {
            return Double.NaN;
        }
        long[] planes = owner.pane.key.planes;
        return planes == null ? Double.NaN : (planes[3] + planes[4]) / 200000.0D;
    }

    /**
     * Chooses what the admission sweep removes from a compiled chunk: retained static-pane tiles
     * that are not anchors and have no fluids, whose geometry an anchor's group already draws.
     */
    private static boolean suppress(TileEntity tile) {
        if (!(tile instanceof TileEntityAnimatedScreenSelector)) {
            return false;
        }
        Owner owner = current((TileEntityAnimatedScreenSelector) tile);
        return owner != null && owner.staticPane && !owner.anchor() && !owner.tile.fluids.any();
    }

    /**
     * Maps a tile and pass to -1, 0 or 1, with -1 also for untracked tiles. Pass 1 with fluids, or
     * a visible dynamic pane in its own pass, gives -1; pass 0 gives 1 for anchors, visible
     * dynamic panes or tiles with fluids; the pane anchor gives 1 in the pane's pass; everything
     * else gives 0, including any pass other than 0 and 1.
     */
    public static int renderPass(TileEntityAnimatedScreenSelector tile, int pass) {
        Owner owner = current(tile);
        if (owner == null) {
            return -1;
        }
        if (pass != 0 && pass != 1) {
            return 0;
        }
        if (pass == 1 && tile.fluids.any()) {
            return -1;
        }
        boolean omitPane = GlassPanePolicy.omitPane(owner.opaque, VehicleRenderPass.shadow());
        // An opaque dynamic pane that is not omitted returns -1 here in pass 0, so the dynamic
        // clause below only matters for transparent dynamic panes.
        if (!owner.staticPane && !omitPane && pass == (owner.opaque ? 0 : 1)) {
            return -1;
        }
        if (pass == 0 && (owner.anchor() || (!owner.staticPane && !omitPane) || tile.fluids.any())) {
            return 1;
        }
        if (owner.pane != null && owner.pane.anchor == tile && pass == (owner.opaque ? 0 : 1)
                && !GlassPanePolicy.omitPane(owner.opaque, VehicleRenderPass.shadow())) {
            return 1;
        }
        return 0;
    }

    /**
     * Draws the groups this tile anchors for the current Forge pass; a negative pass draws both,
     * otherwise housing draws in pass 0 and the pane in pass 0 if opaque or 1 if not. Returns
     * false when the tile is not retained, drawing failed, or a visible dynamic pane belongs to
     * this pass or the pass is negative.
     */
    public static boolean draw(TileEntityAnimatedScreenSelector tile, double x, double y, double z) {
        Owner owner = current(tile);
        if (owner == null) {
            return false;
        }
        int pass = MinecraftForgeClient.getRenderPass();
        try {
            if (owner.housing != null && owner.housing.anchor == tile && (pass < 0 || pass == 0)) {
                owner.housing.draw(x, y, z);
            }
            if (owner.pane != null && owner.pane.anchor == tile
                    && (pass < 0 || pass == (owner.opaque ? 0 : 1))) {
                owner.pane.draw(x, y, z);
            }
        } catch (RuntimeException | LinkageError failure) {
            // drawFailed suspends retained drawing everywhere until reload or a world change, and
            // the section is queued so it rebuilds afterwards.
            drawFailed = true;
            invalidateSection(owner.pos);
            failed("retained-draw-failed", failure);
            return false;
        }
        return owner.staticPane
                || GlassPanePolicy.omitPane(owner.opaque, VehicleRenderPass.shadow())
                || (pass >= 0 && pass != (owner.opaque ? 0 : 1));
    }

    /**
     * One line of space-separated key=value pairs; groups, vertices and single-sided groups count
     * only current sections, and section fallbacks are tallied per reason in sorted order.
     */
    public static String diagnostics() {
        int groups = 0;
        int vertices = 0;
        int pruned = 0;
        int dynamic = 0;
        int single = 0;
        int active = 0;
        int waiting = 0;
        Map<String, Integer> reasons = new TreeMap<String, Integer>();
        for (Section section : SECTIONS.values()) {
            if (!"none".equals(section.fallback)) {
                reasons.merge(section.fallback, 1, Integer::sum);
            }
            if (section.current && !section.admittedReady) {
                waiting++;
            }
            pruned += section.admissions.removedCount();
            if (section.current) {
                for (Group group : section.groups) {
                    groups++;
                    vertices += group.vertices;
                    if (group.key.single) {
                        single++;
                    }
                }
            }
        }
        for (Owner owner : OWNERS.values()) {
            if (!owner.staticPane) {
                dynamic++;
            }
            if (owner.section.admittedReady && owner.ready()) {
                active++;
            }
        }
        return "porthole-owners=" + active
                + " porthole-captured-owners=" + OWNERS.size()
                + " porthole-tracked=" + trackedTiles
                + " porthole-groups=" + groups
                + " porthole-vertices=" + vertices
                + " porthole-bytes=" + retainedBytes
                + " porthole-anchor-wait=" + waiting
                + " porthole-pruned=" + pruned
                + " porthole-pending=" + DIRTY.size()
                + " porthole-dynamic-panes=" + dynamic
                + " porthole-single-groups=" + single
                + " porthole-builds=" + builds
                + " porthole-uploads=" + uploads
                + " porthole-housing-draws=" + housingDraws
                + " porthole-pane-draws=" + paneDraws
                + " porthole-shadow-draws=" + shadowDraws
                + " porthole-legacy-housing-draws=" + legacyHousingDraws
                + " porthole-legacy-pane-draws=" + legacyPaneDraws
                + " porthole-fallback=" + unavailable
                + " porthole-section-fallbacks=" + reasons;
    }

    /**
     * Counters for draws taken by the individual path, reported by diagnostics.
     */
    static void legacyHousing() {
        legacyHousingDraws++;
    }

    static void legacyPane() {
        legacyPaneDraws++;
    }
}
