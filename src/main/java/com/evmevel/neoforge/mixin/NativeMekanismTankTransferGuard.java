/*
 * Guards Mekanism's fluid tank class, and @Pseudo lets the mod load when Mekanism is absent. The
 * constructor hook records the tank's owner. The insert and extract hooks ask
 * NativeVehicleMekanismEscrow.blocksSided about that owner before Mekanism's code runs. While it
 * answers true, a fill hands the whole stack back as the remainder and a drain yields nothing, so
 * the tank's contents stay unchanged.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.vehicle.NativeVehicleMekanismEscrow;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks fills and drains of a Mekanism fluid tank while its owning block
 * entity is held in vehicle escrow.
 */
@Pseudo
@Mixin(
        targets = "mekanism.common.capabilities.fluid."
                + "FluidTankFluidTank", remap = false)
public abstract class NativeMekanismTankTransferGuard {
    @Unique private BlockEntity evmevel$tankOwner;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void evmevel$rememberOwner(@Coerce Object owner, @Coerce Object listener,
            CallbackInfo callback) {
        // The cast assumes the first constructor argument is a BlockEntity; any other owner type
        // would throw here.
        evmevel$tankOwner = (BlockEntity) owner;
    }

    @Unique
    private boolean evmevel$held() {
        BlockEntity owner = evmevel$tankOwner;
        // Evaluated on every insert and extract, so the block lasts only as long as the escrow
        // reports the owner held.
        return owner != null && NativeVehicleMekanismEscrow.blocksSided(owner);
    }

    @Inject(method = "insert", at = @At("HEAD"), cancellable = true)
    private void evmevel$guardFill(
            FluidStack stack, @Coerce Object action,
            @Coerce Object automation, CallbackInfoReturnable<FluidStack> result) {
        // Returning the input stack unchanged reports that none of it was accepted.
        if (evmevel$held()) result.setReturnValue(stack);
    }

    @Inject(method = "extract", at = @At("HEAD"), cancellable = true)
    private void evmevel$guardDrain(
            int amount, @Coerce Object action,
            @Coerce Object automation,
            CallbackInfoReturnable<FluidStack> result) {
        if (evmevel$held()) {
            // An empty stack reports that nothing was drained.
            result.setReturnValue(FluidStack.EMPTY);
        }
    }
}
