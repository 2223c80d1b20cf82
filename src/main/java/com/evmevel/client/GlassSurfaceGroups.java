/*
 * Works out, per client world, how programmable-glass and screen panels join into shared surfaces,
 * and which cell of which rectangle each panel fills when it is textured. Each world gets one
 * Cache of layouts, frame masks and flat-corner records. Block-change callbacks and the invalidate
 * methods drop the entries they touch. A global mutation counter rises whenever cached data may
 * have changed. layout flood-fills from a tile across its panel plane through compatible
 * neighbours, splits the resulting cells into rectangles and stores each member's column, row and
 * flips. The entry points lock on the class, so the world callbacks and the lookups share every
 * map under one lock.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableCornerGlass;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.DiagonalPanelGeometry;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.blocks.PanelPlane;
import com.evmevel.blocks.TextureJoins;
import com.evmevel.surface.JoinedRectangles;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.GlassPlayback;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleWorld;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Client-side graph and rectangular layout for programmable-glass surface groups. */
final class GlassSurfaceGroups {
    /**
     * Caps each per-world map: the access-ordered maps evict past it, corners stop admitting new
     * keys at it, frameMasks is emptied at it and layout empties its chosen map once past it.
     */
    static final int MAX_LAYOUTS = 8192;
    /**
     * Readers can compare successive values of mutation() to tell whether any cached group data
     * may have changed since they last looked.
     */
    private static volatile long mutation;

    static long mutation() { return mutation; }

