/*
 * Gives each joinable screen tile a slot (column, row, width, height) in the rectangle of matching
 * neighbours it belongs to, once for its display content and once for its frame. A lookup
 * flood-fills from the tile across neighbours with the same block state that match in shape and
 * appearance. It splits the found cells into rectangles with PortholeRectangles, stores every
 * member's slot at once, then mirrors the slot for the block's family and facing. Slots live in a
 * per-world Cache, emptied when the glass material revision or vehicle tile revision changes, or
 * when a block change lands within one block of any stored position.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableConsole;
import com.evmevel.blocks.BlockProgrammableDiagonalScreen;
import com.evmevel.blocks.BlockProgrammableFullInput;
import com.evmevel.blocks.BlockProgrammableInput;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.ScreenRenderLayout;
import com.evmevel.surface.JoinedRectangles;
import com.evmevel.tiles.DisplayEditGroups;
import com.evmevel.tiles.DisplayJoinGeometry;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

final class ScreenSurfaceGroups
{
    /**
     * Per-world store of computed slots; content and frame slots are kept in separate maps because
     * they group by different rules. The min/max fields bound every position inserted since the
     * last clear, so distant updates are rejected without scanning the maps.
     */
    private static final class Cache extends WorldRenderListener
    {
        /**
         * The GlassMaterials and vehicle revisions these slots were built against; each lookup
         * compares both with current values and clears everything on any difference.
         */
        long revision = -1L;
        int vehicleRevision = -1;
        final Map<BlockPos, GlassSurfaceGroups.Layout> layouts = new HashMap<>();
        final Map<BlockPos, GlassSurfaceGroups.Layout> frames = new HashMap<>();
        /**
         * Bounds start inverted so the first put sets them to exactly that position.
         */
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        void clear()
        {
            layouts.clear();
            frames.clear();
            // Resetting to inverted bounds lets the next put rebuild them from scratch, which
            // checkInvalidation verifies.
            minX = minY = minZ = Integer.MAX_VALUE;
            maxX = maxY = maxZ = Integer.MIN_VALUE;
        }

        /**
         * The only insert path that widens the bounds; an entry written straight into a map could
         * lie outside them and be skipped by invalidateNear.
         */
        void put(Map<BlockPos, GlassSurfaceGroups.Layout> target, BlockPos position, GlassSurfaceGroups.Layout layout)
        {
            target.put(position, layout);
            minX = Math.min(minX, position.func_177958_n());
            minY = Math.min(minY, position.func_177956_o());
            minZ = Math.min(minZ, position.func_177952_p());
            maxX = Math.max(maxX, position.func_177958_n());
            maxY = Math.max(maxY, position.func_177956_o());
            maxZ = Math.max(maxZ, position.func_177952_p());
        }

        /**
         * Clears both maps when any stored position lies in the changed box grown by one block on
         * each side, since a neighbour change can merge or split a group. The growth is done in
         * long so subtracting one from Integer.MIN_VALUE cannot wrap to a large positive value.
         */
        private void invalidateNear(int x0, int y0, int z0, int x1, int y1, int z1)
        {
            // Cheap rejection against the bounds. With only (0,0,0) stored, an update at (0,0,2)
            // gives z0 - 1 = 1, which exceeds maxZ 0, so the entry is kept.
            if ((layouts.isEmpty() && frames.isEmpty()) || maxX < x0 - 1L || minX > x1 + 1L ||
                maxY < y0 - 1L || minY > y1 + 1L || maxZ < z0 - 1L || minZ > z1 + 1L) return;
            for (BlockPos position : layouts.keySet())
            {
                if (near(position, x0, y0, z0, x1, y1, z1))
                {
                    clear();
                    return;
                }
            }
            for (BlockPos position : frames.keySet())
            {
                if (near(position, x0, y0, z0, x1, y1, z1))
                {
                    clear();
                    return;
                }
            }
        }

        /**
         * Inclusive test one block out: an update at (0,0,-1) covers z from -2 to 0 and so matches
         * a stored (0,0,0).
         */
        private boolean near(BlockPos position, int x0, int y0, int z0, int x1, int y1, int z1)
        {
            return position.func_177958_n() >= x0 - 1L && position.func_177958_n() <= x1 + 1L &&
                position.func_177956_o() >= y0 - 1L && position.func_177956_o() <= y1 + 1L &&
                position.func_177952_p() >= z0 - 1L && position.func_177952_p() <= z1 + 1L;
        }

        /**
         * A single-position change is treated as a one-block box.
         */
        @Override
        public void func_184376_a(World world, BlockPos position, net.minecraft.block.state.IBlockState oldState, net.minecraft.block.state.IBlockState newState, int flags)
        {
            invalidateNear(position.func_177958_n(), position.func_177956_o(), position.func_177952_p(),
                position.func_177958_n(), position.func_177956_o(), position.func_177952_p());
        }

        @Override
        public void func_147585_a(int x0, int y0, int z0, int x1, int y1, int z1)
        {
            invalidateNear(x0, y0, z0, x1, y1, z1);
        }
    }

    /**
     * Keyed weakly by world, so a world that is no longer referenced elsewhere can be collected
     * with its cache.
     */
    private static final Map<World, Cache> CACHES = new WeakHashMap<>();

    /**
     * True for animated screen selectors and full inputs that belong to a wide display group.
     */
    static boolean wideDisplay(TileEntityAnimatedScreenSelector tile)
    {
        // A tile without a world cannot be grouped, so it is never wide.
        if (tile.func_145831_w() == null) return false;
        Block block = tile.func_145838_q();
        if (block != ModBlocks.ANIMATED_SCREEN_SELECTOR &&
            block != ModBlocks.PROGRAMMABLE_FULL_INPUT)
            return false;
        return DisplayEditGroups.wide(tile);
    }

    /**
     * Returns this tile's rectangular slot within its connected screen wall.
     */
    static synchronized GlassSurfaceGroups.Layout layout(TileEntityAnimatedScreenSelector tile)
    {
        return renderedLayout(tile, layout(tile, false));
    }

    /**
     * Groups by frame appearance only, so tiles with different content can still share one frame.
     */
    static synchronized GlassSurfaceGroups.Layout frameLayout(TileEntityAnimatedScreenSelector tile)
    {
        return renderedLayout(tile, layout(tile, true));
    }

    private static GlassSurfaceGroups.Layout renderedLayout(TileEntityAnimatedScreenSelector tile, GlassSurfaceGroups.Layout layout)
    {
        // Single-cell layouts skip the block-state lookup and are returned unchanged.
        if (layout.columns == 1 && layout.rows == 1) return layout;
        net.minecraft.block.state.IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
        // Family is chosen by block class in this order; any other block counts as SCREEN.
        ScreenFamily family = state.func_177230_c() instanceof BlockProgrammableInput ? ScreenFamily.INPUT :
            state.func_177230_c() instanceof BlockProgrammableConsole ? ScreenFamily.CONSOLE :
            state.func_177230_c() instanceof BlockProgrammableDiagonalScreen ? ScreenFamily.DIAGONAL : ScreenFamily.SCREEN;
        // Facing comes from the property of the matching block class; consoles and plain screens
        // both read BlockAnimatedScreenSelector.FACING.
        int facing = (state.func_177230_c() instanceof BlockProgrammableInput ?
            (EnumFacing)state.func_177229_b((IProperty)BlockProgrammableInput.FACING) :
            state.func_177230_c() instanceof BlockProgrammableDiagonalScreen ?
            (EnumFacing)state.func_177229_b((IProperty)BlockProgrammableDiagonalScreen.FACING) :
            (EnumFacing)state.func_177229_b(BlockAnimatedScreenSelector.FACING)).func_176745_a();
        if (ScreenRenderLayout.mirrorColumns(family, facing)) layout = layout.mirrorU();
        // Row mirroring also depends on whether the tile is ceiling mounted; both mirrors are
        // applied independently.
        if (ScreenRenderLayout.mirrorRows(family, facing, tile.isCeilingMounted())) layout = layout.mirrorV();
        return layout;
    }

    private static GlassSurfaceGroups.Layout layout(TileEntityAnimatedScreenSelector tile, boolean frame)
    {
        // Small full inputs are always a single cell, decided before any cache work and never
        // stored.
        if (tile.isSmallInput() &&
            tile.func_145838_q() instanceof BlockProgrammableFullInput)
            return new GlassSurfaceGroups.Layout(0, 0, 1, 1);
        World world = tile.func_145831_w();
        Cache cache = CACHES.get(world);
        // The first lookup in a world creates its cache and passes it to the world's func_72954_a,
        // undone by func_72848_b in unload.
        if (cache == null)
        {
            cache = new Cache();
            CACHES.put(world, cache);
            world.func_72954_a(cache);
        }
        // Worlds that are not vehicle worlds use -1.
        int vehicle = world instanceof VehicleWorld ?
            ((VehicleWorld)world).tileRevision : -1;
        if (cache.revision != GlassMaterials.revision() || cache.vehicleRevision != vehicle)
        {
            cache.clear();
            cache.revision = GlassMaterials.revision();
            cache.vehicleRevision = vehicle;
        }
        Map<BlockPos, GlassSurfaceGroups.Layout> layouts = frame ? cache.frames : cache.layouts;
        GlassSurfaceGroups.Layout existing = layouts.get(tile.func_174877_v());
        // A hit returns the slot stored when this tile's group was first filled, possibly by a
        // lookup from another member.
        if (existing != null) return existing;

        net.minecraft.block.state.IBlockState state = world.func_180495_p(tile.func_174877_v());
        // Tiles that cannot join get a single cell that is not stored.
        if (!DisplayJoinGeometry.supportsJoining(tile))
            return new GlassSurfaceGroups.Layout(0, 0, 1, 1);
        DisplayJoinGeometry.Basis basis = DisplayJoinGeometry.basis(tile, state);
        BlockPos[] steps = basis.steps;

        // Breadth-first search from the tile. The LinkedHashSet records membership, and the 1024
        // cap stops both the inner step loop and the outer loop.
        Set<BlockPos> members = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(tile.func_174877_v());
        members.add(tile.func_174877_v());
        while (!queue.isEmpty() && members.size() < 1024)
        {
            BlockPos current = queue.removeFirst();
            for (BlockPos step : steps)
            {
                BlockPos position = current.func_177971_a(step);
                // A neighbour joins only if unseen, loaded, in exactly the start tile's block
                // state, a selector tile, and matching in appearance.
                if (members.contains(position) || !world.func_175667_e(position) ||
                    world.func_180495_p(position) != state) continue;
                TileEntity raw = world.func_175625_s(position);
                if (!(raw instanceof TileEntityAnimatedScreenSelector)) continue;
                TileEntityAnimatedScreenSelector other = (TileEntityAnimatedScreenSelector)raw;
                if (matching(tile, other, frame))
                {
                    members.add(position);
                    queue.add(position);
                    if (members.size() >= 1024) break;
                }
            }
        }

        // Map each member to its cell in the shared basis.
        Map<Long, BlockPos> cells = new HashMap<>();
        // Each member is keyed by its cell in the shared basis; PortholeRectangles partitions
        // these keys, and the map turns rectangle cells back into positions.
        for (BlockPos position : members) cells.put(basis.cell(position), position);
        // Size limit: if this group would push the map past 8192 entries, that map is emptied
        // first.
        if (layouts.size() + members.size() > 8192) layouts.clear();
        // A search that hit the cap did not see the whole group, so every member found gets a
        // single cell instead.
        if (members.size() >= 1024)
        {
            for (BlockPos position : members) cache.put(layouts, position, new GlassSurfaceGroups.Layout(0, 0, 1, 1));
        }
        else
        {
            // A member at offset (column, row) from a rectangle's origin gets Layout(column, row,
            // width, height). For example, cell (6,2) in a 3x2 rectangle at (5,1) gets (1,1,3,2).
            // Every member is stored, so later lookups from the same group hit the cache.
            for (JoinedRectangles.Rect rectangle : PortholeRectangles.partition(cells.keySet()))
            {
                for (int row = 0; row < rectangle.height; row++)
                {
                    for (int column = 0; column < rectangle.width; column++)
                    {
                        cache.put(layouts, cells.get(PortholeRectangles.cell(
                            rectangle.x + column, rectangle.y + row)),
                            new GlassSurfaceGroups.Layout(column, row, rectangle.width, rectangle.height));
                    }
                }
            }
        }
        return layouts.get(tile.func_174877_v());
    }

    /**
     * Both tiles must share a shape. Frame groups compare only the bare, front and tile frame
     * fields. Content groups compare display fit, whether the display is split, the split bounds
     * only when split, artwork texture, mode and animation speed.
     */
    private static boolean matching(TileEntityAnimatedScreenSelector first,
        TileEntityAnimatedScreenSelector second, boolean frame)
    {
        if (!DisplayJoinGeometry.sameShape(first, second)) return false;
        if (frame) return first.frameAppearance.bare == second.frameAppearance.bare &&
            first.frameAppearance.front == second.frameAppearance.front &&
            first.frameAppearance.tile == second.frameAppearance.tile;
        return first.frameAppearance.displayFit == second.frameAppearance.displayFit &&
                first.splitDisplay() == second.splitDisplay() &&
                (!first.splitDisplay() ||
                    (first.frameAppearance.splitTop == second.frameAppearance.splitTop &&
                    first.frameAppearance.splitBottom == second.frameAppearance.splitBottom)) &&
                first.primaryArtworkTexture() == second.primaryArtworkTexture() &&
                first.getEffectiveMode() == second.getEffectiveMode() &&
                first.getAnimationSpeedIndex() == second.getAnimationSpeedIndex();
    }

    static void unload(World world)
    {
        // Removes the cache and detaches its listener; a world that never cached anything is left
        // alone.
        Cache cache = CACHES.remove(world);
        if (cache != null) world.func_72848_b(cache);
    }

    static void checkInvalidation()
    {
        // Self-check that throws IllegalStateException on failure; the extreme x positions
        // exercise the long arithmetic in the bounds tests.
        Cache cache = new Cache();
        BlockPos[] positions = {
            new BlockPos(-17, -1, -16),
            new BlockPos(16, 1, 17),
            new BlockPos(Integer.MIN_VALUE, 0, 0),
            new BlockPos(Integer.MAX_VALUE, 0, 0)
        };
        for (BlockPos position : positions)
        {
            cache.clear();
            GlassSurfaceGroups.Layout layout = new GlassSurfaceGroups.Layout(0, 0, 2, 1);
            cache.put(cache.layouts, position, layout);
            cache.put(cache.frames, position, layout);

            // An update two blocks away must keep the cached layouts.
            cache.func_184376_a(null, position.func_177982_a(0, 0, 2), null, null, 0);
            if (cache.layouts.get(position) != layout || cache.frames.get(position) != layout)
                throw new IllegalStateException("distant screen update discarded cached layout");

            // An update one block behind on z must clear both maps.
            cache.func_147585_a(position.func_177958_n(), position.func_177956_o(),
                position.func_177952_p() - 1, position.func_177958_n(),
                position.func_177956_o(), position.func_177952_p() - 1);
            if (!cache.layouts.isEmpty() || !cache.frames.isEmpty())
                throw new IllegalStateException("adjacent screen update retained cached group");

            // Inserting after a clear must expand the reset bounds again, so an update at the
            // inserted position invalidates it.
            cache.put(cache.frames, position, layout);
            cache.func_184376_a(null, position, null, null, 0);
            if (!cache.frames.isEmpty())
                throw new IllegalStateException("screen frame insertion did not expand cleared bounds");
        }
    }

    private ScreenSurfaceGroups() {}
}
