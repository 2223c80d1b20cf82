/*
 * Uses the held item on a block for a server player. It returns `FAIL` when called off the server
 * thread, when the player is dead or spectating, when the hand or hit is null, or when the target
 * position is not loaded. Otherwise it hands the use to the player's game mode.
 */
package com.evmevel.neoforge.world;

import com.evmevel.neoforge.fluid.NativeFluidWorld;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

public final class NativeBlockUse {
    private NativeBlockUse() {}

    public static InteractionResult apply(ServerPlayer player, InteractionHand hand, BlockHitResult hit) {
        if (!player.getServer().isSameThread() || !player.isAlive() || player.isSpectator()
                || hand == null || hit == null
                || !NativeFluidWorld.loaded(player.serverLevel(), hit.getBlockPos()))
            return InteractionResult.FAIL;
        InteractionResult result = player.gameMode.useItemOn(player, player.serverLevel(),
                player.getItemInHand(hand), hand, hit);
        // Pushes any inventory slot changes from the use to the client.
        player.inventoryMenu.broadcastChanges();
        return result;
    }
}
