/*
 * Opens the segmented door settings menu for a player. It first checks that the chunk is loaded,
 * the block entity is a segmented door, the door is not inert, and NativeConfigurationAccess
 * allows the player to edit it.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

public final class NativeSegmentedConfiguration {
    public static boolean open(Player player, Level level, BlockPos pos, MenuType<NativeSegmentedMenu> type) {
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof NativeSegmentedDoorEntity tile)
                || tile.inert() || !NativeConfigurationAccess.canEditDialog(player, tile)) {
            return false;
        }
        // Only the server opens the menu, writing the block position into the extra buffer sent to
        // the client. On the client the method still returns true once the checks pass, so both
        // sides report success.
        if (player instanceof ServerPlayer server) {
            server.openMenu(new SimpleMenuProvider((id, inventory, title) ->
                    new NativeSegmentedMenu(type, id, tile), Component.literal("Segmented Door")),
                    (Consumer<RegistryFriendlyByteBuf>) buffer -> buffer.writeBlockPos(pos));
        }
        return true;
    }

    private NativeSegmentedConfiguration() {
    }
}
