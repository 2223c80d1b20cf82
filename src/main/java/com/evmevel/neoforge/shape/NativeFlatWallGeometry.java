/*
 * Builds and caches the box geometry of flat wall panels in block-local sixteenths. A panel is a
 * four-sixteenths-thick slab starting at PanelDepthPolicy.start(depth), plus optional corner arms
 * in front of or behind it. Boxes are laid out for a north-facing panel and then rotated to the
 * real facing. Straight and full profiles for every horizontal facing and depth are precomputed
 * once, and build() makes the joined variants. collision() turns box lists into VoxelShapes
 * through a shared cache keyed by the list, bounded by an estimated byte budget and evicted
 * oldest-first under a lock.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.NativeVoxelShapes;
import com.evmevel.neoforge.fluid.NativeFluidRegions;
import com.evmevel.render.PanelCornerGeometry;
import com.evmevel.render.PanelDepthPolicy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeFlatWallGeometry {
    /**
     * Cap on the summed estimated cost of all cached shapes: 8 MiB.
     */
    private static final int BUDGET = 8 * 1024 * 1024;

    /**
     * The arm and handedness fields are boxed so they can be null when a corner has no arm on that
     * side.
     */
    public record Join(Double frontArm, Double backArm,
                       Boolean frontRight, Boolean backRight,
                       boolean straightLeft, boolean straightRight) {
        public PanelCornerGeometry.FlatCorner corner() {
            return new PanelCornerGeometry.FlatCorner(
                    frontArm, backArm, frontRight, backRight, straightLeft, straightRight);
        }
    }

    public record Geometry(List<AABB> boxes,
                           AABB bounds,
                           Direction facing,
                           int depth,
                           Join join,
                           NativePanelLayout layout,
                           boolean fullDepth) implements NativeWallGeometry {
        /**
         * The shorter constructors default the layout to UNIT and fullDepth to false.
         */
        public Geometry(List<AABB> boxes, AABB bounds, Direction facing, int depth, Join join) {
            this(boxes, bounds, facing, depth, join, NativePanelLayout.UNIT);
        }

        public Geometry(List<AABB> boxes, AABB bounds, Direction facing, int depth) {
            this(boxes, bounds, facing, depth, null, NativePanelLayout.UNIT);
        }

        public Geometry(List<AABB> boxes, AABB bounds, Direction facing, int depth, Join join, NativePanelLayout layout) {
            this(boxes, bounds, facing, depth, join, layout, false);
        }

        public Geometry {
            // Copying makes boxes immutable, so the list is safe to use as a key in the shape
            // cache.
            boxes = List.copyOf(boxes);
            Objects.requireNonNull(layout);
        }

        @Override
        public boolean sameFluidGeometry(NativeWallGeometry other) {
            // Only facing, depth, fullDepth and boxes are compared; join, layout and bounds do not
            // affect fluid equality.
            return other instanceof Geometry flat
                    && facing == flat.facing
                    && depth == flat.depth
                    && fullDepth == flat.fullDepth
                    && boxes.equals(flat.boxes);
        }

        @Override
        public Geometry withLayout(NativePanelLayout next) {
            // Returns this same instance when the layout is unchanged, so callers can detect that
            // nothing changed by identity.
            return layout.equals(next) ? this : new Geometry(boxes, bounds, facing, depth, join, next, fullDepth);
        }

        @Override
        public NativeFluidRegions fluidRegions(boolean porthole) {
            // A full-depth wall fills the whole cell, so it holds no fluid regions.
            return fullDepth
                    ? NativeFluidRegions.empty()
                    : NativeFluidRegions.flat(facing, depth, porthole);
        }

        @Override
        public int side(double x, double y, double z) {
            // normal maps the point back to the north-facing frame's z: NORTH uses z, SOUTH uses
            // 1-z, EAST uses 1-x and WEST uses x.
            double normal = facing == Direction.EAST
                    ? 1.0 - x
                    : facing == Direction.SOUTH
                    ? 1.0 - z
                    : facing == Direction.WEST ? x : z;
            // The slab spans start to start+4 sixteenths, so start/16 + 2/16 is its midplane;
            // points before it are side 0 and points after it are side 1. Full-depth walls split
            // at the cell centre.
            return normal < (fullDepth ? 0.5 : PanelDepthPolicy.start(depth) / 16.0 + 0.125) ? 0 : 1;
        }
    }

    /**
     * SHAPES is read without locking. COSTS keeps insertion order, which serves as age for
     * eviction, and it is guarded together with retainedBytes by the COSTS lock.
     */
    private static final ConcurrentMap<List<AABB>, VoxelShape> SHAPES = new ConcurrentHashMap<>();
    private static final LinkedHashMap<List<AABB>, Integer> COSTS = new LinkedHashMap<>();
    private static int retainedBytes;
    private static final AABB UNIT = new AABB(0, 0, 0, 1, 1, 1);

    /**
     * Indexed by get3DDataValue()*3 + depth. Horizontal data values are 2 to 5, so slots 6 to 17
     * are filled and slots 0 to 5 stay null.
     */
    private static final Geometry[] FULL = new Geometry[18];

    private static final Geometry[] STRAIGHT = new Geometry[18];

    static {
        for (Direction facing : new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}) for (int depth = 0; depth < 3; depth++) {
            STRAIGHT[facing.get3DDataValue() * 3 + depth] = build(facing, depth, null);
            // Every full profile is the single unit box, whatever the depth.
            FULL[facing.get3DDataValue() * 3 + depth] = new Geometry(List.of(UNIT), UNIT, facing, depth, null, NativePanelLayout.UNIT, true);
        }
    }

    public static Geometry straight(Direction facing, int depth) {
        if (facing.getAxis() == Direction.Axis.Y || depth < 0 || depth > 2) throw new IllegalArgumentException("Invalid flat wall pose");
        return STRAIGHT[facing.get3DDataValue() * 3 + depth];
    }

    public static Geometry full(Direction facing, int depth) {
        // Called only for its checks: it throws on a vertical facing or a depth outside 0 to 2.
        straight(facing, depth);
        return FULL[facing.get3DDataValue() * 3 + depth];
    }

    public static Geometry build(Direction facing, int depth, PanelCornerGeometry.FlatCorner corner) {
        if (facing.getAxis() == Direction.Axis.Y || depth < 0 || depth > 2) throw new IllegalArgumentException("Invalid flat wall pose");
        double near = PanelDepthPolicy.start(depth);
        List<AABB> boxes = new ArrayList<>(3);
        // The main slab runs across the corner's left to right span, or the full 0 to 16 without a
        // corner, and from near to near+4 in depth.
        add(boxes, facing, corner == null ? 0.0 : corner.left(), corner == null ? 16.0 : corner.right(), near, near + 4.0);
        // A front arm is 4 wide and fills from the face to the slab; a back arm fills from the
        // slab's back to 16. With near = 6 and frontArm = 12, the front arm covers x 12 to 16 and
        // z 0 to 6.
        if (corner != null && corner.frontArm != null) add(boxes, facing, corner.frontArm, corner.frontArm + 4.0, 0.0, near);
        if (corner != null && corner.backArm != null) add(boxes, facing, corner.backArm, corner.backArm + 4.0, near + 4.0, 16.0);
        // bounds starts at the first box and grows to enclose every box.
        AABB bounds = boxes.getFirst();
        for (AABB box : boxes) bounds = bounds.minmax(box);
        return new Geometry(boxes, bounds, facing, depth, corner == null ? null
                : new Join(corner.frontArm, corner.backArm, corner.frontRight, corner.backRight, corner.straightLeft, corner.straightRight));
    }

    private static void add(List<AABB> boxes, Direction facing,
                            double x0, double x1, double z0, double z1) {
        // Zero-size spans are dropped; for example, a front arm when near is 0 has no depth.
        if (x1 - x0 < 1.0E-7 || z1 - z0 < 1.0E-7) return;
        // Sixteenths are scaled to unit coordinates, and every box is full height.
        AABB b = new AABB(x0 / 16.0, 0.0, z0 / 16.0, x1 / 16.0, 1.0, z1 / 16.0);
        boxes.add(rotate(b, facing));
    }

    public static AABB rotate(AABB b, Direction facing) {
        // SOUTH is a half turn and EAST and WEST are quarter turns. Under EAST, a north box x 0 to
        // 1, z 0.375 to 0.625 becomes x 0.375 to 0.625, z 0 to 1.
        return switch (facing) {
            case SOUTH -> new AABB(1 - b.maxX, b.minY, 1 - b.maxZ, 1 - b.minX, b.maxY, 1 - b.minZ);
            case EAST -> new AABB(1 - b.maxZ, b.minY, b.minX, 1 - b.minZ, b.maxY, b.maxX);
            case WEST -> new AABB(b.minZ, b.minY, 1 - b.maxX, b.maxZ, b.maxY, 1 - b.minX);
            default -> b;
        };
    }

    public static VoxelShape collision(NativeWallGeometry geometry) {
        return collision(geometry.boxes());
    }

    public static VoxelShape collision(List<AABB> boxes) {
        // Lock-free fast path; the lookup is repeated under the lock so two threads don't both
        // build and count the same shape.
        VoxelShape found = SHAPES.get(boxes);
        if (found != null) return found;
        synchronized (COSTS) {
            found = SHAPES.get(boxes);
            if (found != null) return found;
            VoxelShape built = NativeVoxelShapes.union(boxes, 8_388_352);
            // The estimate adds a fixed 256 bytes per cached entry.
            int cost = NativeVoxelShapes.retainedCost(built, boxes.size()) + 256;
            // Evict the oldest cached shapes until the new one fits the byte budget.
            while (retainedBytes + cost > BUDGET && !COSTS.isEmpty()) {
                // The first entry in insertion order is the oldest. A shape costing more than the
                // whole budget empties the cache and is still stored.
                Map.Entry<List<AABB>, Integer> oldest = COSTS.entrySet().iterator().next();
                retainedBytes -= oldest.getValue();
                SHAPES.remove(oldest.getKey());
                COSTS.remove(oldest.getKey());
            }
            COSTS.put(boxes, cost);
            // The cost is recorded before the shape is published to lock-free readers.
            SHAPES.put(boxes, built);
            retainedBytes += cost;
            return built;
        }
    }

    private NativeFlatWallGeometry() {}
}
