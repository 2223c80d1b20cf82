/*
 * Computes vanilla redstone power at a position from its six neighbours. It treats any position
 * whose chunk is not loaded as giving no power, so a query never forces a chunk to load.
 */
package com.evmevel.redstone;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Vanilla redstone power at a block, read without ever loading a chunk. */
public final class LoadedRedstonePower {
    private static final EnumFacing[] SIDES = EnumFacing.values();

    private LoadedRedstonePower() {}

    public static boolean isPowered(World world, BlockPos pos) {
        return level(world, pos) > 0;
    }

    /** Strongest power any loaded neighbour gives pos; unloaded positions count as unpowered. */
    public static int level(World world, BlockPos pos) {
        // Every position is checked with func_175667_e before its state is read; an unloaded
        // target gives 0 straight away.
        if (world == null || pos == null || !world.func_175667_e(pos)) return 0;
        int result = 0;
        for (EnumFacing side : SIDES) {
            BlockPos neighbour = pos.func_177972_a(side);
            if (!world.func_175667_e(neighbour)) continue;
            IBlockState state = world.func_180495_p(neighbour);
            // Conducting blocks pass on the strongest direct power they receive.
            if (state.func_177230_c().shouldCheckWeakPower(state, world, neighbour, side)) {
                // The conducting neighbour's own six neighbours are scanned, including pos itself,
                // and the strongest power each gives toward the neighbour is taken, skipping
                // unloaded ones.
                for (EnumFacing sustainingSide : SIDES) {
                    BlockPos sustaining = neighbour.func_177972_a(sustainingSide);
                    if (world.func_175667_e(sustaining)) {
                        result = Math.max(result, world.func_180495_p(sustaining).func_185893_b(world, sustaining, sustainingSide));
                    }
                }
            } else {
                result = Math.max(result, state.func_185911_a(world, neighbour, side));
            }
            // 15 is the ceiling, so the scan stops as soon as it is reached.
            if (result >= 15) return 15;
        }
        return result;
    }
}
