/*
 * Rejects a seat move unless it runs on the server thread and every listed position is loaded and
 * holds no NativeSeatBlock. It returns normally only when all positions pass, and an empty
 * collection passes.
 */
package com.evmevel.neoforge.seating;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class NativeSeatCapture {
    public static void requireStandalone(ServerLevel level, Iterable<BlockPos> positions) {
        if (!level.getServer().isSameThread()) throw new IllegalStateException("Seat capture thread");
        for (BlockPos pos : positions) {
            if (!NativeSeatBlock.loaded(level, pos))
                throw new IllegalArgumentException("Load the complete seat before moving it");
            if (level.getBlockState(pos).getBlock() instanceof NativeSeatBlock)
                throw new IllegalArgumentException("Stationary seats must remain native world blocks");
        }
    }

    private NativeSeatCapture() {}
}
