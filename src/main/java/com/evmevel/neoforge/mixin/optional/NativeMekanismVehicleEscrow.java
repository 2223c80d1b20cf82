/*
 * Patches the targeted block-entity class only when it is present (Pseudo). When
 * NativeVehicleMekanismEscrow reports the tile as held, the hooks stop its server tick and hide
 * its sided energy containers and inventory slots. Both hooks act at HEAD, so a cancelled call
 * skips the whole original body.
 */
package com.evmevel.neoforge.mixin.optional;

import com.evmevel.neoforge.vehicle.NativeVehicleMekanismEscrow;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mekanism.common.tile.base.TileEntityMekanism",
       remap = false)
public abstract class NativeMekanismVehicleEscrow {

    /**
     * The target is a static tick. The tile argument is coerced to BlockEntity because its
     * declared type belongs to the target class's own library.
     */
    @Inject(method = "tickServer",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private static void evmevel$freezeTile(
            final Level level, final BlockPos pos,
            final BlockState state, @Coerce final BlockEntity tile,
            final CallbackInfo result) {
        // When tickHeld returns true, the entire tick for this tile is skipped for this call only.
        // The next tick asks again.
        if (NativeVehicleMekanismEscrow.tickHeld(tile)) {
            result.cancel();
        }
    }

    /**
     * One handler serves both getters. A null side means an unsided query, which is never blocked.
     */
    @Inject(method = {"getEnergyContainers", "getInventorySlots"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void evmevel$freezeSided(final Direction side,
                                        final CallbackInfoReturnable<List<?>> result) {
        if (side != null && NativeVehicleMekanismEscrow.blocksSided(
                (BlockEntity) (Object) this)) {
            // An empty immutable list means the tile shows no energy containers or slots on that
            // face while blocked.
            result.setReturnValue(List.of());
        }
    }
}
