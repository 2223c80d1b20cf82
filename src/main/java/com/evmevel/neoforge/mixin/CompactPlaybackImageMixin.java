/*
 * Runs at the start of the image-load step of SimpleTexture's nested TextureImage type, letting
 * CompactPlaybackTexture supply the image for a resource id. A null fallback leaves the vanilla
 * load to proceed.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.client.CompactPlaybackTexture;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.renderer.texture.SimpleTexture$TextureImage")
abstract class CompactPlaybackImageMixin {
    @Inject(method = "load", at = @At("HEAD"), cancellable = true)
    private static void evmevel$decodeAnimation(
        ResourceManager resources, ResourceLocation id, CallbackInfoReturnable<Object> callback) {
        // The image is typed as Object here; any non-null value becomes the return value and
        // cancels the vanilla load.
        Object image = CompactPlaybackTexture.fallback(resources, id);
        if (image != null) {
            callback.setReturnValue(image);
        }
    }
}
