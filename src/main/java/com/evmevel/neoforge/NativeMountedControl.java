/*
 * Default behaviour for controls that hang on a neighbouring block. Implementers supply the power
 * state and support direction, and the defaults derive survival, redstone output and breaking from
 * them.
 */
package com.evmevel.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared behaviour of controls mounted on a supporting block.
 */
public interface NativeMountedControl {
    boolean isMomentary();

    default int defaultPowerLeverSize() {
        return -1;
    }

    default boolean isTwinPowerLever() {
        return false;
    }

    boolean powered(BlockState state);

    BlockState withPowered(BlockState state, boolean powered);

    Direction supportDirection(BlockState state);

    default boolean supported(BlockState state, LevelReader level, BlockPos pos) {
        Direction support = supportDirection(state);
        BlockPos supportPos = pos.relative(support);
        // An unloaded support chunk counts as unsupported, so callers check loading first to avoid
        // dropping controls at chunk borders.
        return level.hasChunkAt(supportPos)
                && level.getBlockState(supportPos).isFaceSturdy(level, supportPos, support.getOpposite());
    }

    default int physicalSignal(BlockState state, BlockGetter level, BlockPos pos) {
        if (!powered(state)) return 0;
        // A powered control gives its tile's output level only when local redstone is enabled and
        // 0 otherwise; without such a tile it gives full strength 15.
        return level.getBlockEntity(pos) instanceof NativeBinaryControlBlockEntity tile
                ? (tile.localRedstone() ? tile.getOutputLevel() : 0) : 15;
    }

    default void dropUnsupported(BlockState state, ServerLevel level, BlockPos pos) {
        // Skips unloaded positions and ones already holding another block, so a repeated call does
        // not drop twice.
        if (!level.hasChunkAt(pos) || level.getBlockState(pos).getBlock() != this) return;
        Block.dropResources(state, level, pos, level.getBlockEntity(pos));
        level.removeBlock(pos, false);
    }
}
