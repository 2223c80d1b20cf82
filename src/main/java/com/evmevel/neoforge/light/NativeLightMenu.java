/*
 * Ties a player's open Light dialog to one Light block entity and its block. On the client, the
 * position from the open packet is resolved to that entity. stillValid re-checks availability, the
 * block, channel state and edit permission. The static apply methods find the player's current
 * menu through editing and forward an edit to the entity only when the window id and position
 * match and every check passes. Otherwise they return false.
 */
package com.evmevel.neoforge.light;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.redstone.ChannelList;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * Revalidated handle for the Light-family configuration dialog.
 */
public final class NativeLightMenu extends AbstractContainerMenu {
    public final NativeLightEntity tile;
    private final NativeLightBlock block;

    public NativeLightMenu(MenuType<?> type, int id, NativeLightEntity tile) {
        super(type, id);
        // The block is captured now, so that stillValid can detect the block at this entity being
        // replaced.
        this.tile = Objects.requireNonNull(tile);
        if (!(tile.getBlockState().getBlock() instanceof NativeLightBlock owner)) {
            throw new IllegalArgumentException("Missing Light family");
        }
        this.block = owner;
    }

    public NativeLightMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos) {
        this(type, id, require(inventory.player, pos));
    }

    /**
     * Throws when the chunk is unloaded or no Light entity is present, so the menu is never built
     * without a tile.
     */
    private static NativeLightEntity require(Player player, BlockPos pos) {
        if (player.level().hasChunkAt(pos)
                && player.level().getBlockEntity(pos) instanceof NativeLightEntity tile) {
            return tile;
        }
        throw new IllegalArgumentException("Missing loaded Light");
    }

    @Override
    public boolean stillValid(Player player) {
        // The channel check applies only on a server level; on the client that clause is skipped.
        return tile.available() && tile.getBlockState().getBlock() == block
                && (!(tile.getLevel() instanceof ServerLevel server)
                || NativeRedstoneChannels.open(server))
                && NativeConfigurationAccess.canEditDialog(player, tile);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }

    public static NativeLightMenu editing(ServerPlayer player, BlockPos pos, int window) {
        // Returns the open menu only on the server thread, for a player allowed to configure, when
        // the window id and position match and the menu is still valid; otherwise it returns null.
        return player.getServer().isSameThread()
                && NativeConfigurationAccess.canConfigure(player)
                && player.containerMenu instanceof NativeLightMenu menu
                && menu.containerId == window && menu.tile.getBlockPos().equals(pos)
                && menu.stillValid(player) ? menu : null;
    }

    public static boolean apply(ServerPlayer player, BlockPos pos,
                                int window, NativeLightEdit edit, ChannelList channels) {
        NativeLightMenu menu = editing(player, pos, window);
        // A null menu short-circuits, so configure never runs for a stale or mismatched window.
        return menu != null && menu.tile.configure(player, edit, channels);
    }

    public static boolean applyFrames(ServerPlayer player, BlockPos pos,
                                      int window, FrameSettings frames) {
        NativeLightMenu menu = editing(player, pos, window);
        return menu != null && menu.tile.configureFrames(player, frames);
    }

    public static boolean applyGlass(ServerPlayer player, BlockPos pos, int window,
                                     PanelGlassSettings glass) {
        NativeLightMenu menu = editing(player, pos, window);
        return menu != null && menu.tile.configureGlass(player, glass);
    }

    public static boolean applyTransmission(ServerPlayer player, BlockPos pos, int window,
                                            ChannelList channels, int range, boolean local) {
        NativeLightMenu menu = editing(player, pos, window);
        return menu != null && menu.tile.configureTransmission(
                player, channels, range, local);
    }
}
