/*
 * Reads the chair's collision boxes and seat point from assembly.json and two grip pivots from
 * rig.json at class initialisation, then precomputes a shape for each horizontal facing, height
 * level 0 to 3 and part. Points are given in the north-facing frame relative to the root's lower
 * corner; turn rotates them to a facing and height squeezes them for lower levels. grip applies
 * the reverse rotation to a ray and tests it against small boxes around the two grips.
 */
package com.evmevel.neoforge.seating;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeAdvancedChairGeometry {
    private record Box(Vec3 min, Vec3 max) {}
    private record Data(Vec3 cushion, List<Box> boxes) {}
    /**
     * CELLS is the part count and also the second grip number, so the grip loop covers grips 3 and
     * 4.
     */
    static final int ROOT = 0, UPPER = 1, LEFT = 2, RIGHT = 3, CELLS = 4;
    /**
     * Field order matters: SOURCE initialises before SHAPES, whose builder reads it.
     */
    private static final Data SOURCE = load();
    private static final List<Vec3> GRIPS = loadGrips();

    /** Pivot of grip 3 or 4 from the rig, pushed back by an eightieth of a block per armrest level. */
    public static Vec3 gripPivot(int index, int level) { return GRIPS.get(index - RIGHT).add(0, 0, -level / 80.0); }

    /** A grip index and the hit on it. */
    record GripHit(int index, BlockHitResult hit) {}

    /** The grip nearest to the ray start, or null when none is hit or the hit lies outside the clicked block. */
    static GripHit grip(NativeChairEntity owner, Direction facing, BlockPos clicked, Vec3 start, Vec3 end) {
        Vec3 origin = Vec3.atLowerCornerOf(owner.getBlockPos());
        // The ray is brought into the chair's unrotated frame...
        Direction inverse = facing == Direction.WEST ? Direction.EAST
                : facing == Direction.EAST ? Direction.WEST : facing;
        Vec3 a = turn(start.subtract(origin), inverse), b = turn(end.subtract(origin), inverse);
        GripHit nearest = null; double best = Double.POSITIVE_INFINITY;
        for (int grip = RIGHT; grip <= CELLS; grip++) {
            Vec3 pivot = gripPivot(grip, owner.armrestLevel(grip));
            // The grip box is 0.08 wide and 0.094 deep and runs from 0.03 below to 0.15 above the
            // pivot, both heights squeezed by pilot height like the collision shapes.
            AABB plane = new AABB(pivot.x - 0.04, height(pivot.y - 0.03, owner.pilotHeight()), pivot.z - 0.047,
                    pivot.x + 0.04, height(pivot.y + 0.15, owner.pilotHeight()), pivot.z + 0.047);
            var hit = plane.clip(a, b);
            // ...and the hit point is turned back to world orientation.
            if (hit.isEmpty()) continue; Vec3 point = turn(hit.get(), facing).add(origin);
            double distance = point.distanceToSqr(start);
            if (distance >= best) continue;
            // The hit face is always UP.
            best = distance; nearest = new GripHit(grip, new BlockHitResult(point, Direction.UP, BlockPos.containing(point), false));
        }
        // Only the nearest hit is compared with the clicked block, so a nearer grip in another
        // block hides one in the clicked block.
        return nearest != null && nearest.hit().getBlockPos().equals(clicked) ? nearest : null;
    }

    private static List<Vec3> loadGrips() {
        String path = "/assets/evmevel/cockpits/chair_siderests/rig.json";
        try (var input = NativeAdvancedChairGeometry.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalStateException("Missing authored chair rig");
            var parts = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(input, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("parts");
            // Only the first two parts are read; gripPivot maps grip 3 to entry 0 and grip 4 to
            // entry 1.
            return List.of(vec(parts.get(0).getAsJsonObject().getAsJsonArray("pivot")),
                    vec(parts.get(1).getAsJsonObject().getAsJsonArray("pivot")));
        } catch (java.io.IOException failure) { throw new ExceptionInInitializerError(failure); }
    }
    private static final VoxelShape[][][] SHAPES = shapes();

    /**
     * Above the join at 0.4625, y drops by (3 − level)/8; below it, y is scaled linearly so 0
     * stays 0 and the two pieces meet. Level 3 leaves y unchanged, while level 0 maps 0.4625 to
     * 0.0875 and 1.0 to 0.625.
     */
    public static double height(double y, int level) {
        double join = 0.4625, eighth = (3 - level) / 8.0;
        return y >= join ? y - eighth : y * (join - eighth) / join;
    }

    public static Vec3 cushion(Direction facing, int level) {
        Vec3 point = SOURCE.cushion();
        return turn(new Vec3(point.x, height(point.y, level), point.z), facing);
    }

    static BlockPos offset(int part, Direction facing) {
        return part == UPPER ? BlockPos.ZERO.above() : part == LEFT ? BlockPos.ZERO.relative(facing.getCounterClockWise()) : part == RIGHT ? BlockPos.ZERO.relative(facing.getClockWise()) : BlockPos.ZERO;
    }

    /**
     * level and part must each lie in 0 to 3, or the lookup throws.
     */
    static VoxelShape shape(Direction facing, int level, int part) { return SHAPES[facing.get2DDataValue()][level][part]; }

    /**
     * Rotates about the cell's vertical centre line, with north as identity; facing east, (0.2, y,
     * 0.1) becomes (0.9, y, 0.2).
     */
    static Vec3 turn(Vec3 point, Direction facing) {
        return switch (facing) { case EAST -> new Vec3(1 - point.z, point.y, point.x); case SOUTH -> new Vec3(1 - point.x, point.y, 1 - point.z); case WEST -> new Vec3(point.z, point.y, 1 - point.x); default -> point; };
    }

    private static VoxelShape[][][] shapes() {
        VoxelShape[][][] result = new VoxelShape[4][4][4];
        for (Direction facing : Direction.Plane.HORIZONTAL) for (int level = 0; level < 4; level++) for (int part = 0; part < CELLS; part++) {
            BlockPos offset = offset(part, facing); VoxelShape shape = Shapes.empty();
            for (Box source : SOURCE.boxes()) {
                Vec3 a = turn(source.min(), facing), b = turn(source.max(), facing);
                // Each box is rotated, shifted into the part's cell by subtracting its offset,
                // clipped to 0 to 1 and dropped when empty. At level 3, a box spanning y 0.2 to
                // 1.4 gives 0.2 to 1 in the root and 0 to 0.4 in the upper cell.
                double x0 = Math.max(0, Math.min(a.x, b.x) - offset.getX()), z0 = Math.max(0, Math.min(a.z, b.z) - offset.getZ());
                double x1 = Math.min(1, Math.max(a.x, b.x) - offset.getX()), z1 = Math.min(1, Math.max(a.z, b.z) - offset.getZ());
                double y0 = Math.max(0, height(a.y, level) - offset.getY()), y1 = Math.min(1, height(b.y, level) - offset.getY());
                if (x1 > x0 && y1 > y0 && z1 > z0) shape = Shapes.or(shape, Shapes.box(x0, y0, z0, x1, y1, z1));
            }
            result[facing.get2DDataValue()][level][part] = shape.optimize();
        }
        return result;
    }

    /**
     * A missing resource fails class initialisation, and an IOException is rethrown as
     * ExceptionInInitializerError.
     */
    private static Data load() {
        String path = "/assets/evmevel/cockpits/chair_siderests/assembly.json";
        try (var input = NativeAdvancedChairGeometry.class.getResourceAsStream(path)) {
            if (input == null) throw new IllegalStateException("Missing authored chair geometry");
            var json = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(input, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject(); var array = new ArrayList<Box>();
            for (var value : json.getAsJsonArray("collision_boxes")) { var box = value.getAsJsonObject(); array.add(new Box(vec(box.getAsJsonArray("min")), vec(box.getAsJsonArray("max")))); }
            return new Data(vec(json.getAsJsonArray("seat_position_blocks")), List.copyOf(array));
        } catch (java.io.IOException failure) { throw new ExceptionInInitializerError(failure); }
    }

    private static Vec3 vec(com.google.gson.JsonArray value) { return new Vec3(value.get(0).getAsDouble(), value.get(1).getAsDouble(), value.get(2).getAsDouble()); }
    private NativeAdvancedChairGeometry() {}
}
