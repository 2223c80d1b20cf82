/*
 * Answers whether a query box overlaps any box in a fixed list, using a grid of half-block cells
 * built once in the constructor. Each cell lists the indices of the boxes touching it, stored as a
 * prefix-sum offsets array plus one flat references array. Boxes spanning more than MAX_BOX_CELLS
 * cells go to a separate oversized list that every query scans. When the list is empty, the grid
 * would be too large, or the references would exceed their budget, the arrays stay null and
 * queries test every box in turn. Overlap is strict, so boxes that only share a face do not count.
 */
package com.evmevel.canopy;

/** Uniform half-block grid over boxes; boxes covering too many cells are checked separately. */
public final class CanopyBoundsIndex
{
    /**
     * Cells are 1/SCALE blocks wide; cell() multiplies by this before flooring.
     */
    private static final double SCALE = 2;
    /**
     * Caps each axis and also the total cell count at 262144.
     */
    private static final int MAX_CELLS = 256 * 256 * 4;
    private static final int MAX_REFERENCES = 4000000;
    private static final int MAX_BOX_CELLS = 512;

    private final java.util.List<CanopyPhysics.Box> boxes;
    private final CanopyPhysics.Box bounds;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int nx;
    private final int ny;
    private final int nz;
    private final int[] offsets;
    private final int[] references;
    private final int[] oversized;

