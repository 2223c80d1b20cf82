/*
 * Opens the Light configuration menu for a player once several checks pass. A menu type must be
 * given, the chunk must be loaded, the position must hold an available NativeLightEntity, and
 * NativeConfigurationAccess must allow the edit. For a server player it opens a NativeLightMenu
 * and writes the block position into the opening buffer. A player that is not a ServerPlayer opens
 * nothing but still gets true.
 */
package com.evmevel.neoforge.light;

import com.evmevel.neoforge.NativeConfigurationAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

/** Server authority for opening one exact complete native Light. */
public final class NativeLightConfiguration {
    private NativeLightConfiguration() {}

    public static boolean open(
            Player player,
            Level world,
            BlockPos pos,
            MenuType<NativeLightMenu> type) {
        // The checks short-circuit in order, so the block entity is read only after the chunk is
        // known to be loaded.
        if (type == null || !world.hasChunkAt(pos)
                || !(world.getBlockEntity(pos) instanceof NativeLightEntity owner)
                || !owner.available()
                || !NativeConfigurationAccess.canEdit(player, owner)) {
            return false;
        }
        if (player instanceof ServerPlayer server) {
            server.openMenu(
                    new SimpleMenuProvider(
                            (id, inventory, ignored) ->
                                    new NativeLightMenu(type, id, owner),
                            Component.literal("Programmable Light")),
                    buffer -> buffer.writeBlockPos(pos));
        }
        return true;
    }
}
