/*
 * Caches, per world and per block position, the meshes built for a programmable wall tile: a wall
 * mesh, an optional porthole glass mesh and an optional perimeter frame mesh. The get, glass and
 * frame accessors all go through entry, which reuses a stored Entry only while every input it was
 * built from still matches, and otherwise rebuilds it, seals faces that meet matching neighbours,
 * and stores the result. Meshes with identical geometry are shared between entries through
 * reference counts held in WorldCache. Each WorldCache is handed to its world as a listener, so
 * block changes, range changes and chunk load or unload events drop entries around the changed
 * area.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableCornerGlass;
import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.DiagonalPanelGeometry;
import com.evmevel.surface.WindowOutline;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Per-tile wall meshes plus their owned porthole and perimeter-frame meshes. */
public final class DiagonalWallMeshCache {
    /**
     * Upper bound on stored entries per world; the eviction loop in entry removes
     * least-recently-used entries while the count is above this.
     */
    static final int MAX_ENTRIES = 4096;
    /**
     * Per-entry vertex limit (524288): an entry whose three meshes together exceed it is built and
     * returned but never stored.
     */
    static final int MAX_VERTICES = 512 * 1024;
    /**
     * Per-world byte budget of 16 MiB (16777216), measured with the estimates added in entry and
     * acquire rather than real memory use.
     */
    static final long MAX_BYTES = 16L * 1024 * 1024;

    /**
     * Keyed weakly by World, so a cache does not keep its world reachable; unload and clear also
     * remove caches explicitly.
     */
    private static final Map<World, WorldCache> WORLDS = new WeakHashMap<World, WorldCache>();

    private DiagonalWallMeshCache() { }

    /**
     * Same as the five-argument get with no porthole slice.
     */
    static StaticSurfaceMesh get(TileEntityAnimatedScreenSelector tile, IBlockState state,
                                 TextureAtlasSprite wall, TextureAtlasSprite metal) {
        return get(tile, state, wall, metal, null);
    }

    static StaticSurfaceMesh get(TileEntityAnimatedScreenSelector tile, IBlockState state,
                                 TextureAtlasSprite wall, TextureAtlasSprite metal,
                                 WindowOutline.Slice portholeSlice) {
        return entry(tile, state, wall, metal, portholeSlice).mesh;
    }

    /**
     * Returns null when the entry has no porthole glass, that is when no slice was given or the
     * porthole junction is solid.
     */
    static StaticSurfaceMesh glass(TileEntityAnimatedScreenSelector tile, IBlockState state,
                                   TextureAtlasSprite wall, TextureAtlasSprite metal,
                                   WindowOutline.Slice portholeSlice) {
        return entry(tile, state, wall, metal, portholeSlice).glass;
    }

    /**
     * Passes the glass sprite as both wall and metal sprite with no slice; because the hit test
     * compares sprites and slice, alternating this with get calls that use other sprites or a
     * slice rebuilds the entry on each switch.
     */
    static StaticSurfaceMesh frame(TileEntityAnimatedScreenSelector tile, IBlockState state,
                                   TextureAtlasSprite glass) {
        return entry(tile, state, glass, glass, null).frame;
    }

