package com.evmevel.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Traces a ray between two points against a block's authored shape. */
public interface NativeAuthoredBlockRay {
    /**
     * The block state is passed in together with the level and the position, so an implementation
     * can trace against it directly.
     */
    BlockHitResult traceAuthored(BlockState state,BlockGetter level,BlockPos pos,
                                 Vec3 start,Vec3 end);
}
