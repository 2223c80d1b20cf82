/*
 * Runs at the start of Camera.getFluidInCamera and reports water or lava fog when NativeFluidWorld
 * finds contained fluid at the camera position. If the fluid is in neither tag, no return value is
 * set and the vanilla method runs as usual.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.fluid.NativeFluidWorld;

import net.minecraft.client.Camera;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
public abstract class CameraContainedFluidMixin {
    @Inject(method = "getFluidInCamera()Lnet/minecraft/world/level/material/FogType;", at = @At("HEAD"), cancellable = true, require = 1)
    private void evmevel$containedCamera(CallbackInfoReturnable<FogType> result) {
        Camera camera = (Camera) (Object) this;
        // There is no level to query before the camera is initialised or while it has no entity,
        // so vanilla decides in those cases.
        if (!camera.isInitialized() || camera.getEntity() == null) {
            return;
        }
        FluidStack fluid =
            NativeFluidWorld.atPoint(camera.getEntity().level(), camera.getPosition());
        // Setting a return value cancels vanilla. Water is tested before lava, and a stack in
        // neither tag leaves the callback untouched.
        if (fluid.is(FluidTags.WATER)) {
            result.setReturnValue(FogType.WATER);
        } else if (fluid.is(FluidTags.LAVA)) {
            result.setReturnValue(FogType.LAVA);
        }
    }
}
