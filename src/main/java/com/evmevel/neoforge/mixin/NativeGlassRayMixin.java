/*
 * Intercepts BlockGetter.clipWithInteractionOverride so that blocks implementing
 * NativeAuthoredBlockRay compute their own hit result against the ray. Every other block, and any
 * authored block whose shape is empty, falls through to the vanilla clip.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.NativeAuthoredBlockRay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets an authored block with a non-empty shape trace the ray hit itself
 * instead of using the vanilla interaction clip.
 */
@Mixin(BlockGetter.class)
public interface NativeGlassRayMixin {
    /**
     * Injecting at HEAD with cancellable = true means that setting a return value skips the whole
     * vanilla method body.
     */
    @Inject(
            method = "clipWithInteractionOverride",
            at = @At("HEAD"), cancellable = true)
    private void evmevel$authored(
            Vec3 start, Vec3 end, BlockPos position, VoxelShape shape,
            BlockState state,
            CallbackInfoReturnable<BlockHitResult> result) {
        if (state.getBlock() instanceof NativeAuthoredBlockRay authored
                && !shape.isEmpty()) {
            // The cast holds because the injector lives on BlockGetter, so this is whichever level
            // or getter is running the clip.
            result.setReturnValue(authored.traceAuthored(
                    state, (BlockGetter) this, position, start, end));
        }
    }
}
