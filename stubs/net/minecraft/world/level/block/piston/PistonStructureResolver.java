// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/** Collects the line of blocks a piston at pistonPos would push (or pull) along a direction. */
public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final BlockPos pistonPos, startPos;
    private final boolean extending;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>(), toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction facing, boolean extending) {
        this.level = level; this.pistonPos = pistonPos; this.extending = extending;
        this.pushDirection = extending ? facing : facing.getOpposite();
        this.startPos = extending ? pistonPos.relative(facing) : pistonPos.relative(facing, 2);
    }
    /**
     * This walks one straight line only. Unlike the game, slime and honey blocks drag no side
     * blocks along, and a pull moves at most a single block.
     */
    public boolean resolve() {
        toPush.clear(); toDestroy.clear();
        BlockPos at = startPos;
        for (int n = 0; ; n++) {
            BlockState state = level.getBlockState(at);
            if (state.isAir() || at.equals(pistonPos)) return true;
            PushReaction r = state.getPistonPushReaction();
            if (r == PushReaction.DESTROY) { if (extending) toDestroy.add(at); return true; }
            if (r == PushReaction.BLOCK || state.getDestroySpeed(level, at) < 0 || level.isOutsideBuildHeight(at)) return at.equals(startPos) && !extending;
            if (n >= MAX_PUSH_DEPTH) return false;
            toPush.add(at);
            if (!extending) return true;
            at = at.relative(pushDirection);
        }
    }
    public Direction getPushDirection() { return pushDirection; }
    public List<BlockPos> getToPush() { return toPush; }
    public List<BlockPos> getToDestroy() { return toDestroy; }
}
