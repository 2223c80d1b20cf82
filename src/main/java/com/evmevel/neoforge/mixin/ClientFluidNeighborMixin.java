/*
 * Hooks the end of ClientLevel.setBlocksDirty so that some client block changes are passed on to
 * NativeFluidWorld.blockChanged for that level and position.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.fluid.client.NativeFluidClient;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class ClientFluidNeighborMixin {
    @Inject(method = "setBlocksDirty", at = @At("TAIL"), require = 1)
    private void evmevel$fluidNeighborChanged(
        BlockPos pos, BlockState before, BlockState after, CallbackInfo callback) {
        // The reference comparison skips calls where the state object did not change. Only
        // positions that NativeFluidClient.potentialContact accepts are forwarded.
        if (before != after && NativeFluidClient.potentialContact(pos)) {
            NativeFluidWorld.blockChanged((ClientLevel) (Object) this, pos);
        }
    }
}