    /**
     * Returns the current Entry for the tile's position, building and storing a new one when any
     * recorded input differs; the returned Entry is not always stored, so callers must not assume
     * it stays cached.
     */
    private static Entry entry(TileEntityAnimatedScreenSelector tile, IBlockState state,
                               TextureAtlasSprite wall, TextureAtlasSprite metal,
                               WindowOutline.Slice portholeSlice) {
        World world = tile.func_145831_w();
        WorldCache cache = WORLDS.get(world);
        // First request for this world: the new cache is registered with the world so its
        // overridden change callbacks can invalidate entries.
        if (cache == null) {
            cache = new WorldCache();
            WORLDS.put(world, cache);
            world.func_72954_a(cache);
        }
        // Packs the tile's shape options into one int: bit 0 half height, bit 1 full width, fill
        // shifted left by 2, and 128 for framed glass; for example half height, fill 3 and framed
        // give 1 | 12 | 128 = 141.
        int settings = (tile.isDiagonalHalfHeight() ? 1 : 0)
                | (tile.isDiagonalFullWidth() ? 2 : 0)
                | (tile.getDiagonalFill() << 2)
                | (tile.isGlassFramed() ? 128 : 0);
        Entry hit = cache.entries.get(tile.func_174877_v());
        // Every field is compared by identity or int equality; a collected tile makes the weak
        // reference return null, which also forces a rebuild.
        if (hit == null || hit.tile.get() != tile || hit.state != state
                || hit.settings != settings
                || hit.frameFront != tile.frameAppearance.front
                || hit.frameInterior != tile.frameAppearance.interior
                || hit.frameExterior != tile.frameAppearance.exteriorChoice()
                || hit.wall != wall || hit.metal != metal || hit.slice != portholeSlice) {
            // The stale entry is removed first so its shared meshes are released before the new
            // meshes are acquired, keeping reference counts and byte totals exact.
            cache.remove(tile.func_174877_v());
            StaticSurfaceMesh.Capture capture = StaticSurfaceMesh.capture();
            TEAnimatedScreenSelector.drawConfiguredWall(capture, tile, state, wall, metal, portholeSlice);
            StaticSurfaceMesh fresh = capture.finish();
            StaticSurfaceMesh freshGlass = null;
            StaticSurfaceMesh freshFrame = null;
            boolean sealLower = false;
            boolean sealUpper = false;
            boolean sealLeft = false;
            boolean sealRight = false;
            // For diagonal glass, each of the two ends along the direction derived from FACING is
            // checked; a joining corner glass or a coplanar neighbour with the same block,
            // geometry and fill causes the end face at 0 or 16 on axis 0 to be removed and the
            // matching seal flag set.
            if (state.func_177230_c() instanceof BlockProgrammableDiagonalGlass) {
                EnumFacing side =
                        state.func_177229_b(BlockProgrammableWall.FACING).func_176746_e();
                for (int end = 0; end < 2; end++) {
                    BlockPos neighbour = tile.func_174877_v()
                            .func_177972_a(end == 0 ? side.func_176734_d() : side);
                    // Neighbours for which this world check fails are not examined, so their ends
                    // stay unsealed until a later rebuild.
                    if (!world.func_175667_e(neighbour)) continue;
                    IBlockState other = world.func_180495_p(neighbour);
                    if (BlockProgrammableCornerGlass.joinsDiagonalWall(
                            world, neighbour, tile.func_174877_v())) {
                        fresh = fresh.withoutPlane(0, end == 0 ? 0.0f : 16.0f);
                        if (end == 0) sealLeft = true; else sealRight = true;
                        continue;
                    }
                    // Continue skips neighbours that differ in block, geometry or fill; only the
                    // remaining ones reach the coplanar test.
                    if (other.func_177230_c() != state.func_177230_c()
                            || BlockProgrammableWall.geometry(world, neighbour)
                            != BlockProgrammableWall.geometry(world, tile.func_174877_v())
                            || BlockProgrammableWall.fill(world, neighbour)
                            != tile.getDiagonalFill()) continue;
                    if (DiagonalPanelGeometry.samePlane(
                            tile.func_174877_v(), state, neighbour, other,
                            BlockProgrammableWall.geometry(world, tile.func_174877_v()))) {
                        fresh = fresh.withoutPlane(0, end == 0 ? 0.0f : 16.0f);
                        if (end == 0) sealLeft = true; else sealRight = true;
                    }
                }
            }
            // Full-height diagonal glass also checks four sides: two derived from FACING, FACING
            // itself and its opposite; a neighbour of the same block whose FACING is on another
            // axis, with matching INVERTED, geometry and fill, seals that side.
            if (state.func_177230_c() instanceof BlockProgrammableDiagonalGlass
                    && !tile.isDiagonalHalfHeight()) {
                EnumFacing plane = state.func_177229_b(
                        BlockProgrammableWall.FACING);
                EnumFacing[] sides = { plane.func_176735_f(),
                        plane.func_176746_e(), plane, plane.func_176734_d() };
                for (int side = 0; side < sides.length; side++) {
                    BlockPos neighbour = tile.func_174877_v()
                            .func_177972_a(sides[side]);
                    if (!world.func_175667_e(neighbour)) continue;
                    IBlockState other = world.func_180495_p(neighbour);
                    if (other.func_177230_c() == state.func_177230_c()
                            && other.func_177229_b(BlockProgrammableWall.FACING)
                                .func_176740_k() != plane.func_176740_k()
                            && other.func_177229_b(BlockProgrammableWall.INVERTED)
                                == state.func_177229_b(BlockProgrammableWall.INVERTED)
                            && BlockProgrammableWall.geometry(world, neighbour)
                                == BlockProgrammableWall.geometry(world, tile.func_174877_v())
                            && BlockProgrammableWall.fill(world, neighbour)
                                == tile.getDiagonalFill()) {
                        // Sides 0 and 1 remove planes on axis 0, sides 2 and 3 on axis 2; even
                        // sides remove at 0 and odd sides at 16, so side 3 removes axis 2 at 16
                        // and sets sealUpper.
                        fresh = fresh.withoutPlane(side < 2 ? 0 : 2, (side & 1) == 0 ? 0.0f : 16.0f);
                        if (side == 0) sealLeft = true;
                        else if (side == 1) sealRight = true;
                        else if (side == 2) sealLower = true;
                        else sealUpper = true;
                    }
                }
            }
            // The frame is only built for framed diagonal glass; its three sprites come from the
            // tile's frame appearance, each with a default texture name as fallback.
            if (state.func_177230_c() instanceof BlockProgrammableDiagonalGlass
                    && tile.isGlassFramed()) {
                TextureAtlasSprite frameR = Minecraft.func_71410_x().func_147117_R().func_110572_b(
                        tile.frameAppearance.rail("evmevel:blocks/space_doors/medium/double_frame_metal"));
                TextureAtlasSprite frameI = Minecraft.func_71410_x().func_147117_R().func_110572_b(
                        tile.frameAppearance.interior("evmevel:blocks/programmable_glass/metal_side"));
                TextureAtlasSprite frameE = Minecraft.func_71410_x().func_147117_R().func_110572_b(
                        tile.frameAppearance.exterior("evmevel:blocks/programmable_glass/metal_side"));
                // The seal flags and covered-end checks tell outlineFrame which edges border
                // neighbours; the last argument is 2 for half height and 1 otherwise.
                freshFrame = fresh.outlineFrame(frameR, wall, frameI, frameE,
                        sealLeft, sealRight, sealLower, sealUpper,
                        DiagonalPanelGeometry.coveredEnd(
                                world, tile.func_174877_v(), state, false),
                        DiagonalPanelGeometry.coveredEnd(
                                world, tile.func_174877_v(), state, true),
                        tile.isDiagonalHalfHeight() ? 2 : 1);
            }
            // Porthole glass is captured into its own mesh so it can be returned separately from
            // the wall mesh.
            if (portholeSlice != null
                    && !TEAnimatedScreenSelector.solidDiagonalPortholeJunction(tile, state)) {
                capture = StaticSurfaceMesh.capture();
                TEAnimatedScreenSelector.drawPortholeGlassGeometry(
                        capture, portholeSlice, TEAnimatedScreenSelector.portholeMesh(tile, state));
                freshGlass = capture.finish();
            }
            // Acquire may return an already shared mesh with the same geometry in place of the
            // fresh one, and adds one reference per non-null mesh that the Entry now owns.
            fresh = cache.acquire(fresh);
            freshGlass = cache.acquire(freshGlass);
            freshFrame = cache.acquire(freshFrame);
            hit = new Entry(tile, state, settings, wall, metal, fresh, freshGlass, freshFrame,
                    portholeSlice);
            // Only entries within the vertex limit are stored; the totals here are undone by
            // WorldCache.removed.
            if (hit.vertices() <= MAX_VERTICES) {
                cache.entries.put(tile.func_174877_v().func_185334_h(), hit);
                cache.vertices += hit.vertices();
                cache.bytes += Entry.RECORD_BYTES;
                // Access order puts the least recently used key first, so evicting from the
                // iterator's head drops the oldest entries until both the count and byte limits
                // hold.
                while (cache.entries.size() > MAX_ENTRIES || cache.bytes > MAX_BYTES) {
                    cache.remove(cache.entries.keySet().iterator().next());
                }
            } else {
                cache.release(fresh);
                cache.release(freshGlass);
                cache.release(freshFrame);
            }
        }
        return hit;
    }

