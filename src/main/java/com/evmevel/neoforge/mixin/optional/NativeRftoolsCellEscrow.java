/*
 * Guards a cell block entity whenever NativeVehicleRftoolsCell.blocksMutation reports it as held:
 * its server tick is skipped and offered energy is refused. This instance is cast to BlockEntity
 * for that check. Both hooks share the same predicate.
 */
package com.evmevel.neoforge.mixin.optional;

import com.evmevel.neoforge.vehicle.NativeVehicleRftoolsCell;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets =
        "mcjty.rftoolspower.modules.dimensionalcell.blocks"
                + ".DimensionalCellTileEntity",
       remap = false)
public abstract class NativeRftoolsCellEscrow {

    /**
     * Cancelling at HEAD skips the whole tick body for this call. The check runs again on every
     * tick.
     */
    @Inject(method = "tickServer", at = @At("HEAD"), cancellable = true)
    private void evmevel$pauseCell(final CallbackInfo result) {
        if (NativeVehicleRftoolsCell.blocksMutation(
                (BlockEntity) (Object) this)) {
            result.cancel();
        }
    }

    @Inject(
            method = "receiveEnergyFacing",
            at = @At("HEAD"),
            cancellable = true
    )
    private void evmevel$guardCellInput(
            final Direction side, final int amount,
            final boolean simulate,
            final CallbackInfoReturnable<Integer> result) {
        if (NativeVehicleRftoolsCell.blocksMutation(
                (BlockEntity) (Object) this)) {
            // Returning 0 reports that no energy was accepted, for simulated and real transfers
            // alike. The amount and side are ignored while the cell is held.
            result.setReturnValue(0);
        }
    }
}
