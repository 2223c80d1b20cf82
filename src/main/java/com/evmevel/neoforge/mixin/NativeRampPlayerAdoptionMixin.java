/*
 * Mixin on PlayerList that passes the optional saved tag returned by load, together with the
 * player being loaded, to NativeRampPlayerAdoption.loaded and returns that result in place of the
 * original.
 */
package com.evmevel.neoforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.evmevel.neoforge.ramp.NativeRampPlayerAdoption;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Rebases a logging-in player's saved Ramp support onto the ramp's committed pose. */
@Mixin(PlayerList.class)
public abstract class NativeRampPlayerAdoptionMixin {
    /**
     * The player's saved data is loaded into it by then, and the player is not yet in the list;
     * the adopted data is what the rest of the login reads.
     */
    @ModifyReturnValue(method = "load", at = @At("RETURN"))
    private Optional<CompoundTag> evmevel$rampAdoption(
            Optional<CompoundTag> original, ServerPlayer player) {
        // An empty Optional (no saved data) is handed over too; nothing here alters the value that
        // comes back.
        return NativeRampPlayerAdoption.loaded(player, original);
    }
}