    /**
     * Drops cached entries near the given block range in this world; does nothing for a world
     * without a cache.
     */
    static void invalidate(World world, int x1, int y1, int z1, int x2, int y2, int z2) {
        WorldCache cache = WORLDS.get(world);
        if (cache != null) {
            cache.invalidate(x1, y1, z1, x2, y2, z2);
        }
    }

    /**
     * Forge event handlers that act only when the world's field_72995_K flag is set.
     */
    public static final class Events {
        @SubscribeEvent
        public void worldUnloaded(WorldEvent.Unload event) {
            // On unload this cache and two other per-world group caches for the same world are
            // discarded.
            if (event.getWorld().field_72995_K) {
                unload(event.getWorld());
                GlassSurfaceGroups.unload(event.getWorld());
                TEAnimatedScreenSelector.unloadGroups(event.getWorld());
            }
        }

        @SubscribeEvent
        public void chunkLoaded(ChunkEvent.Load event) {
            changed(event);
        }

        @SubscribeEvent
        public void chunkUnloaded(ChunkEvent.Unload event) {
            changed(event);
        }

        /**
         * Load and unload share this handler: the chunk's block range is invalidated in the four
         * caches.
         */
        private void changed(ChunkEvent event) {
            if (!event.getWorld().field_72995_K) {
                return;
            }
            // Chunk coordinates times 16 give the chunk's first block; for chunk (2, -1) the range
            // is x 32 to 47, y 0 to 255, z -16 to -1.
            int x = event.getChunk().field_76635_g * 16;
            int z = event.getChunk().field_76647_h * 16;
            PortholeGroupCache.invalidate(event.getWorld(), x, 0, z, x + 15, 255, z + 15);
            LightGroupCache.invalidate(event.getWorld(), x, 0, z, x + 15, 255, z + 15);
            GlassSurfaceGroups.invalidate(event.getWorld(), x, 0, z, x + 15, 255, z + 15);
            invalidate(event.getWorld(), x, 0, z, x + 15, 255, z + 15);
        }
    }