    /**
     * Per-world state; it is created by cache() and handed to the world so the two overrides below
     * receive block changes.
     */
    private static final class Cache extends WorldRenderListener {
        /**
         * Last GlassMaterials.revision() seen; a different value empties every layout map.
         */
        long revision;
        final Map<BlockPos, Layout> frames = new HashMap<BlockPos, Layout>();
        final Map<BlockPos, Integer> frameMasks = new HashMap<BlockPos, Integer>();
        /**
         * Starts at -1, which is also what topology uses for non-vehicle worlds, so an ordinary
         * world never triggers a clear here.
         */
        int tileRevision = -1;
        /**
         * Weak, and compared by identity against the vehicle's current structure object.
         */
        WeakReference<Object> structure;
        /**
         * The true flag makes the map access-ordered, so each get refreshes an entry and
         * removeEldestEntry drops the least recently used one once size passes MAX_LAYOUTS.
         */
        final Map<BlockPos, Layout> layouts = new LinkedHashMap<BlockPos, Layout>(1<<7, .75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<BlockPos, Layout> eldest) { return size() > MAX_LAYOUTS; }
        };
        final Map<BlockPos, Layout> mainLayouts = new LinkedHashMap<BlockPos, Layout>(1<<7, .75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<BlockPos, Layout> eldest) { return size() > MAX_LAYOUTS; }
        };
        final Map<BlockPos, Corner> corners = new HashMap<BlockPos, Corner>();
        /**
         * Box around every position read while building layouts or frame masks; any change inside
         * it discards all of them.
         */
        final Dependencies layoutDependencies = new Dependencies();
        /**
         * Only used as a transient key for removals in changed, never stored.
         */
        final BlockPos.MutableBlockPos lookup = new BlockPos.MutableBlockPos();
        /**
         * Bounds of admitted corners; min above max means empty. Removals never shrink them, only
         * clear() resets them.
         */
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        /**
         * Leaves corners in place; corner records go stale through changed and topology instead.
         */
        void clearLayouts() { layouts.clear(); mainLayouts.clear(); frames.clear(); frameMasks.clear(); layoutDependencies.clear(); }
        void clear() {
            clearLayouts(); corners.clear();
            minX = minY = minZ = Integer.MAX_VALUE;
            maxX = maxY = maxZ = Integer.MIN_VALUE;
            GlassSurfaceGroups.mutation++;
        }

        void admit(BlockPos pos, Corner corner) {
            corners.put(pos.func_185334_h(), corner);
            minX = Math.min(minX, pos.func_177958_n()); minY = Math.min(minY, pos.func_177956_o());
            minZ = Math.min(minZ, pos.func_177952_p()); maxX = Math.max(maxX, pos.func_177958_n());
            maxY = Math.max(maxY, pos.func_177956_o()); maxZ = Math.max(maxZ, pos.func_177952_p());
        }

        /**
         * Invalidation happens in two steps. All layouts drop when the change touches the
         * dependency box. Then corners are pruned inside the change box, widened by one block in x
         * and z. For example, a change over x 0..3, y 10, z 0 widens to x -1..4, z -1..1 before it
         * is clipped to the corner bounds.
         */
        void changed(int x0, int y0, int z0, int x1, int y1, int z1) {
            GlassSurfaceGroups.mutation++;
            if (layoutDependencies.intersects(x0, y0, z0, x1, y1, z1)) clearLayouts();
            // Widened in long so that -1 and +1 cannot wrap at the int limits.
            long ax = Math.min(x0, x1) - 1L, bx = Math.max(x0, x1) + 1L;
            long az = Math.min(z0, z1) - 1L, bz = Math.max(z0, z1) + 1L;
            int ay = Math.min(y0, y1), by = Math.max(y0, y1);
            // Layouts were already handled above, so this early exit only skips corner pruning.
            if (corners.isEmpty() || bx < minX || ax > maxX || by < minY || ay > maxY || bz < minZ || az > maxZ) return;

            // A single-block edit removes that cell and its horizontal neighbours.
            if (x0 == x1 && y0 == y1 && z0 == z1) {
                corners.remove(lookup.func_181079_c(x0, y0, z0));
                // Each guard skips a neighbour whose coordinate would wrap past the int range.
                if (x0 > Integer.MIN_VALUE) corners.remove(lookup.func_181079_c(x0 - 1, y0, z0));
                if (x0 < Integer.MAX_VALUE) corners.remove(lookup.func_181079_c(x0 + 1, y0, z0));
                if (z0 > Integer.MIN_VALUE) corners.remove(lookup.func_181079_c(x0, y0, z0 - 1));
                if (z0 < Integer.MAX_VALUE) corners.remove(lookup.func_181079_c(x0, y0, z0 + 1));
                return;
            }

            // After clipping against int bounds, the casts cannot lose range.
            int cx0 = (int)Math.max(ax, minX), cx1 = (int)Math.min(bx, maxX);
            int cy0 = Math.max(ay, minY), cy1 = Math.min(by, maxY);
            int cz0 = (int)Math.max(az, minZ), cz1 = (int)Math.min(bz, maxZ);
            long width = (long)cx1 - cx0 + 1L, height = (long)cy1 - cy0 + 1L, depth = (long)cz1 - cz0 + 1L;
            // Each dimension is checked before the product, so the product cannot overflow. Boxes
            // of up to 256 cells are pruned by direct lookups, and larger boxes by one scan of the
            // existing keys. Example: a 6 by 1 by 3 box is 18 cells, so it takes the lookup path.
            if (width <= 256L && height <= 256L && depth <= 256L && width * height * depth <= 256L) {
                for (long y = cy0; y <= cy1; y++)
                    for (long z = cz0; z <= cz1; z++)
                        for (long x = cx0; x <= cx1; x++) corners.remove(lookup.func_181079_c((int)x, (int)y, (int)z));
            } else {
                Iterator<BlockPos> it = corners.keySet().iterator();
                while (it.hasNext()) {
                    BlockPos pos = it.next();
                    if (pos.func_177958_n() >= cx0 && pos.func_177958_n() <= cx1 && pos.func_177956_o() >= cy0 && pos.func_177956_o() <= cy1 && pos.func_177952_p() >= cz0 && pos.func_177952_p() <= cz1) it.remove();
                }
            }
        }

        /**
         * For a VehicleWorld, a new tileRevision or a different structure object drops everything,
         * because cached positions may no longer match the vehicle's blocks.
         */
        void topology(World world) {
            int next = -1; Object snapshot = null;
            if (world instanceof VehicleWorld) { VehicleWorld vehicle = (VehicleWorld)world; next = vehicle.tileRevision; snapshot = vehicle.structure; }
            if (tileRevision != next || (structure == null ? null : structure.get()) != snapshot) {
                tileRevision = next; structure = snapshot == null ? null : new WeakReference<Object>(snapshot); clear();
            }
        }

        /**
         * Must run before layouts or frame masks are read, so that both topology and material
         * changes are applied first.
         */
        void materials(World world) {
            topology(world);
            long next = GlassMaterials.revision();
            if (revision != next) { revision = next; clearLayouts(); }
        }

        /**
         * A single-block change, forwarded as a one-cell range. The lock is the same class monitor
         * the static synchronized methods hold.
         */
        @Override
        public void func_184376_a(World world, BlockPos pos, net.minecraft.block.state.IBlockState before,
                net.minecraft.block.state.IBlockState after, int flags) {
            synchronized (GlassSurfaceGroups.class) {
                changed(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
            }
        }

        /**
         * Range change from the world, forwarded unchanged; changed accepts corners in either
         * order.
         */
        @Override
        public void func_147585_a(int x0, int y0, int z0, int x1, int y1, int z1) {
            synchronized (GlassSurfaceGroups.class) { changed(x0, y0, z0, x1, y1, z1); }
        }
    }

    /**
     * Snapshot of the inputs to one flat-corner computation; a later call reuses value only while
     * these inputs still match.
     */
    private static final class Corner {
        /**
         * Weak, so the cache does not keep a removed tile reachable; matches compare the referent
         * by identity.
         */
        final WeakReference<TileEntityProgrammableGlass> owner;
        final net.minecraft.block.state.IBlockState state;
        final int metadata;
        final boolean joined;
        final EnumFacing facing;
        final BlockProgrammableWall.FlatCorner value;

        Corner(TileEntityProgrammableGlass tile, net.minecraft.block.state.IBlockState state, EnumFacing facing) {
            owner = new WeakReference<TileEntityProgrammableGlass>(tile);
            this.state = state;
            // Kept for the flatCached overload that matches by block and metadata instead of state
            // identity.
            metadata = state.func_177230_c().func_176201_c(state);
            joined = tile.isJoin();
            this.facing = facing;
            // Computed once here; a null result is what flatCached reports as flat.
            value = PanelJoins.flatCorner(state, tile.func_145831_w(), tile.func_174877_v());
        }
    }

    /**
     * A cell's zero-based column and row inside a columns by rows rectangle, plus the flips taken
     * from its own orientation.
     */
    static final class Layout {
        final int column, row, columns, rows;
        final boolean flipU, flipV;
        private Layout mirroredU, mirroredV;

        /**
         * Memoised. The column is mirrored and the flips are kept; for example, column 0 of 3
         * becomes 2. The result does not point back, so calling mirrorU twice builds a new object.
         */
        Layout mirrorU() {
            if (mirroredU == null) mirroredU = new Layout(columns - 1 - column, row, columns, rows, flipU, flipV);
            return mirroredU;
        }

        /**
         * Same as mirrorU, but on the row; for example, row 1 of 2 becomes 0.
         */
        Layout mirrorV() {
            if (mirroredV == null) mirroredV = new Layout(column, rows - 1 - row, columns, rows, flipU, flipV);
            return mirroredV;
        }

        Layout(int column, int row, int columns, int rows) {
            this(column, row, columns, rows, false, false);
        }

        Layout(int column, int row, int columns, int rows, boolean flipU, boolean flipV) {
            this.column = column; this.row = row; this.columns = columns; this.rows = rows;
            this.flipU = flipU; this.flipV = flipV;
        }

        /**
         * For example, column 1, row 0 of a 3 by 2 rectangle with only flipV set gives
         * "1:0:3:2:false:true".
         */
        String key() {
            return column + ":" + row + ":" + columns + ":" + rows + ":" + flipU + ":" + flipV;
        }
    }

    /**
     * A growing bounding box with no per-position record, so any change inside the box counts as a
     * hit.
     */
    private static final class Dependencies {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        void clear() { minX = minY = minZ = Integer.MAX_VALUE; maxX = maxY = maxZ = Integer.MIN_VALUE; }
        void include(BlockPos pos) {
            minX = Math.min(minX, pos.func_177958_n()); minY = Math.min(minY, pos.func_177956_o()); minZ = Math.min(minZ, pos.func_177952_p());
            maxX = Math.max(maxX, pos.func_177958_n()); maxY = Math.max(maxY, pos.func_177956_o()); maxZ = Math.max(maxZ, pos.func_177952_p());
        }
        /**
         * False while empty, because min stays above max. Each axis range may arrive in either
         * order.
         */
        boolean intersects(int x0, int y0, int z0, int x1, int y1, int z1) {
            return minX <= maxX && Math.min(x0, x1) <= maxX && Math.max(x0, x1) >= minX
                && Math.min(y0, y1) <= maxY && Math.max(y0, y1) >= minY
                && Math.min(z0, z1) <= maxZ && Math.max(z0, z1) >= minZ;
        }
    }

    /**
     * Weak keys let an unloaded world be collected. The map is read and written only while the
     * class lock is held.
     */
    private static final Map<World, Cache> CACHES = new WeakHashMap<World, Cache>();

    /**
     * Callers must hold the class lock. A new cache is handed to world.func_72954_a and bumps
     * mutation, since nothing was cached before it.
     */
    private static Cache cache(World world) {
        Cache cache = CACHES.get(world);
        if (cache == null) { cache = new Cache(); CACHES.put(world, cache); world.func_72954_a(cache); GlassSurfaceGroups.mutation++; }
        return cache;
    }

    /**
     * Without a cache there is nothing to drop, but readers are still told something changed.
     */
    static synchronized void invalidate(World world) {
        Cache cache = CACHES.get(world);
        if (cache != null) cache.clear(); else GlassSurfaceGroups.mutation++;
    }

    static synchronized void invalidate(World world, int x0, int y0, int z0, int x1, int y1, int z1) {
        Cache cache = CACHES.get(world);
        if (cache != null) cache.changed(x0, y0, z0, x1, y1, z1); else GlassSurfaceGroups.mutation++;
    }

    /** Invalidates cached groups around the tile's position. */
    static void changed(TileEntityProgrammableGlass tile) {
        World world = tile.func_145831_w();
        // A tile with no world has no cache and bumps no counter. The lock is taken inside
        // invalidate.
        if (world == null) return;
        BlockPos pos = tile.func_174877_v();
        invalidate(world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
    }

    /**
     * Removes the cache, then hands it to func_72848_b so the world stops calling it.
     */
    static synchronized void unload(World world) {
        Cache cache = CACHES.remove(world); GlassSurfaceGroups.mutation++;
        if (cache != null) world.func_72848_b(cache);
    }

    /**
     * Glass-texture layout; frameLayout keeps its results in the separate frames map.
     */
    static Layout layout(TileEntity tile) { return layout(tile, false, false); }
    static Layout frameLayout(TileEntity tile) { return layout(tile, false, true); }

    /** True when a matching cached corner has no flat-corner value. */
    static synchronized boolean flatCached(TileEntityProgrammableGlass tile, net.minecraft.block.state.IBlockState state) {
        // Reads without creating a cache; topology still runs first, so a stale vehicle snapshot
        // is cleared before the lookup.
        World world = tile.func_145831_w();
        if (world == null) return false;
        Cache cache = CACHES.get(world); if (cache == null) return false;
        cache.topology(world);
        Corner corner = cache.corners.get(tile.func_174877_v());
        // A hit needs the same tile instance, the identical state object, the same join flag and
        // the same panel facing.
        return corner != null && corner.value == null && corner.owner.get() == tile && corner.state == state
            && corner.joined == tile.isJoin() && corner.facing == tile.getPanelFacing(PanelJoins.facing(state));
    }

    /** Variant that matches by block and metadata instead of state identity. */
    static synchronized boolean flatCached(TileEntityProgrammableGlass tile, Block block, int metadata) {
        // The facing comes from the low metadata bit: even gives NORTH and odd gives EAST, so
        // metadata 3 gives EAST.
        World world = tile.func_145831_w();
        if (world == null) return false;
        Cache cache = CACHES.get(world); if (cache == null) return false;
        cache.topology(world);
        Corner corner = cache.corners.get(tile.func_174877_v());
        return corner != null && corner.value == null && corner.owner.get() == tile
            && corner.state.func_177230_c() == block && corner.metadata == metadata
            && corner.joined == tile.isJoin()
            && corner.facing == tile.getPanelFacing((metadata & 1) == 0 ? EnumFacing.NORTH : EnumFacing.EAST);
    }

    /** Returns the cached flat corner, recomputing and caching it when stale. */
    static synchronized BlockProgrammableWall.FlatCorner flatCorner(TileEntityProgrammableGlass tile, net.minecraft.block.state.IBlockState state) {
        // Unlike flatCached, this creates the cache on demand.
        World world = tile.func_145831_w(); Cache cache = cache(world); cache.topology(world);
        EnumFacing facing = tile.getPanelFacing(PanelJoins.facing(state));
        Corner old = cache.corners.get(tile.func_174877_v());
        // On a hit, the stored value is returned even when it is null.
        if (old != null && old.owner.get() == tile && old.state == state && old.joined == tile.isJoin() && old.facing == facing) return old.value;
        // When the map is full and the position is new, the corner is computed without being
        // cached.
        if (old == null && cache.corners.size() >= MAX_LAYOUTS) return PanelJoins.flatCorner(state, world, tile.func_174877_v());
        // Replaces any stale record at this position, or adds a new one, and widens the corner
        // bounds.
        Corner next = new Corner(tile, state, facing); cache.admit(tile.func_174877_v(), next); return next.value;
    }

    /**
     * Bits 0 to 3 mark unjoined sides, in the order of next: the side against right, right, the
     * y-1 side and the y+1 side. Bits 4 to 7 mark a missing diagonal where both of its sides are
     * joined. 15 means every side is framed. Example: joined only right and up leaves mask 1|4 =
     * 5. If the block right and one up is then incompatible, bit 4+1+2 = 7 is added, giving 133.
     */
    static synchronized int frameMask(TileEntityProgrammableGlass tile) {
        if (tile.frameAppearance.tile || !tile.isJoin()) return 15;
        World world = tile.func_145831_w();
        if (world == null || tile.func_145837_r()) return 15;
        Cache cache = cache(world); cache.materials(world);
        // materials may already have emptied frameMasks, so a hit here is current.
        Integer old = cache.frameMasks.get(tile.func_174877_v()); if (old != null) return old;
        // Unloaded positions and replaced tiles get 15 without caching, so a later call can
        // compute the real mask.
        if (!world.func_175667_e(tile.func_174877_v()) || world.func_175625_s(tile.func_174877_v()) != tile) return 15;
        net.minecraft.block.state.IBlockState state = world.func_180495_p(tile.func_174877_v());
        if (!(state.func_177230_c() instanceof BlockProgrammableGlass) && !(state.func_177230_c() instanceof BlockProgrammableWall)) return 15;
        EnumFacing right = PanelJoins.facing(state).func_176746_e();
        BlockPos p = tile.func_174877_v();
        BlockPos[] next = { p.func_177972_a(right.func_176734_d()), p.func_177972_a(right), p.func_177977_b(), p.func_177984_a() };
        boolean[] joined = new boolean[4]; int mask = 0;
        // Every position read is recorded, so a later edit there discards this mask through
        // clearLayouts.
        cache.layoutDependencies.include(p);
        for (int i = 0; i < 4; i++) {
            cache.layoutDependencies.include(next[i]);
            joined[i] = TextureJoins.allows(tile, p, next[i]) && world.func_175667_e(next[i]) && compatible(tile, next[i], false, true);
            if (!joined[i]) mask |= 1 << i;
        }
        for (int side = 0; side < 2; side++) for (int vertical = 0; vertical < 2; vertical++) {
            if (joined[side] && joined[2 + vertical]) {
                BlockPos diagonal = next[side].func_177982_a(0, vertical == 0 ? -1 : 1, 0);
                cache.layoutDependencies.include(diagonal);
                // + binds tighter than <<, so this shifts by 4 + side + 2 * vertical.
                if (!world.func_175667_e(diagonal) || !compatible(tile, diagonal, false, true)) mask |= 1 << 4 + side + vertical * 2;
            }
        }
        // Emptied all at once instead of evicting one entry.
        if (cache.frameMasks.size() >= MAX_LAYOUTS) cache.frameMasks.clear();
        cache.frameMasks.put(p.func_185334_h(), mask); return mask;
    }
    static Layout mainLayout(TileEntity tile) { return layout(tile, true, false); }

    /**
     * Flood-fills the joined group across the panel plane, maps members to plane cells, splits the
     * cells into rectangles and stores a Layout for members. One call can fill entries for many
     * positions.
     */
    private static synchronized Layout layout(TileEntity tile, boolean main, boolean frame) {
        World world = tile.func_145831_w(); Cache cache = cache(world); cache.materials(world);
        Map<BlockPos, Layout> layouts = frame ? cache.frames : main
            ? cache.mainLayouts : cache.layouts;
        // Only frames lacks self-eviction; the two access-ordered maps never pass the cap here.
        if (layouts.size() > MAX_LAYOUTS) layouts.clear();
        Layout found = layouts.get(tile.func_174877_v()); if (found != null) return found;
        cache.layoutDependencies.include(tile.func_174877_v());
        net.minecraft.block.state.IBlockState state = world.func_180495_p(tile.func_174877_v());
        boolean diagonal = state.func_177230_c() instanceof BlockProgrammableWall && ((BlockProgrammableWall)state.func_177230_c()).isDiagonalShape();
        EnumFacing facing = PanelJoins.facing(state);
        EnumFacing right = facing.func_176746_e();
        // Half-height diagonals use the panel's backward direction as up; every other panel uses
        // world up.
        EnumFacing up = diagonal && ((TileEntityAnimatedScreenSelector)tile).isDiagonalHalfHeight() ? facing.func_176734_d() : EnumFacing.UP;
        Set<BlockPos> members = new LinkedHashSet<BlockPos>(); ArrayDeque<BlockPos> queue = new ArrayDeque<BlockPos>();
        members.add(tile.func_174877_v()); queue.add(tile.func_174877_v());
        if (!main && !join(tile)) {
            // An unjoined panel stays a single cell.
        } else while (!queue.isEmpty() && members.size() < 4096) {
            BlockPos current = queue.removeFirst();
            List<BlockPos> candidates = new ArrayList<BlockPos>();
            // Sideways along right in both directions. Diagonal panels take their rows from
            // DiagonalPanelGeometry, and flat panels step one block vertically.
            candidates.add(current.func_177972_a(right)); candidates.add(current.func_177972_a(right.func_176734_d()));
            if (diagonal) for (boolean positive : new boolean[]{false, true}) candidates.addAll(DiagonalPanelGeometry.rowCandidates(current, world.func_180495_p(current),
                BlockProgrammableWall.geometry(world, current), positive));
            else { candidates.add(current.func_177984_a()); candidates.add(current.func_177977_b()); }
            for (BlockPos next : candidates) {
                cache.layoutDependencies.include(next);
                // Compatibility uses the current cell's tile as root, so a neighbour is compared
                // with the cell it was reached from, not with the starting tile.
                if (members.contains(next) || !TextureJoins.allows(tile, current, next) || !world.func_175667_e(next) || !compatible(world.func_175625_s(current), next, main, frame)) continue;
                members.add(next); queue.add(next); if (members.size() >= 4096) break;
            }
        }
        // Axes are re-derived from the smallest member, so every tile in the group gets the same
        // axes whichever tile started the search.
        BlockPos first = Collections.min(members); facing = PanelJoins.facing(world.func_180495_p(first)); right = facing.func_176746_e();
        up = diagonal && ((TileEntityAnimatedScreenSelector)tile).isDiagonalHalfHeight() ? facing.func_176734_d() : EnumFacing.UP;
        Map<Long, BlockPos> cells = new HashMap<Long, BlockPos>();
        for (BlockPos p : members) {
            cells.put(PortholeRectangles.cell(PanelPlane.axis(p, right), PanelPlane.axis(p, up)), p);
        }
        // Oversized groups fall back to one single-cell layout per member.
        if (members.size() >= 4096) for (BlockPos p : members) {
            // Only the requested tile, and members where both tiles use the default join policy,
            // are stored; other members compute their own layout when asked.
            if (p.equals(tile.func_174877_v()) || (TextureJoins.defaultPolicy(tile) && TextureJoins.defaultPolicy(world.func_175625_s(p)))) layouts.put(p, new Layout(0,0,1,1));
        }
        else for (JoinedRectangles.Rect rect : PortholeRectangles.partition(cells.keySet())) {
            for (int y = 0; y < rect.height; y++) for (int x = 0; x < rect.width; x++) {
                BlockPos p = cells.get(PortholeRectangles.cell(rect.x + x, rect.y + y));
                EnumFacing local = PanelJoins.facing(world.func_180495_p(p));
                // flipU is set when a member's right differs from the group's. flipV is set only
                // for half-height diagonals whose backward differs from up.
                if (p.equals(tile.func_174877_v()) || (TextureJoins.defaultPolicy(tile) && TextureJoins.defaultPolicy(world.func_175625_s(p)))) layouts.put(p, new Layout(x, y, rect.width, rect.height, local.func_176746_e() != right, diagonal && ((TileEntityAnimatedScreenSelector)tile).isDiagonalHalfHeight() && local.func_176734_d() != up));
            }
        }
        return layouts.get(tile.func_174877_v());
    }

    /**
     * Any tile that is not programmable glass is cast to the screen selector, so callers must pass
     * one of the two.
     */
    private static boolean join(TileEntity tile) {
        return tile instanceof TileEntityProgrammableGlass ? ((TileEntityProgrammableGlass)tile).isJoin()
            : ((TileEntityAnimatedScreenSelector)tile).isGlassTextureJoin();
    }

    private static boolean compatible(TileEntity root, BlockPos next, boolean main, boolean frame) {
        if (root == null) return false; World world = root.func_145831_w();
        net.minecraft.block.state.IBlockState rootState = world.func_180495_p(root.func_174877_v());
        net.minecraft.block.state.IBlockState nextState = world.func_180495_p(next);
        TileEntity other = world.func_175625_s(next);
        // In frame mode, straight glass next to corner glass joins whenever the corner block's
        // joinsStraight accepts it; no other check applies.
        if (frame && rootState.func_177230_c() instanceof BlockProgrammableGlass
                && nextState.func_177230_c() instanceof BlockProgrammableCornerGlass)
            return ((BlockProgrammableCornerGlass)nextState.func_177230_c()).joinsStraight(world, next, nextState,
                    root.func_174877_v(), rootState);
        // Main layouts skip the neighbour's join flag; every other mode needs it.
        if (rootState.func_177230_c() != nextState.func_177230_c() || other == null || (!main && !join(other))) return false;
        // Screen materials only join when their playback matches.
        if (!frame && !main) {
            // A negative material skips the playback check.
            int material = GlazingDisplay.material(root);
            if (material >= 0 && "Screens".equals(ScreenHousingTextures.category(material))
                    && !GlassPlayback.of(root).same(GlassPlayback.of(other))) return false;
        }
        if (root instanceof TileEntityProgrammableGlass) {
            TileEntityProgrammableGlass x = (TileEntityProgrammableGlass)root;
            TileEntityProgrammableGlass y = (TileEntityProgrammableGlass)other;
            // Frame joins compare the framing, frame appearance, ROTATED and DEPTH properties, but
            // not material or tint.
            if (frame) return x.isFramed() == y.isFramed() && x.frameAppearance.front == y.frameAppearance.front
                && x.frameAppearance.interior == y.frameAppearance.interior
                && x.frameAppearance.exteriorChoice() == y.frameAppearance.exteriorChoice()
                && x.frameAppearance.tile == y.frameAppearance.tile
                && rootState.func_177229_b(BlockGlassWall.ROTATED).equals(nextState.func_177229_b(BlockGlassWall.ROTATED))
                && rootState.func_177229_b(BlockGlassWall.DEPTH).equals(nextState.func_177229_b(BlockGlassWall.DEPTH));
            return sameMaterial(x.getMaterial(), y.getMaterial()) && x.getTint() == y.getTint() && x.getTextureLayout() == y.getTextureLayout()
                && rootState.func_177229_b(BlockGlassWall.ROTATED).equals(nextState.func_177229_b(BlockGlassWall.ROTATED))
                && rootState.func_177229_b(BlockGlassWall.DEPTH).equals(nextState.func_177229_b(BlockGlassWall.DEPTH));
        } else {
            TileEntityAnimatedScreenSelector x = (TileEntityAnimatedScreenSelector)root;
            TileEntityAnimatedScreenSelector y = (TileEntityAnimatedScreenSelector)other;
            // Main layouts compare housing and main layout; the other modes compare glass
            // material, tint and glass layout.
            if (main) {
                if (x.getHousingTexture() != y.getHousingTexture() || x.getMainTextureLayout() != y.getMainTextureLayout()) return false;
            } else if (!sameMaterial(x.getGlassMaterial(), y.getGlassMaterial()) || x.getGlassTint() != y.getGlassTint()
                || x.getGlassTextureLayout() != y.getGlassTextureLayout()) return false;
            // The two panels must face along the same axis before either the flat or the diagonal
            // rules apply.
            if (rootState.func_177229_b(BlockProgrammableWall.FACING).func_176740_k() != nextState.func_177229_b(BlockProgrammableWall.FACING).func_176740_k()) return false;
            if (!((BlockProgrammableWall)rootState.func_177230_c()).isDiagonalShape()) return rootState.func_177229_b(BlockProgrammableWall.FACING) == nextState.func_177229_b(BlockProgrammableWall.FACING) && rootState.func_177229_b(BlockProgrammableWall.DEPTH).equals(nextState.func_177229_b(BlockProgrammableWall.DEPTH));
            // Diagonal panels must share geometry mode and fill, and either lie in one plane or
            // have rows that meet.
            int mode = BlockProgrammableWall.geometry(world, root.func_174877_v());
            return mode == BlockProgrammableWall.geometry(world, next) && x.getDiagonalFill() == y.getDiagonalFill()
                && (DiagonalPanelGeometry.samePlane(root.func_174877_v(), rootState, next, nextState, mode)
                    || DiagonalPanelGeometry.rowsMeet(root.func_174877_v(), rootState, next, nextState, mode));
        }
    }

    /**
     * Non-negative materials match when they clamp to the same value; a negative one matches only
     * itself, so -1 and -1 match but -1 and 0 do not.
     */
    private static boolean sameMaterial(int a, int b) { return a == b || (a >= 0 && b >= 0 && ScreenHousingTextures.clamp(a) == ScreenHousingTextures.clamp(b)); }

    /**
     * Only static members, so no instances are made.
     */
    private GlassSurfaceGroups() {}
}
