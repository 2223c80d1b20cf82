/*
 * Hooks the end of GameRenderer's client pick, so the mod's gear mechanism and payload selections
 * are recomputed from the newly updated hit result each time the pick runs, both given the same
 * partial tick.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.gear.client.NativeGearMechanismSelection;
import com.evmevel.neoforge.gear.client.NativeGearPayloadSelection;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Refreshes the gear mechanism and payload selections after each client pick. */
@Mixin(GameRenderer.class)
public abstract class NativeGearPickMixin {
    /**
     * require = 1 makes mixin application fail if the pick(F)V target is not found, rather than
     * silently dropping the refresh.
     */
    @Inject(method = "pick(F)V", at = @At("TAIL"), require = 1)
    private void evmevel$gearPick(float partialTick, CallbackInfo callback) {
        NativeGearMechanismSelection.refreshPick(partialTick);
        NativeGearPayloadSelection.refreshPick(partialTick);
    }
}