    /**
     * One cached result per position, recording every input compared in the hit test and the three
     * meshes it holds references to.
     */
    private static final class Entry {
        /**
         * A weak reference, so a cached entry does not keep a removed tile reachable.
         */
        final WeakReference<TileEntityAnimatedScreenSelector> tile;
        final IBlockState state;
        final int settings;
        final int frameFront;
        final int frameInterior;
        final int frameExterior;
        final TextureAtlasSprite wall;
        final TextureAtlasSprite metal;
        final StaticSurfaceMesh mesh;
        final StaticSurfaceMesh glass;
        final StaticSurfaceMesh frame;
        final WindowOutline.Slice slice;

        /**
         * Fixed estimate of 512 bytes per entry, added on store and subtracted on removal.
         */
        static final int RECORD_BYTES = 256 + 64 + 3 * 64;

        /**
         * Total vertices of the three meshes, with an absent glass or frame mesh counting as 0.
         */
        int vertices() {
            return mesh.vertexCount() + (glass == null ? 0 : glass.vertexCount())
                    + (frame == null ? 0 : frame.vertexCount());
        }

        Entry(TileEntityAnimatedScreenSelector tile, IBlockState state, int settings,
              TextureAtlasSprite wall, TextureAtlasSprite metal, StaticSurfaceMesh mesh,
              StaticSurfaceMesh glass, StaticSurfaceMesh frame, WindowOutline.Slice slice) {
            this.tile = new WeakReference<TileEntityAnimatedScreenSelector>(tile);
            this.state = state;
            this.settings = settings;
            // Frame appearance values are read from the tile at construction so later changes to
            // it fail the hit test.
            this.frameFront = tile.frameAppearance.front;
            this.frameInterior = tile.frameAppearance.interior;
            this.frameExterior = tile.frameAppearance.exteriorChoice();
            this.wall = wall;
            this.metal = metal;
            this.mesh = mesh;
            this.glass = glass;
            this.frame = frame;
            this.slice = slice;
        }
    }

