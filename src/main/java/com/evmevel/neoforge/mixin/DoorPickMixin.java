/*
 * After GameRenderer.pick finishes, the partial tick is passed to NativeDoorSelection.refreshPick.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.client.NativeDoorSelection;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class DoorPickMixin {
    /**
     * TAIL places the call after all of vanilla's picking for the frame. require = 1 makes startup
     * fail if the injection point is not found.
     */
    @Inject(method = "pick(F)V", at = @At("TAIL"), require = 1)
    private void evmevel$movedLeafPick(float partialTick, CallbackInfo callback) {
        NativeDoorSelection.refreshPick(partialTick);
    }
}
