/*
 * Turns a glass pane given in facing-local pixels into full-height boxes in unit block space, and
 * answers ray and side queries on them. build validates its input and adds a 4-pixel-deep main
 * slab at depth near, plus optional 4-wide front and back arms. add rotates each box for the
 * facing. The immutable Snapshot keeps the boxes, their bounds, and the facing and depth that side
 * needs.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/// World-space flat-glass pane boxes shared by tracing and rendering.
public final class FlatGlassGeometry
{
    /// The boxes of one pane in unit block coordinates, with their combined bounds.
    public static final class Snapshot
    {
        public final int facing;
        public final double near;
        public final List<Box> boxes;
        public final Box bounds;

        private Snapshot(int facing, double near, List<Box> boxes)
        {
            this.facing = facing;
            this.near = near;
            this.boxes = Collections.unmodifiableList(boxes);
            // Minimums start at 1 and maximums at 0, so the first box sets the bounds; with no
            // boxes the bounds stay inverted.
            double pane0 = 1.0;
            double pane1 = 1.0;
            double pane2 = 0.0;
            double pane3 = 0.0;

            for (Box box : boxes)
            {
                pane0 = Math.min(pane0, box.minX);
                pane1 = Math.min(pane1, box.minZ);
                pane2 = Math.max(pane2, box.maxX);
                pane3 = Math.max(pane3, box.maxZ);
            }
            this.bounds = new Box(pane0, pane1, pane2, pane3);
        }

        /**
         * Clips the segment against every box and keeps the hit nearest the start, or returns null
         * when no box is hit.
         */
        public LegacyBoxTrace.Hit trace(double startX, double startY, double startZ, double endX,
                double endY, double endZ)
        {
            LegacyBoxTrace.Hit pick = null;

            for (Box box : this.boxes)
            {
                LegacyBoxTrace.Hit hit = LegacyBoxTrace.clip(box.minX, box.minY, box.minZ, box.maxX,
                        box.maxY, box.maxZ, startX, startY, startZ, endX, endY, endZ);
                if (hit != null && (pick == null || hit.distance(startX, startY, startZ) < pick
                        .distance(startX, startY, startZ)))
                {
                    pick = hit;
                }
            }
            return pick;
        }

        /// Returns 0 when a point lies in front of the pane's middle, otherwise 1.
        public int side(double pixelX, double pixelY, double pixelZ)
        {
            // Undoes add's rotation to recover the local depth. The threshold is the slab's
            // middle, near + 2 pixels, so near 6 gives 0.5.
            double front = this.facing == 5 ? 1.0 - pixelX
                    : this.facing == 3 ? 1.0 - pixelZ
                    : this.facing == 4 ? pixelX : pixelZ;
            return front < this.near / 16.0 + 0.125 ? 0 : 1;
        }
    }

    /// A full-height box in unit block coordinates.
    public static final class Box
    {
        public final double minX;
        public final double minY;
        public final double minZ;
        public final double maxX;
        public final double maxY;
        public final double maxZ;

        /**
         * Every box spans the full height, from 0 to 1.
         */
        private Box(double minX, double minZ, double maxX, double maxZ)
        {
            this.minX = minX;
            this.minY = 0.0;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = 1.0;
            this.maxZ = maxZ;
        }

        /**
         * Axes 0 to 5 are minX, minY, minZ, maxX, maxY and maxZ; any other axis throws.
         */
        public double coordinate(int axis)
        {
            switch (axis)
            {
                case 0:
                    return this.minX;
                case 1:
                    return this.minY;
                case 2:
                    return this.minZ;
                case 3:
                    return this.maxX;
                case 4:
                    return this.maxY;
                case 5:
                    return this.maxZ;
                default:
                    throw new IndexOutOfBoundsException();
            }
        }
    }

    private FlatGlassGeometry()
    {
    }

    /// Builds one primary box plus at most one front and back arm.
    public static Snapshot build(int facing, double near, PanelCornerGeometry.FlatCorner corner)
    {
        // Capping near at 12 keeps the slab, which ends at near + 4, inside the 16-pixel block.
        if (facing < 2 || facing > 5 || !Double.isFinite(near)
                || near < 0.0 || near > 12.0)
        {
            throw new IllegalArgumentException("Ordinary glass plane");
        }

        List<Box> boxes = new ArrayList<Box>(3);
        add(boxes, facing, corner == null ? 0.0 : corner.left(),
                corner == null ? 16.0 : corner.right(), near,
                near + 4.0);

        if (corner != null && corner.frontArm != null)
        {
            // The front arm runs from depth 0 to the slab, and the back arm from the slab's back
            // to 16. With near 0 the front arm is empty, and add drops it.
            add(boxes, facing, corner.frontArm, corner.frontArm + 4.0,
                    0.0, near);
        }

        if (corner != null && corner.backArm != null)
        {
            add(boxes, facing, corner.backArm, corner.backArm + 4.0,
                    near + 4.0, 16.0);
        }
        return new Snapshot(facing, near, boxes);
    }

    /// Adds a box given in facing-local pixels, rotated into block space; empty boxes are skipped.
    private static void add(List<Box> boxes, int facing, double minX, double maxX, double minZ,
            double maxZ)
    {
        // Empty boxes are dropped, so a Snapshot may hold fewer than three boxes.
        if (maxX <= minX || maxZ <= minZ)
        {
            return;
        }

        minX /= 16.0;
        maxX /= 16.0;
        minZ /= 16.0;
        maxZ /= 16.0;

        // Facing 2 keeps the local axes, 3 turns them half round, and 4 and 5 turn them a quarter
        // turn each way. For facing 3, x 0 to 16 and depth 6 to 10 become X 0 to 1 and Z 0.375 to
        // 0.625.
        switch (facing)
        {
            case 5:
            {
                boxes.add(new Box(1.0 - maxZ, minX, 1.0 - minZ, maxX));
                break;
            }
            case 3:
            {
                boxes.add(new Box(1.0 - maxX, 1.0 - maxZ, 1.0 - minX, 1.0 - minZ));
                break;
            }
            case 4:
            {
                boxes.add(new Box(minZ, 1.0 - maxX, maxZ, 1.0 - minX));
                break;
            }
            default:
            {
                boxes.add(new Box(minX, minZ, maxX, maxZ));
                break;
            }
        }
    }
}