    public CanopyBoundsIndex(java.util.List<CanopyPhysics.Box> boxes)
    {
        // Copies into an unmodifiable list, so later changes to the caller's list cannot shift the
        // indices held in references.
        this.boxes = java.util.Collections.unmodifiableList(new java.util.ArrayList<CanopyPhysics.Box>(boxes));

        if (boxes.isEmpty())
        {
            bounds = null;
            // Empty input leaves bounds null, which makes every query return false before any
            // array is read.
            minX = minY = minZ = nx = ny = nz = 0;
            oversized = null;
            references = null;
            offsets = null;
            return;
        }

        CanopyPhysics.Box first = boxes.get(0);
        double x0 = first.minX, y0 = first.minY, z0 = first.minZ;
        double x1 = first.maxX, y1 = first.maxY, z1 = first.maxZ;

        // Grows the union of all boxes, starting from the first, to get the overall bounds and the
        // grid origin.
        for (int a = 1; a < boxes.size(); a++)
        {
            CanopyPhysics.Box b = boxes.get(a);
            x0 = Math.min(x0, b.minX);
            y0 = Math.min(y0, b.minY);
            z0 = Math.min(z0, b.minZ);
            x1 = Math.max(x1, b.maxX);
            y1 = Math.max(y1, b.maxY);
            z1 = Math.max(z1, b.maxZ);
        }

        bounds = new CanopyPhysics.Box(x0, y0, z0, x1, y1, z1);

        minX = cell(x0);
        minY = cell(y0);
        minZ = cell(z0);
        // Cell ranges are inclusive: x0 = -0.2 and x1 = 1.3 give cells -1 and 2, so minX = -1 and
        // nx = 4.
        nx = cell(x1) - minX + 1;
        ny = cell(y1) - minY + 1;
        nz = cell(z1) - minZ + 1;

        // Each axis is checked before the long product, so a huge or non-positive axis disables
        // the grid before any multiplication.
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

        // One extra slot: cell i's count goes into counts[i + 1], so after the prefix sum
        // counts[i] is where cell i starts and counts[i + 1] where it ends.
        int[] counts = new int[(int) count + 1];
        int[] oversizedHits = new int[16];
        int oversizedCount = 0;
        int totalReferences = 0;
        boolean referenceBudgetExceeded = false;

        for (int a = 0; a < boxes.size(); a++)
        {
            CanopyPhysics.Box box = boxes.get(a);
            int ax = cell(box.minX) - minX;
            int bx = cell(box.maxX) - minX;
            int ay = cell(box.minY) - minY;
            int by = cell(box.maxY) - minY;
            int az = cell(box.minZ) - minZ;
            int bz = cell(box.maxZ) - minZ;
            long coveredCells = (long) (bx - ax + 1) * (by - ay + 1) * (bz - az + 1);

            // Oversized boxes are recorded only by index and left out of the grid; indices are
            // appended in increasing order, which the second pass relies on.
            if (coveredCells > MAX_BOX_CELLS)
            {
                if (oversizedCount == oversizedHits.length)
                {
                    oversizedHits = java.util.Arrays.copyOf(oversizedHits, oversizedHits.length * 2);
                }
                oversizedHits[oversizedCount++] = a;
                continue;
            }

            // Going over the reference budget abandons the grid entirely instead of indexing only
            // part of the boxes.
            if (totalReferences + coveredCells > MAX_REFERENCES)
            {
                referenceBudgetExceeded = true;
                break;
            }
            totalReferences += (int) coveredCells;

            // Cell index runs x fastest, then y, then z.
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

        // Example: two cells where box 0 covers both and box 1 covers cell 1 give counts [0, 1,
        // 2], then offsets [0, 1, 3], so cell 0 owns references[0..1) and cell 1 owns
        // references[1..3).
        offsets = counts;
        references = new int[totalReferences];
        oversized = java.util.Arrays.copyOf(oversizedHits, oversizedCount);
        // cursor starts as a copy of the offsets and advances as each cell is filled, leaving
        // offsets intact; the example above yields references [0, 0, 1].
        int[] cursor = counts.clone();
        int largeCursor = 0;

        for (int a = 0; a < boxes.size(); a++)
        {
            // Because oversized is sorted ascending, one cursor compared against a skips exactly
            // the boxes the counting pass left out, so the writes fill references to
            // totalReferences.
            if (largeCursor < oversizedCount && oversized[largeCursor] == a)
            {
                largeCursor++;
                continue;
            }

            CanopyPhysics.Box box = boxes.get(a);
            int ax = cell(box.minX) - minX;
            int bx = cell(box.maxX) - minX;
            int ay = cell(box.minY) - minY;
            int by = cell(box.maxY) - minY;
            int az = cell(box.minZ) - minZ;
            int bz = cell(box.maxZ) - minZ;

            for (int z = az; z <= bz; z++)
                for (int y = ay; y <= by; y++)
                    for (int x = ax; x <= bx; x++)
                    {
                        int cellIndex = (z * ny + y) * nx + x;
                        references[cursor[cellIndex]++] = a;
                    }
        }
    }

    private static int cell(double value)
    {
        // Floors rather than truncating so negative coordinates land correctly: -0.2 maps to cell
        // -1 and 1.3 to cell 2.
        return (int) Math.floor(value * SCALE);
    }

    public CanopyPhysics.Box bounds()
    {
        return bounds;
    }

    /**
     * Rough memory estimate: 128 bytes for the object, 72 per box, and for each non-null array a
     * 16-byte header plus 4 bytes per int.
     */
    public long retainedBytes()
    {
        return 128 + 72L * boxes.size()
                + (offsets == null ? 0 : 16L + 4L * offsets.length)
                + (references == null ? 0 : 16L + 4L * references.length)
                + (oversized == null ? 0 : 16L + 4L * oversized.length);
    }

    public boolean intersects(CanopyPhysics.Box query)
    {
        return intersects(query.minX, query.minY, query.minZ, query.maxX, query.maxY, query.maxZ);
    }

    public boolean intersects(double qx0, double qy0, double qz0, double qx1, double qy1, double qz1)
    {
        // The bounds test rejects queries outside all boxes before any array is touched.
        if (bounds == null || !intersects(bounds, qx0, qy0, qz0, qx1, qy1, qz1))
            return false;

        // offsets is null when the grid was not built, and oversized is then null too, so this
        // scan must come before the grid path.
        if (offsets == null)
        {
            for (int a = 0; a < boxes.size(); a++)
            {
                if (intersects(boxes.get(a), qx0, qy0, qz0, qx1, qy1, qz1))
                    return true;
            }
            return false;
        }

        // Clamps the query's cell range to the grid, so a query reaching past the bounds reads
        // only existing cells.
        int ax = Math.max(0, cell(qx0) - minX);
        int bx = Math.min(nx - 1, cell(qx1) - minX);
        int ay = Math.max(0, cell(qy0) - minY);
        int by = Math.min(ny - 1, cell(qy1) - minY);
        int az = Math.max(0, cell(qz0) - minZ);
        int bz = Math.min(nz - 1, cell(qz1) - minZ);

        for (int z = az; z <= bz; z++)
            for (int y = ay; y <= by; y++)
                for (int x = ax; x <= bx; x++)
                {
                    int cellIndex = (z * ny + y) * nx + x;
                    // A box in several cells may be tested once per cell; the first overlap
                    // returns at once.
                    for (int a = offsets[cellIndex]; a < offsets[cellIndex + 1]; a++)
                    {
                        if (intersects(boxes.get(references[a]), qx0, qy0, qz0, qx1, qy1, qz1))
                            return true;
                    }
                }

        // Oversized boxes never appear in references, so they are checked here after the grid.
        for (int a : oversized)
        {
            if (intersects(boxes.get(a), qx0, qy0, qz0, qx1, qy1, qz1))
                return true;
        }

        return false;
    }

    private static boolean intersects(CanopyPhysics.Box a, double x0, double y0, double z0,
            double x1, double y1, double z1)
    {
        // Strict comparisons: a box with maxX = 1 and one with minX = 1 do not intersect.
        return a.minX < x1 && a.maxX > x0 && a.minY < y1 && a.maxY > y0 && a.minZ < z1 && a.maxZ > z0;
    }

    public static boolean intersects(CanopyPhysics.Box a, CanopyPhysics.Box b)
    {
        return a.minX < b.maxX && a.maxX > b.minX && a.minY < b.maxY && a.maxY > b.minY
                && a.minZ < b.maxZ && a.maxZ > b.minZ;
    }
}
