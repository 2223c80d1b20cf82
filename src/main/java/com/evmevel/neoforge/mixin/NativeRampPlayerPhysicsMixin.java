/*
 * Hooks the head of ServerPlayer.doTick. NativeRampPlayerHold is told about each tick, and when it
 * reports the player blocked, the rest of vanilla's tick is skipped.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.ramp.NativeRampPlayerHold;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports each server player tick and skips it while a ramp holds the player. */
@Mixin(ServerPlayer.class)
public abstract class NativeRampPlayerPhysicsMixin {
    @Inject(method = "doTick", at = @At("HEAD"), cancellable = true)
    private void vandorRampCommitPhysics(CallbackInfo callback) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // This is reported before the blocked check, so it also runs on ticks that end up
        // cancelled.
        NativeRampPlayerHold.observedPhysicsHook(player);
        if (NativeRampPlayerHold.blocked(player)) {
            callback.cancel();
        }
    }
}
