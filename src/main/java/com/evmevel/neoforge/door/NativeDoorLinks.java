/*
 * Hooks for editing door configuration: authorization defaults to
 * `NativeConfigurationAccess.canEditDialog`, while implementers report whether linked doors are
 * loaded and which door is the mate.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.NativeConfigurationAccess;

import net.minecraft.world.entity.player.Player;

public interface NativeDoorLinks {
    default boolean configurationAuthorized(Player player, NativeProgrammableDoorEntity door) {
        return NativeConfigurationAccess.canEditDialog(player, door);
    }

    boolean configurationLinksLoaded(NativeProgrammableDoorEntity door);

    NativeProgrammableDoorEntity configurationMate(NativeProgrammableDoorEntity door);
}
