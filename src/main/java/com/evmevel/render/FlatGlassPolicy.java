/*
 * Packs a flat glass pane's rotation, depth slot and size into block metadata and unpacks it
 * again. It also picks poses for placement and for diagonal endpoints. Pose gives its 0.25-thick
 * box through coordinate, using the same axis order as FlatGlassGeometry.Box.
 */
package com.evmevel.render;

/// Shared metadata and placement rules for one planar glass pane.
public final class FlatGlassPolicy
{
    public static final class Pose
    {
        public final boolean rotated;
        public final int depth;
        public final int size;

        public Pose(boolean rotated, int depth, int size)
        {
            if (depth < 0 || depth > 2 || size < 0 || size > 2)
            {
                throw new IllegalArgumentException("Flat glass pose");
            }
            this.rotated = rotated;
            this.depth = depth;
            this.size = size;
        }

        public int metadata()
        {
            // Depth 0 uses values 0 to 5, with rotation in bit 0 and size above it; depths 1 and 2
            // give 6–7 and 8–9.
            return this.depth == 0 ? (this.rotated ? 1 : 0) | this.size << 1
                    : 4 + this.depth * 2 + (this.rotated ? 1 : 0);
        }

        public double coordinate(int axis)
        {
            // Rotated panes run along Z, with the depth offset counted from the high X side.
            double start = PanelDepthPolicy.start(this.depth) / 16.0;
            switch (axis)
            {
            case 0:
                return this.rotated ? 1.0 - start - 0.25 : 0.0;
            case 1:
                return 0.0;
            case 2:
                return this.rotated ? 0.0 : start;
            case 3:
                return this.rotated ? 1.0 - start : 1.0;
            case 4:
                return 1.0;
            case 5:
                return this.rotated ? 1.0 : start + 0.25;
            default:
                throw new IndexOutOfBoundsException();
            }
        }
    }

    private FlatGlassPolicy()
    {
    }

    public static Pose metadata(int meta)
    {
        // Values from 10 up read as depth 0, and the decoded size is only ever 0 or 1.
        int size = meta < 6 ? meta >> 1 & 3 : 1;
        int depth = meta >= 6 && meta < 10 ? (meta - 4) / 2 : 0;
        return new Pose((meta & 1) != 0, depth, size < 3 ? Math.min(size, 1) : 1);
    }

    /**
     * Picks the slot whose start is nearest sourceX, in the same units as start; ties keep the
     * lower depth.
     */
    public static int endpointDepth(double sourceX)
    {
        int best = 0;
        double bestDistance = Double.POSITIVE_INFINITY;

        for (int depth = 0; depth <= 2; ++depth)
        {
            double distance = Math.abs(PanelDepthPolicy.start(depth) - sourceX);
            if (distance < bestDistance)
            {
                best = depth;
                bestDistance = distance;
            }
        }
        return best;
    }

    /// Resolves a placed pane, using the inherited rotation when it is 0 or 1 and the fallback when -1.
    public static Pose placement(boolean horizontal, int rotated, float hitX, float hitZ)
    {
        if (rotated < -1 || rotated > 1)
        {
            throw new IllegalArgumentException("Glass plane inheritance");
        }
        // A value of -1 falls back to horizontal. Rotated panes flip hitX so that depth counts
        // from the same side as coordinate.
        boolean isRotated = rotated < 0 ? horizontal : rotated != 0;
        float localX = isRotated ? 1.0F - hitX : hitZ;
        return new Pose(isRotated, PanelDepthPolicy.fromHit(localX), 1);
    }

    /// Picks the pane pose at a diagonal endpoint, swapping depths 1 and 2 for opposite facings.
    public static Pose diagonalEndpoint(int facing, double sourceZ)
    {
        boolean rotated = facing == 4 || facing == 5;
        int depth = endpointDepth(sourceZ);
        // Only facings 2 and 5 keep the depth; every other facing swaps depths 1 and 2.
        if (facing != (rotated ? 5 : 2))
        {
            depth = depth == 1 ? 2
                    : depth == 2 ? 1 : 0;
        }
        return new Pose(rotated, depth, 1);
    }
}
