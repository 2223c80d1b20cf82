package com.evmevel.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** Menu for configuring one mounted binary control. */
public final class BinaryControlMenu extends AbstractContainerMenu {
    public final NativeBinaryControlBlockEntity tile;

    /** Creates the menu from the block position sent to the viewer. */
    public BinaryControlMenu(int id, Inventory inventory, BlockPos position) {
        super(EvmeVelBootstrap.BINARY_CONTROL_MENU.get(), id);
        // A missing chunk or a wrong block entity throws, so a menu never exists without its
        // control.
        if (!inventory.player.level().hasChunkAt(position)
                || !(inventory.player.level().getBlockEntity(position)
                        instanceof NativeBinaryControlBlockEntity control))
            throw new IllegalArgumentException("Missing binary control");
        this.tile = control;
    }

    @Override public boolean stillValid(Player player) {
        // The menu closes once the block is no longer a mounted control or the player loses edit
        // rights.
        return tile.getBlockState().getBlock() instanceof NativeMountedControl
                && NativeConfigurationAccess.canEditDialog(player, tile);
    }

    /** @return the control the player is editing in the given window at the given position, or null. */
    static NativeBinaryControlBlockEntity editing(ServerPlayer player, BlockPos position,
            int windowId) {
        // Returns null off the server thread, for another or closed window, for another position,
        // or once the menu is no longer valid. Payloads rely on this to drop stale requests.
        return player.getServer().isSameThread()
                && player.containerMenu instanceof BinaryControlMenu menu
                && menu.containerId == windowId && menu.tile.getBlockPos().equals(position)
                && menu.stillValid(player) ? menu.tile : null;
    }

    /**
     * The menu has no slots, so shift-clicking moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
