/*
 * Container for the wireless redstone dialog, bound to the wireless block entity at a position. It
 * validates the endpoint on creation and on each stillValid check. The static editing helper is
 * the single gate that the wireless payloads use to find the block entity a player is currently
 * allowed to change.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class WirelessMenu extends AbstractContainerMenu {
    public final NativeWirelessRedstoneBlockEntity tile;

    public WirelessMenu(int id, Inventory inventory, BlockPos pos) {
        super(EvmeVelBootstrap.WIRELESS_MENU.get(), id);
        // On a server whose redstone channels are not open, construction throws instead of
        // binding.
        if (inventory.player.level() instanceof ServerLevel server && !NativeRedstoneChannels.open(server))
            throw new IllegalArgumentException("Wireless world is unloaded");
        if (inventory.player.level().hasChunkAt(pos) &&
                inventory.player.level().getBlockEntity(pos) instanceof NativeWirelessRedstoneBlockEntity endpoint)
            tile = endpoint;
        else throw new IllegalArgumentException("Missing wireless endpoint");
    }

    /**
     * The channel check applies only on a ServerLevel; on the client it passes, and the menu
     * closes once the block is no longer a wireless block or editing is denied.
     */
    @Override public boolean stillValid(Player player) {
        return (!(tile.getLevel() instanceof ServerLevel server) || NativeRedstoneChannels.open(server))
                && tile.getBlockState().getBlock() instanceof NativeWirelessRedstoneBlock
                && NativeConfigurationAccess.canEditDialog(player, tile);
    }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

    /**
     * Returns the tile only when called on the server thread and the player's open WirelessMenu
     * has this window id, this position and is still valid; otherwise it returns null.
     */
    static NativeWirelessRedstoneBlockEntity editing(ServerPlayer player, BlockPos pos, int window) {
        return player.getServer().isSameThread() && player.containerMenu instanceof WirelessMenu menu
                && menu.containerId == window && menu.tile.getBlockPos().equals(pos)
                && menu.stillValid(player) ? menu.tile : null;
    }
}
