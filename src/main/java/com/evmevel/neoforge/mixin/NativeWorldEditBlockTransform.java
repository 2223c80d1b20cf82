/*
 * Injects at the head of WorldEdit's static BlockTransformExtent.transform, using string targets
 * so no WorldEdit class is needed at compile time. NativeWorldEditRotation sees the block and
 * transform first, and a non-null answer replaces WorldEdit's result.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.compat.worldedit.NativeWorldEditRotation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets WorldEdit block transforms use this mod's own rotation when it
 * handles the block; WorldEdit itself is optional.
 */
@Pseudo
@Mixin(
        targets = "com.sk89q.worldedit.extent.transform."
                + "BlockTransformExtent", remap = false)
public abstract class NativeWorldEditBlockTransform {
    /**
     * require = 0 means a missing or changed target method is skipped instead of failing startup.
     */
    @Inject(
            method = "transform", at = @At("HEAD"), cancellable = true,
            require = 0, remap = false)
    private static void evmevel$rotateWedge(
            @Coerce Object block, @Coerce Object transform,
            CallbackInfoReturnable<Object> callback) {
        Object altered = NativeWorldEditRotation.transform(block, transform);
        // A null answer lets WorldEdit's own transform run unchanged.
        if (altered != null) callback.setReturnValue(altered);
    }
}