    /**
     * Map key that compares meshes by geometry rather than identity, so separately built but
     * identical meshes share one record.
     */
    private static final class MeshKey {
        final StaticSurfaceMesh mesh;
        /**
         * The geometry hash is computed once when the key is made.
         */
        final int hash;

        MeshKey(StaticSurfaceMesh mesh) {
            this.mesh = mesh;
            this.hash = mesh.geometryHash();
        }

        @Override public int hashCode() {
            return hash;
        }

        @Override public boolean equals(Object other) {
            return other instanceof MeshKey
                    && mesh.sameGeometry(((MeshKey) other).mesh);
        }
    }

    /**
     * A shared mesh and the number of entry references to it.
     */
    private static final class SharedMesh {
        final StaticSurfaceMesh mesh;
        int references;

        SharedMesh(StaticSurfaceMesh mesh) {
            this.mesh = mesh;
        }
    }

    private static final class WorldCache extends WorldRenderListener {
        /** Access order makes eviction least-recently-used. */
        final LinkedHashMap<BlockPos, Entry> entries =
                new LinkedHashMap<BlockPos, Entry>(64, 0.75f, true);
        /**
         * Shared meshes by geometry; a record stays while its reference count is above zero.
         */
        final Map<MeshKey, SharedMesh> shared = new HashMap<MeshKey, SharedMesh>();
        int vertices;
        long bytes;

        /**
         * Returns the shared instance for this geometry, creating a record on first use; returns
         * null for null input.
         */
        StaticSurfaceMesh acquire(StaticSurfaceMesh mesh) {
            if (mesh == null) return null;
            MeshKey key = new MeshKey(mesh);
            SharedMesh record = shared.get(key);
            if (record == null) {
                record = new SharedMesh(mesh);
                shared.put(key, record);
                // Bytes for a shared mesh are counted once per distinct geometry: 192 plus the
                // mesh's own retained-bytes estimate.
                bytes += 3 * 64 + mesh.cacheRetainedBytes();
            }
            record.references++;
            return record.mesh;
        }

        /**
         * Drops one reference, found by geometry; the record and its bytes go when the count
         * reaches zero.
         */
        void release(StaticSurfaceMesh mesh) {
            if (mesh == null) return;
            MeshKey key = new MeshKey(mesh);
            SharedMesh record = shared.get(key);
            // Every non-null mesh released must have been acquired and not yet fully released;
            // anything else is treated as a broken invariant.
            if (record == null) {
                throw new IllegalStateException("Untracked wall mesh");
            }
            if (--record.references == 0) {
                shared.remove(key);
                bytes -= 3 * 64 + mesh.cacheRetainedBytes();
            }
        }

        /**
         * Reverses the totals added when the entry was stored and releases its three meshes;
         * callers remove the map entry themselves.
         */
        void removed(Entry entry) {
            vertices -= entry.vertices();
            bytes -= Entry.RECORD_BYTES;
            release(entry.mesh);
            release(entry.glass);
            release(entry.frame);
        }

