/*
 * Cancels the pipe block's neighborChanged at its start whenever NativeVehiclePipez.terrainHeld
 * holds for the pipe's level, position and state. While that holds, neighbour updates never reach
 * the pipe's own handling.
 */
package com.evmevel.neoforge.mixin.optional;

import com.evmevel.neoforge.vehicle.NativeVehiclePipez;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "de.maxhenkel.pipez.blocks.PipeBlock",
       remap = false)
public abstract class NativePipezVehicleConnections {

    /**
     * The parameters mirror the target's signature. The neighbour block, neighbour position and
     * moving flag are taken only to match it and are not read.
     */
    @Inject(method = "neighborChanged",
            at = @At("HEAD"),
            cancellable = true,
            remap = false)
    private void evmevel$freezeConnections(
            final BlockState state, final Level level,
            final BlockPos pos, final Block block,
            final BlockPos neighbor, final boolean moving,
            final CallbackInfo result) {
        if (NativeVehiclePipez.terrainHeld(level, pos, state)) {
            result.cancel();
        }
    }
}
