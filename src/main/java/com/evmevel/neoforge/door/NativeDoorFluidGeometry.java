/*
 * Derives a thin vertical slab for a door's closing plane and the solid boxes of its collision
 * shape within one block, then packs both into a NativeFluidVolume. plane places a 0.125-thick
 * slab for a horizontal facing. build asks NativeDoorGeometry for the shape boxes, clips each to
 * the unit cube and passes them, the slab's side test and its cut positions to
 * NativeFluidVolume.build.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.fluid.NativeFluidVolume;
import com.evmevel.persistence.SpaceDoorData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class NativeDoorFluidGeometry {
    public record Plane(int x, int y, int z, double near, double far) {
        public Plane(int x, int z, double near, double far) { this(x, 0, z, near, far); }
        /**
         * Projects the point on the normal and compares it with the slab middle: with normal
         * (0,0,1), near .4 and far .5, a point at z .3 gives side 0 and one at z .6 gives side 1.
         */
        public int side(double px, double py, double pz) {
            return px * x + py * y + pz * z < (near + far) / 2 ? 0 : 1;
        }
        /**
         * Always includes 0.5, plus near and far divided by the normal component when the result
         * lies strictly inside (0, 1). Near .7 and far .825 with normal 1 give {0.5, .7, .825};
         * with normal -1 both results are negative and only 0.5 remains.
         */
        private double[] cuts(int normal) {
            List<Double> cuts = new ArrayList<>();
            cuts.add(0.5);
            if (normal != 0) for (double edge : new double[]{near, far}) {
                double cut = edge / normal;
                if (cut > 0 && cut < 1) cuts.add(cut);
            }
            return cuts.stream().mapToDouble(Double::doubleValue).toArray();
        }
        public double[][] cuts() { return new double[][]{cuts(x), cuts(y), cuts(z)}; }
    }
    public record Snapshot(Plane plane, NativeFluidVolume volume) {}

    private NativeDoorFluidGeometry() {}

    public static Plane plane(NativeDoorSettings settings, Direction face) {
        // Only horizontal facings have a step in x or z, so vertical faces are refused.
        if (face.getAxis() == Direction.Axis.Y) throw new IllegalArgumentException("Ordinary opening facing");
        SpaceDoorData door = settings.door();
        int x = face.getStepX();
        int z = face.getStepZ();
        // For a hinged, non-sliding south face (x 0, z 1) the centre is 0.5 + .3275 plus the
        // door's position offset, and the slab spans centre ± 0.0625.
        double center = x * .5 + 0 + z * .5 + (door.sliding ? 0 : .3275)
                + SpaceDoorData.positionOffset(door.sliding, door.framed, door.hinges, settings.depth());
        return new Plane(x, z, center - .0625, center + .0625);
    }

    public static Snapshot build(NativeDoorSettings settings, Direction face, boolean halfOpen,
                                 boolean hingeLeft, boolean paired, int worldX, int worldY, int worldZ) {
        // The short form never uses the upper half and turns halfOpen into iris step 16, or 0 when
        // closed.
        return build(settings, face, halfOpen, hingeLeft, paired, false, halfOpen ? 16 : 0,
                worldX, worldY, worldZ);
    }

    public static Snapshot build(NativeDoorSettings settings, Direction face, boolean halfOpen,
                                 boolean hingeLeft, boolean paired, boolean upper,
                                 int irisStep, int worldX, int worldY, int worldZ) {
        Plane plane = plane(settings, face);
        List<AABB> solids = new ArrayList<>();
        for (AABB local : NativeDoorGeometry.shape(
                settings,
                face,
                halfOpen,
                hingeLeft,
                paired,
                upper,
                irisStep,
                true
        ).toAabbs()) {
            // Moving by the world origin and subtracting it again yields local coordinates clipped
            // to [0, 1]; a box from y 0.8 to 1.3 becomes 0.8 to 1.0, and boxes that clip to no
            // volume are dropped.
            AABB world = local.move(worldX, worldY, worldZ);
            double x0 = Math.max(0.0, world.minX - worldX); double y0 = Math.max(0.0, world.minY - worldY);
            double z0 = Math.max(0.0, world.minZ - worldZ); double x1 = Math.min(1.0, world.maxX - worldX);
            double y1 = Math.min(1.0, world.maxY - worldY); double z1 = Math.min(1.0, world.maxZ - worldZ);
            if (x1 > x0 && y1 > y0 && z1 > z0) solids.add(new AABB(x0, y0, z0, x1, y1, z1));
        }
        return new Snapshot(plane, NativeFluidVolume.build(solids, plane::side, plane.cuts()));
    }
}
