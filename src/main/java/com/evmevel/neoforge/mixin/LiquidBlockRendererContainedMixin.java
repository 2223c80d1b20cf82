/*
 * Lets NativeFluidContacts change vanilla liquid rendering. tesselate is wrapped so its vertices
 * go to a consumer returned by begin, and end always runs with a flag showing whether vanilla
 * finished. Two head injections let the same helper replace a block's fluid height and a corner's
 * averaged height. Vanilla's value is kept whenever the helper returns null.
 */
package com.evmevel.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.fluid.client.NativeFluidContacts;

import net.minecraft.client.renderer.block.LiquidBlockRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LiquidBlockRenderer.class)
public abstract class LiquidBlockRendererContainedMixin {
    @WrapMethod(method = "tesselate")
    private void evmevel$render(
        BlockAndTintGetter access, BlockPos pos, VertexConsumer consumer,
        BlockState block, FluidState fluid, Operation<Void> original) {
        // The consumer from begin replaces the original for this block, and that same object is
        // handed to end.
        VertexConsumer wrapped = NativeFluidContacts.begin(access, pos, consumer, fluid);
        // complete stays false if vanilla throws, so end can tell an aborted tesselation from a
        // finished one while the exception still propagates.
        boolean complete = false;
        try {
            original.call(access, pos, wrapped, block, fluid);
            complete = true;
        } finally {
            NativeFluidContacts.end(wrapped, complete);
        }
    }

    @Inject(method = "getHeight(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/material/Fluid;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/material/FluidState;)F",
        at = @At("HEAD"), cancellable = true, require = 1)
    private void evmevel$height(
        BlockAndTintGetter access, Fluid fluid, BlockPos pos, BlockState state,
        FluidState original, CallbackInfoReturnable<Float> result) {
        // A null result keeps vanilla's height; any other value cancels the vanilla computation.
        Float value = NativeFluidContacts.height(access, fluid, pos, original);
        if (value != null) {
            result.setReturnValue(value);
        }
    }

    @Inject(method = "calculateAverageHeight", at = @At("HEAD"), cancellable = true, require = 1)
    private void evmevel$corner(
        BlockAndTintGetter access, Fluid fluid, float own, float first, float second,
        BlockPos diagonal, CallbackInfoReturnable<Float> result) {
        // Only the diagonal position is passed on. The own, first and second heights from vanilla
        // go unused when an override is returned.
        Float value = NativeFluidContacts.corner(access, fluid, diagonal);
        if (value != null) {
            result.setReturnValue(value);
        }
    }
}
