/*
 * Opens the configuration menu for a screen block after checking the level, thread, permissions
 * and that the block entity still matches its block.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

public final class NativeScreenConfiguration {
    private NativeScreenConfiguration() {}

    /**
     * Returns false on any failed check. On a client it returns true after the checks without
     * opening anything. A yoke screen opens for anyone who can reach it, other screens only for
     * players who may configure.
     */
    public static boolean open(Player player, Level level, BlockPos pos, MenuType<NativeScreenMenu> type) {
        // Checks run in order: menu type present, redstone channels open on a server, server
        // thread for a server player, and then permission. After that the position must hold a
        // live screen entity whose block family equals the entity's.
        if (type == null || (level instanceof ServerLevel server
                && !NativeRedstoneChannels.open(server)) || (player instanceof ServerPlayer serverPlayer
                && !serverPlayer.getServer().isSameThread())
                || !(level.getBlockState(pos).getBlock() instanceof NativeYokeScreenBlock
                        ? NativeConfigurationAccess.canEditDialog(player, level, pos)
                        : NativeConfigurationAccess.canEdit(player, level, pos))
                || !(level.getBlockEntity(pos) instanceof NativeScreenEntity tile)
                || tile.inert() || !(tile.getBlockState().getBlock() instanceof NativeScreenBlock block)
                || block.family() != tile.family()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // The buffer carries the block position so the client side of the menu can locate the
            // screen.
            serverPlayer.openMenu(new SimpleMenuProvider((id, inventory, ignored)
                    -> new NativeScreenMenu(type, id, tile), block.getName()),
                    (RegistryFriendlyByteBuf buffer) -> buffer.writeBlockPos(pos));
        }
        return true;
    }
}
