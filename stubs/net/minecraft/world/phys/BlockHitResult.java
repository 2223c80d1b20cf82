// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss, inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) { this(false, location, direction, pos, inside); }
    private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        super(location); this.miss = miss; this.direction = direction; this.blockPos = pos; this.inside = inside;
    }
    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos pos) { return new BlockHitResult(true, location, direction, pos, false); }
    public BlockHitResult withDirection(Direction d) { return new BlockHitResult(miss, location, d, blockPos, inside); }
    public BlockHitResult withPosition(BlockPos p) { return new BlockHitResult(miss, location, direction, p, inside); }
    public BlockPos getBlockPos() { return blockPos; }
    public Direction getDirection() { return direction; }
    public boolean isInside() { return inside; }
    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
