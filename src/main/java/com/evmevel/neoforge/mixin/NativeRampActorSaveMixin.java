/*
 * Hooks the return of Entity.saveWithoutId so that NativeRampSupportStamps can act on the finished
 * tag of each entity being saved.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.ramp.NativeRampSupportStamps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Passes each saved entity tag to the ramp support stamps. */
@Mixin(Entity.class)
public abstract class NativeRampActorSaveMixin {
    @Inject(method = "saveWithoutId", at = @At("RETURN"))
    private void evmevel$rampSupport(
            CompoundTag target, CallbackInfoReturnable<CompoundTag> callback) {
        // Uses the method's returned tag, so the stamps see the tag only after all vanilla writes
        // have run.
        NativeRampSupportStamps.saving(
                (Entity) (Object) this, callback.getReturnValue());
    }
}
