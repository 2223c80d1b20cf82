/*
 * Runs after LevelChunk.setBlockState returns and, for chunks of a server level, passes the
 * position with the previous and new states to NativeFluidSponge.observe.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.fluid.NativeFluidSponge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class ContainedFluidChunkMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void evmevel$fluidChanged(
        BlockPos pos, BlockState after, boolean moving,
        CallbackInfoReturnable<BlockState> result) {
        // The method's return value is the earlier state; a null return is skipped, so observe
        // always receives a non-null before.
        BlockState before = result.getReturnValue();
        // Chunks whose level is not a ServerLevel, such as client chunks, are ignored.
        if (before != null && ((LevelChunk) (Object) this).getLevel() instanceof ServerLevel level) {
            NativeFluidSponge.observe(level, pos, before, after);
        }
    }
}
