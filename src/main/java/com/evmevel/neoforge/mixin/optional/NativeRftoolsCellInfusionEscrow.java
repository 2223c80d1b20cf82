/*
 * Stops an infusion value from changing while its owning block entity is held.
 */
package com.evmevel.neoforge.mixin.optional;

import com.evmevel.neoforge.vehicle.NativeVehicleRftoolsCell;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Targets the generic infusion implementation rather than any one
 * consuming module class.
 */
@Pseudo
@Mixin(targets = "mcjty.lib.api.infusable.DefaultInfusable",
       remap = false)
public abstract class NativeRftoolsCellInfusionEscrow {

    /**
     * The owner of this infusable. It is passed straight to blocksMutation, which decides what a
     * null owner means.
     */
    @Shadow
    @Final
    private BlockEntity owner;

    @Inject(
            method = "setInfused",
            at = @At("HEAD"),
            cancellable = true
    )
    private void evmevel$guardInfusion(final int value,
                                          final CallbackInfo result) {
        if (NativeVehicleRftoolsCell.blocksMutation(this.owner)) {
            // When cancelled, the value argument is discarded and the stored infusion stays as it
            // was.
            result.cancel();
        }
    }
}
