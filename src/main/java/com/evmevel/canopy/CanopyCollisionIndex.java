/*
 * Indexes a list of collision boxes in a half-block grid so a query box finds overlapping boxes
 * without scanning the whole list. The constructor takes the union bounds, counts box-to-cell
 * references, prefix-sums them into per-cell offsets and fills a flat references array; boxes
 * covering more than MAX_BOX_CELLS cells are kept in a separate oversized list. intersects stops
 * at the first overlap, while addIntersecting collects every overlap in list order and reports how
 * many boxes it tested. If the list is empty, or the grid is too large or over its reference
 * budget, both queries scan the list directly.
 */
package com.evmevel.canopy;

import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;

public final class CanopyCollisionIndex
{
    /**
     * Two cells per block on each axis, with at most 262144 cells and 4000000 references in all.
     */
    private static final double SCALE = 2.0;
    private static final int MAX_CELLS = 256 * 256 * 4;
    private static final int MAX_REFERENCES = 4000000;
    private static final int MAX_BOX_CELLS = 512;

    private final java.util.List<AxisAlignedBB> boxes;
    private final AxisAlignedBB bounds;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int nx;
    private final int ny;
    private final int nz;
    private final int[] offsets;
    private final int[] references;
    private final int[] oversized;

    public CanopyCollisionIndex(java.util.List<AxisAlignedBB> boxes)
    {
        // Keeps the caller's list itself, so it must not change after construction or the stored
        // indices would name the wrong boxes.
        this.boxes = boxes;
        if (boxes.isEmpty())
        {
            bounds = null;
            minX = minY = minZ = nx = ny = nz = 0;
            oversized = null;
            references = null;
            offsets = null;
            return;
        }

        AxisAlignedBB first = boxes.get(0);
        double x0 = first.field_72340_a, y0 = first.field_72338_b, z0 = first.field_72339_c;
        double x1 = first.field_72336_d, y1 = first.field_72337_e, z1 = first.field_72334_f;
        // The union of all boxes becomes the index bounds and the grid origin.
        for (int a = 1; a < boxes.size(); a++)
        {
            AxisAlignedBB b = boxes.get(a);
            x0 = Math.min(x0, b.field_72340_a);
            y0 = Math.min(y0, b.field_72338_b);
            z0 = Math.min(z0, b.field_72339_c);
            x1 = Math.max(x1, b.field_72336_d);
            y1 = Math.max(y1, b.field_72337_e);
            z1 = Math.max(z1, b.field_72334_f);
        }

        bounds = new AxisAlignedBB(x0, y0, z0, x1, y1, z1);
        minX = cell(x0);
        minY = cell(y0);
        minZ = cell(z0);
        nx = cell(x1) - minX + 1;
        ny = cell(y1) - minY + 1;
        nz = cell(z1) - minZ + 1;

        // Each axis is checked before the product, so a huge or non-positive axis is rejected
        // before multiplying.
        if (nx <= 0 || ny <= 0 || nz <= 0 || nx > MAX_CELLS || ny > MAX_CELLS || nz > MAX_CELLS)
        {
            oversized = null;
            references = null;
            offsets = null;
            return;
        }

        long count = (long) nx * ny * nz;
        if (count > MAX_CELLS)
        {
            oversized = null;
            references = null;
            offsets = null;
            return;
        }

        // counts[i + 1] receives cell i's count and counts[0] stays zero, so the prefix sum yields
        // each cell's start and end positions.
        int[] counts = new int[(int) count + 1];
        int[] oversizedHits = new int[16];
        int oversizedCount = 0;
        int total = 0;
        boolean referenceBudgetExceeded = false;
        for (int a = 0; a < boxes.size(); a++)
        {
            AxisAlignedBB box = boxes.get(a);
            int ax = cell(box.field_72340_a) - minX;
            int bx = cell(box.field_72336_d) - minX;
            int ay = cell(box.field_72338_b) - minY;
            int by = cell(box.field_72337_e) - minY;
            int az = cell(box.field_72339_c) - minZ;
            int bz = cell(box.field_72334_f) - minZ;
            long cells = (long) (bx - ax + 1) * (by - ay + 1) * (bz - az + 1);
            // Oversized indices go into oversizedHits, whose capacity doubles when full (16, 32,
            // 64...); they are appended in ascending index order.
            if (cells > MAX_BOX_CELLS)
            {
                if (oversizedCount == oversizedHits.length)
                    oversizedHits = java.util.Arrays.copyOf(oversizedHits, oversizedHits.length * 2);
                oversizedHits[oversizedCount++] = a;
                continue;
            }
            // Going over MAX_REFERENCES drops the whole grid rather than indexing part of the
            // boxes, so queries still see every box through the linear scan.
            if (total + cells > MAX_REFERENCES)
            {
                referenceBudgetExceeded = true;
                break;
            }
            total += (int) cells;

            for (int z = az; z <= bz; z++)
                for (int y = ay; y <= by; y++)
                    for (int x = ax; x <= bx; x++)
                        counts[(z * ny + y) * nx + x + 1]++;
        }

        if (referenceBudgetExceeded)
        {
            oversized = null;
            references = null;
            offsets = null;
            return;
        }

        // Prefix sums turn per-cell counts into start offsets.
        for (int a = 1; a < counts.length; a++)
            counts[a] += counts[a - 1];

        offsets = counts;
        references = new int[total];
        oversized = java.util.Arrays.copyOf(oversizedHits, oversizedCount);
        // Each cell's cursor starts at its offset and ends exactly at the next cell's offset once
        // all its boxes are written.
        int[] cursor = counts.clone();
        int oversizedCursor = 0;
        for (int a = 0; a < boxes.size(); a++)
        {
            // Stepping through the sorted oversized indices with one cursor keeps this pass in
            // step with the counting pass, so the writes fill references to total.
            if (oversizedCursor < oversizedCount && oversized[oversizedCursor] == a)
            {
                oversizedCursor++;
                continue;
            }
            AxisAlignedBB box = boxes.get(a);
            int ax = cell(box.field_72340_a) - minX;
            int bx = cell(box.field_72336_d) - minX;
            int ay = cell(box.field_72338_b) - minY;
            int by = cell(box.field_72337_e) - minY;
            int az = cell(box.field_72339_c) - minZ;
            int bz = cell(box.field_72334_f) - minZ;
            for (int z = az; z <= bz; z++)
                for (int y = ay; y <= by; y++)
                    for (int x = ax; x <= bx; x++)
                    {
                        int index = (z * ny + y) * nx + x;
                        references[cursor[index]++] = a;
                    }
        }
    }

