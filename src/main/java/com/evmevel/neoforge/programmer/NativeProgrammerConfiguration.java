/*
 * Opens the Programmer configuration menu for a player on the server thread, binding a new
 * NativeProgrammerMenu to the root block entity. It returns false without opening when the type is
 * null, the call is off-thread, the root chunk is unloaded, there is no programmer entity, or the
 * player is not usable.
 */
package com.evmevel.neoforge.programmer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.MenuType;

public final class NativeProgrammerConfiguration {
    private NativeProgrammerConfiguration() {
    }

    public static boolean open(ServerPlayer player, ServerLevel level, BlockPos root,
                               MenuType<NativeProgrammerMenu> type) {
        if (type == null || !player.getServer().isSameThread() || !level.hasChunkAt(root)
            || !(level.getBlockEntity(root) instanceof NativeProgrammerEntity tile) || !tile.usable(player))
            return false;
        player.openMenu(new SimpleMenuProvider((id, inventory, actor) ->
                    new NativeProgrammerMenu(type, id, inventory, tile),
                Component.translatable("block.evmevel.data_chip_programmer")), root);
        return true;
    }
}
