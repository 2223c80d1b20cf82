/*
 * Opens the storage configuration menu after checking that the chunk is loaded, the position holds
 * an available entity that the player may edit, and, on the server, that the entity is installed.
 * It returns true on the client without opening anything; the server side sends the menu.
 */
package com.evmevel.neoforge.storage;

import com.evmevel.neoforge.NativeConfigurationAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

public final class NativeStorageConfiguration {
    private NativeStorageConfiguration() {}

    public static boolean open(
            Player player,
            Level level,
            BlockPos pos,
            MenuType<NativeStorageMenu> menu) {
        if (menu == null
                || !level.hasChunkAt(pos)
                || !(level.getBlockEntity(pos) instanceof NativeStorageEntity owner)
                || !owner.available()
                || !NativeConfigurationAccess.canEdit(player, owner)
                || (!level.isClientSide && !owner.installed())) {
            return false;
        }

        // The block position goes into the menu's extra data so the client can find the same
        // entity when it builds its menu.
        if (player instanceof ServerPlayer actor) {
            actor.openMenu(
                    new SimpleMenuProvider(
                            (id, inventory, ignored) ->
                                    new NativeStorageMenu(menu, id, owner),
                            owner.getDisplayName()),
                    buffer -> buffer.writeBlockPos(pos));
        }

        return true;
    }
}
