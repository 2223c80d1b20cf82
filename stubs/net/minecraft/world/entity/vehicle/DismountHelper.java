// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.Direction;

public class DismountHelper {
    public static boolean isBlockFloorValid(double height) { return !Double.isInfinite(height) && height < 1.0; }
    /** Height of the floor at pos (its collision top), or negative infinity when there is none. */
    public static double getFloorHeight(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        var shape = level.getBlockState(pos).getCollisionShape(level, pos);
        return shape.isEmpty() ? Double.NEGATIVE_INFINITY : shape.max(Direction.Axis.Y);
    }
    public static boolean canDismountTo(net.minecraft.world.level.CollisionGetter level, net.minecraft.world.phys.Vec3 at, net.minecraft.world.entity.LivingEntity rider, net.minecraft.world.entity.Pose pose) {
        net.minecraft.world.phys.AABB box = rider.getDimensions(pose).makeBoundingBox(at);
        return level.getWorldBorder().isWithinBounds(box) && level.noCollision(rider, box);
    }
    /** Standing point on the block at pos if the entity's box fits there, else null. */
    public static net.minecraft.world.phys.Vec3 findSafeDismountLocation(net.minecraft.world.entity.EntityType<?> type, net.minecraft.world.level.CollisionGetter level, net.minecraft.core.BlockPos pos, boolean ignoreFloor) {
        double floor = getFloorHeight(level, pos);
        // Here the flag skips the floor check; Minecraft's version always requires a valid floor
        // and uses the flag to refuse dangerous blocks.
        if (!ignoreFloor && !isBlockFloorValid(floor)) return null;
        if (Double.isInfinite(floor)) floor = 0;
        net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(pos.getX() + 0.5, pos.getY() + floor, pos.getZ() + 0.5);
        net.minecraft.world.phys.AABB box = type.getDimensions().makeBoundingBox(at);
        return level.noCollision(box) ? at : null;
    }
    /** Offsets of the eight cells around a rider, nearest to the given side first. */
    public static int[][] offsetsForDirection(Direction d) {
        Direction right = d.getClockWise(), left = right.getOpposite(), back = d.getOpposite();
        return new int[][] {
            {right.getStepX(), right.getStepZ()}, {left.getStepX(), left.getStepZ()},
            {back.getStepX() + right.getStepX(), back.getStepZ() + right.getStepZ()}, {back.getStepX() + left.getStepX(), back.getStepZ() + left.getStepZ()},
            {d.getStepX() + right.getStepX(), d.getStepZ() + right.getStepZ()}, {d.getStepX() + left.getStepX(), d.getStepZ() + left.getStepZ()},
            {back.getStepX(), back.getStepZ()}, {d.getStepX(), d.getStepZ()}
        };
    }
}
