/*
 * Invoker for PlayerList's private save(ServerPlayer), letting mod code write one player's data
 * through vanilla's own path.
 */
package com.evmevel.neoforge.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes vanilla's internal player save. */
@Mixin(PlayerList.class)
public interface NativeRampPlayerSaveAccess {
    @Invoker("save")
    void evmevel$rampSaveParticipant(ServerPlayer player);
}
