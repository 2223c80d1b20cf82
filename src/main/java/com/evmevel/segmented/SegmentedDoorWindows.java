/*
 * Works out, for a joined window cell of a Segmented Door, its column and row within the connected
 * group of matching window cells and the size of that group, caching results per world. layout
 * walks neighbouring tiles breadth-first within the door's bounds, then stores a Layout for every
 * cell it reached, so later calls for any of those cells hit the cache. Cached entries stay until
 * invalidate drops the whole world's map or the size cap evicts them.
 */
package com.evmevel.segmented;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Caches the layouts of connected Segmented Door windows per world. */
public final class SegmentedDoorWindows
{
    /**
     * Weak keys let an unloaded World be collected; each inner map is access-ordered, so its first
     * key is the least recently used entry.
     */
    private static final Map<World, LinkedHashMap<BlockPos, Layout>> WORLDS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Position of one cell inside its connected group: column and row counted from the group's
     * left and bottom edges, plus the group's overall width and height.
     */
    public static final class Layout
    {
        public final int column;
        public final int row;
        public final int width;
        public final int height;

        Layout(int column, int row, int width, int height)
        {
            this.column = column;
            this.row = row;
            this.width = width;
            this.height = height;
        }

        @Override
        public int hashCode()
        {
            return ((this.column * 31 + this.row) * 31 + this.width) * 31 + this.height;
        }

        @Override
        public boolean equals(Object object)
        {
            if (!(object instanceof Layout)) return false;
            Layout o = (Layout) object;
            return this.column == o.column && this.row == o.row && this.width == o.width
                    && this.height == o.height;
        }
    }

    /**
     * Result for cells that do not join with others: a one-by-one group.
     */
    private static final Layout SINGLE = new Layout(0, 0, 1, 1);

    public static void invalidate(World world)
    {
        if (world != null) WORLDS.remove(world);
    }

    public static Layout layout(SegmentedDoorTile tile)
    {
        // Only joined window cells without artwork form a connected layout.
        if (SegmentedArtwork.gate(tile.effectiveTexture()) >= 0 || !tile.settings.window
                || !tile.settings.join || tile.func_145831_w() == null)
        {
            return SINGLE;
        }
        World world = tile.func_145831_w();
        LinkedHashMap<BlockPos, Layout> layouts =
                WORLDS.computeIfAbsent(world, w -> new LinkedHashMap<>(32, 0.75F, true));
        Layout cached = layouts.get(tile.func_174877_v());
        if (cached != null) return cached;
        SegmentedDoorTile root = tile.root();
        EnumFacing right = tile.facing().func_176746_e();
        // Column 0 of the door at the root's height; the bounds check below lets the door's rows
        // run downward from here for root.height blocks.
        BlockPos base = root.func_174877_v().func_177967_a(right, -root.column);
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<SegmentedDoorTile> queue = new ArrayDeque<>();
        List<SegmentedDoorTile> members = new ArrayList<>();
        seen.add(tile.func_174877_v());
        queue.add(tile);
        int minColumn = tile.column;
        int maxColumn = tile.column;
        int minRow = tile.func_174877_v().func_177956_o();
        int maxRow = minRow;
        while (!queue.isEmpty())
        {
            SegmentedDoorTile current = queue.removeFirst();
            members.add(current);
            minColumn = Math.min(minColumn, current.column);
            maxColumn = Math.max(maxColumn, current.column);
            minRow = Math.min(minRow, current.func_174877_v().func_177956_o());
            maxRow = Math.max(maxRow, current.func_174877_v().func_177956_o());
            for (EnumFacing direction : new EnumFacing[] {EnumFacing.UP, EnumFacing.DOWN, right,
                    right.func_176734_d()})
            {
                BlockPos neighborPos = current.func_174877_v().func_177972_a(direction);
                // Column index of the neighbour, found by projecting its horizontal offset from
                // base onto the right direction; for right = EAST, a neighbour two blocks east of
                // base gets column 2.
                int column = (neighborPos.func_177958_n() - base.func_177958_n())
                        * right.func_82601_c() + (neighborPos.func_177952_p() - base.func_177952_p())
                        * right.func_82599_e();
                // Skips positions outside the root's columns or rows, and positions already
                // visited; seen.add both tests and marks a position.
                if (column < 0 || column >= root.columns
                        || neighborPos.func_177956_o() > base.func_177956_o()
                        || neighborPos.func_177956_o() <= base.func_177956_o() - root.height
                        || !seen.add(neighborPos))
                {
                    continue;
                }
                SegmentedDoorTile neighbor = SegmentedDoorTile.at(world, neighborPos);
                // A neighbour joins only if it faces the same way, carries no gate artwork, is a
                // joined window and shares the starting tile's shape.
                if (neighbor != null && neighbor.facing() == tile.facing()
                        && SegmentedArtwork.gate(neighbor.effectiveTexture()) < 0
                        && neighbor.settings.window && neighbor.settings.join
                        && neighbor.settings.shape == tile.settings.shape)
                {
                    queue.add(neighbor);
                }
            }
        }
        // Each member gets offsets from the group's bounding box: members in columns 1..2 at
        // heights 10..11 give width 2 and height 2, and the cell at column 2, height 11 gets
        // Layout(1, 1, 2, 2). Keys are immutable copies of the positions.
        for (SegmentedDoorTile member : members)
        {
            layouts.put(member.func_174877_v().func_185334_h(), new Layout(
                    member.column - minColumn, member.func_174877_v().func_177956_o() - minRow,
                    maxColumn - minColumn + 1, maxRow - minRow + 1));
        }
        while (layouts.size() > 4096) layouts.remove(layouts.keySet().iterator().next());
        return layouts.get(tile.func_174877_v());
    }

    private SegmentedDoorWindows()
    {
    }
}
