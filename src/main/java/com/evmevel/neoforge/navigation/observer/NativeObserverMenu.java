/*
 * Binds an open screen to one observer block entity and a target position, and this menu has no
 * item slots. The client-side constructor looks up the entity from a loaded chunk and fails if it
 * cannot find one. Whether the menu is still valid is left to NativeObserverAccess.canUse.
 * editing() is the server-side gate that edit packets use to find the menu a window id refers to.
 */
package com.evmevel.neoforge.navigation.observer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class NativeObserverMenu extends AbstractContainerMenu {
    public final NativeObserverEntity tile;
    public final BlockPos target;

    public NativeObserverMenu(MenuType<?> type, int window, NativeObserverEntity tile) {
        this(type, window, tile, tile.getBlockPos());
    }

    public NativeObserverMenu(MenuType<?> type, int window, NativeObserverEntity tile, BlockPos target) {
        super(type, window);
        this.tile = tile;
        // Stored as an immutable position, so a mutable BlockPos passed in cannot move the target
        // later.
        this.target = target.immutable();
    }

    public NativeObserverMenu(MenuType<?> type, int window, Inventory inventory, BlockPos pos, BlockPos target) {
        this(type, window, require(inventory.player, pos), target);
    }

    private static NativeObserverEntity require(Player player, BlockPos pos) {
        // Fails unless the chunk is loaded and holds an observer block entity at pos, so the menu
        // is never built around a missing owner.
        if (!player.level().hasChunkAt(pos) || !(player.level().getBlockEntity(pos) instanceof NativeObserverEntity tile)) {
            throw new IllegalArgumentException("Missing loaded observer");
        }
        return tile;
    }

    @Override
    public boolean stillValid(Player player) {
        return NativeObserverAccess.canUse(player, tile, target);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // There are no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    public static NativeObserverMenu editing(ServerPlayer player, int window) {
        // Yields the player's open menu only when running on the server thread, the menu is an
        // observer menu, its id equals the requested window and it still passes stillValid.
        // Otherwise it yields null, so a stale or foreign window id is ignored.
        return player.getServer().isSameThread()
                && player.containerMenu instanceof NativeObserverMenu menu
                && menu.containerId == window
                && menu.stillValid(player) ? menu : null;
    }
}