    private static int cell(double value)
    {
        return MathHelper.func_76128_c(value * SCALE);
    }

    public AxisAlignedBB bounds()
    {
        return bounds;
    }

    public boolean intersects(AxisAlignedBB query)
    {
        // Queries that miss the union bounds return false without touching the grid.
        if (bounds == null || !bounds.func_72326_a(query))
            return false;

        // Without a grid, every box is tested in list order.
        if (offsets == null)
        {
            for (AxisAlignedBB box : boxes)
                if (box.func_72326_a(query))
                    return true;
            return false;
        }

        // Clamps the query's cells to the grid so a query reaching past the bounds reads only
        // existing cells.
        int ax = Math.max(0, cell(query.field_72340_a) - minX);
        int bx = Math.min(nx - 1, cell(query.field_72336_d) - minX);
        int ay = Math.max(0, cell(query.field_72338_b) - minY);
        int by = Math.min(ny - 1, cell(query.field_72337_e) - minY);
        int az = Math.max(0, cell(query.field_72339_c) - minZ);
        int bz = Math.min(nz - 1, cell(query.field_72334_f) - minZ);
        for (int z = az; z <= bz; z++)
            for (int y = ay; y <= by; y++)
                for (int x = ax; x <= bx; x++)
                {
                    int index = (z * ny + y) * nx + x;
                    // A box listed in several cells may be tested more than once; the first
                    // overlap returns at once.
                    for (int a = offsets[index]; a < offsets[index + 1]; a++)
                        if (boxes.get(references[a]).func_72326_a(query))
                            return true;
                }
        // Oversized boxes are absent from the grid, so each query tests them all.
        for (int a : oversized)
            if (boxes.get(a).func_72326_a(query))
                return true;
        return false;
    }

    /** Adds the boxes intersecting the query to output and returns how many boxes were examined. */
    public int addIntersecting(AxisAlignedBB query, java.util.List<AxisAlignedBB> output)
    {
        if (bounds == null || !bounds.func_72326_a(query))
            return 0;

        // When the query encloses the whole bounds on every axis, every box is added without a
        // test and 0 is returned as the examined count.
        if (query.field_72340_a <= bounds.field_72340_a && query.field_72338_b <= bounds.field_72338_b
                && query.field_72339_c <= bounds.field_72339_c && query.field_72336_d >= bounds.field_72336_d
                && query.field_72337_e >= bounds.field_72337_e && query.field_72334_f >= bounds.field_72334_f)
        {
            output.addAll(boxes);
            return 0;
        }

        // The linear scan counts every box as examined.
        if (offsets == null)
        {
            for (AxisAlignedBB box : boxes)
                if (box.func_72326_a(query))
                    output.add(box);
            return boxes.size();
        }

        int ax = Math.max(0, cell(query.field_72340_a) - minX);
        int bx = Math.min(nx - 1, cell(query.field_72336_d) - minX);
        int ay = Math.max(0, cell(query.field_72338_b) - minY);
        int by = Math.min(ny - 1, cell(query.field_72337_e) - minY);
        int az = Math.max(0, cell(query.field_72339_c) - minZ);
        int bz = Math.min(nz - 1, cell(query.field_72334_f) - minZ);

        // visited stops a box in several cells from being tested or counted twice; matches
        // collects hits by index so output follows list order, not the order of the cell walk.
        java.util.BitSet visited = new java.util.BitSet();
        java.util.BitSet matches = new java.util.BitSet();
        int examined = 0;
        for (int z = az; z <= bz; z++)
            for (int y = ay; y <= by; y++)
                for (int x = ax; x <= bx; x++)
                {
                    int index = (z * ny + y) * nx + x;
                    for (int a = offsets[index]; a < offsets[index + 1]; a++)
                    {
                        int pieceIndex = references[a];
                        if (!visited.get(pieceIndex))
                        {
                            visited.set(pieceIndex);
                            // Counts distinct boxes tested: a box spanning 3 cells adds 1, not 3.
                            examined++;
                            if (boxes.get(pieceIndex).func_72326_a(query))
                                matches.set(pieceIndex);
                        }
                    }
                }

        // Oversized indices never appear in references, so they need no visited check.
        for (int pieceIndex : oversized)
        {
            examined++;
            if (boxes.get(pieceIndex).func_72326_a(query))
                matches.set(pieceIndex);
        }

        // Walks the set bits from lowest to highest, appending matches in ascending list index.
        for (int pieceIndex = matches.nextSetBit(0); pieceIndex >= 0; pieceIndex = matches.nextSetBit(pieceIndex + 1))
            output.add(boxes.get(pieceIndex));
        return examined;
    }
}