        void remove(BlockPos pos) {
            Entry entry = entries.remove(pos);
            if (entry != null) {
                removed(entry);
            }
        }

        /**
         * Removes stored entries whose position lies in the given box grown by one block on each
         * side, so neighbours whose seals depend on a changed block are rebuilt too.
         */
        void invalidate(int x1, int y1, int z1, int x2, int y2, int z2) {
            if (entries.isEmpty()) {
                return;
            }
            // Min and max allow the two corners in either order.
            int minX = Math.min(x1, x2) - 1;
            int maxX = Math.max(x1, x2) + 1;
            int minY = Math.min(y1, y2) - 1;
            int maxY = Math.max(y1, y2) + 1;
            int minZ = Math.min(z1, z2) - 1;
            int maxZ = Math.max(z1, z2) + 1;
            // Small boxes, at most 5 positions per axis, are probed position by position; a single
            // block at (10, 64, 10) grows to 9 to 11 on each axis and probes 27 positions.
            if (maxX - minX <= 4 && maxY - minY <= 4 && maxZ - minZ <= 4) {
                BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                for (int x = minX; x <= maxX; x++) for (int y = minY; y <= maxY; y++) for (int z = minZ; z <= maxZ; z++) {
                    remove(pos.func_181079_c(x, y, z));
                }
                return;
            }
            // Larger boxes, such as a whole chunk, scan every stored entry instead, removing
            // through the iterator so the map is not changed under it.
            Iterator<Map.Entry<BlockPos, Entry>> it = entries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<BlockPos, Entry> entry = it.next();
                BlockPos pos = entry.getKey();
                if (pos.func_177958_n() >= minX && pos.func_177958_n() <= maxX
                        && pos.func_177956_o() >= minY && pos.func_177956_o() <= maxY
                        && pos.func_177952_p() >= minZ && pos.func_177952_p() <= maxZ) {
                    removed(entry.getValue());
                    it.remove();
                }
            }
        }

        /**
         * A change at one position invalidates that block and, through the one-block margin, its
         * neighbours.
         */
        @Override public void func_184376_a(World world, BlockPos pos, IBlockState before,
                                         IBlockState after, int flags) {
            invalidate(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(),
                    pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        }

        /**
         * Range notifications go straight to invalidate.
         */
        @Override public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) {
            invalidate(x1, y1, z1, x2, y2, z2);
        }
    }

    /**
     * Removes the world's cache and detaches it from the world.
     */
    private static void unload(World world) {
        WorldCache cache = WORLDS.remove(world);
        if (cache != null) {
            world.func_72848_b(cache);
        }
    }

    /**
     * Detaches every cache from its world before emptying the map, then clears the frame mesh
     * cache as well.
     */
    public static void clear() {
        for (Map.Entry<World, WorldCache> entry : WORLDS.entrySet()) {
            entry.getKey().func_72848_b(entry.getValue());
        }
        WORLDS.clear();
        GlassFrameMesh.clear();
    }

    /**
     * This and the following accessors report per-world totals, returning 0 or false for a world
     * with no cache.
     */
    static int entryCount(World world) {
        WorldCache cache = WORLDS.get(world);
        return cache == null ? 0 : cache.entries.size();
    }

    static boolean ownerCached(World world, BlockPos pos) {
        WorldCache cache = WORLDS.get(world);
        return cache != null && cache.entries.containsKey(pos);
    }
    static long retainedBytes(World world) {
        WorldCache cache = WORLDS.get(world);
        return cache == null ? 0 : cache.bytes;
    }

    static int sharedCount(World world) {
        WorldCache cache = WORLDS.get(world);
        return cache == null ? 0 : cache.shared.size();
    }

    static int vertexCount(World world) {
        WorldCache cache = WORLDS.get(world);
        return cache == null ? 0 : cache.vertices;
    }

}
