// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface SignalGetter extends BlockGetter {
    default int getDirectSignal(BlockPos pos, Direction side) { return getBlockState(pos).getDirectSignal(this, pos, side); }
    default int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) { best = Math.max(best, getDirectSignal(pos.relative(d), d)); if (best >= 15) break; }
        return best;
    }
    default int getSignal(BlockPos pos, Direction side) {
        BlockState state = getBlockState(pos);
        int own = state.getSignal(this, pos, side);
        return state.shouldCheckWeakPower(this, pos, side) ? Math.max(own, getDirectSignalTo(pos)) : own;
    }
    default boolean hasSignal(BlockPos pos, Direction side) { return getSignal(pos, side) > 0; }
    default boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (getSignal(pos.relative(d), d) > 0) return true;
        return false;
    }
    default int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) { best = Math.max(best, getSignal(pos.relative(d), d)); if (best >= 15) break; }
        return best;
    }
    /**
     * Ignores diodesOnly and just returns getSignal, unlike Minecraft, which reads only diodes
     * when diodesOnly is set and otherwise the direct signal of signal sources.
     */
    default int getControlInputSignal(BlockPos pos, Direction side, boolean diodesOnly) { return getSignal(pos, side); }
}
