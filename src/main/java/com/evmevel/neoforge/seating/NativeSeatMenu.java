/*
 * Container for the plain seat dialog on both server and client. It is bound to one
 * NativeChairEntity and has no item slots. The client constructors look the seat up by position
 * and throw if it is missing. The armrest value defaults to 3 when none is given. A button click
 * becomes a throttle count only when the player is still editing this exact menu on the server
 * thread.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.neoforge.NativeConfigurationAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class NativeSeatMenu extends AbstractContainerMenu {
    public final NativeChairEntity tile;
    public final int initialArmrest;

    public NativeSeatMenu(MenuType<?> type, int window, NativeChairEntity tile) {
        this(type, window, tile, 3);
    }

    public NativeSeatMenu(MenuType<?> type, int window, NativeChairEntity tile, int initialArmrest) {
        super(type, window);
        this.tile = tile;
        this.initialArmrest = initialArmrest;
    }

    public NativeSeatMenu(MenuType<?> type, int window, Inventory inventory, BlockPos pos) {
        this(type, window, require(inventory.player, pos));
    }

    public NativeSeatMenu(MenuType<?> type, int window, Inventory inventory, BlockPos pos, int armrest) {
        this(type, window, require(inventory.player, pos), armrest);
    }

    /**
     * Throws when no loaded seat is found, so a client menu is never built without its seat.
     */
    private static NativeChairEntity require(Player player, BlockPos pos) {
        NativeChairEntity owner = NativeSeatBlock.owner(player.level(), pos);
        if (owner == null) throw new IllegalArgumentException("Missing loaded seat owner");
        return owner;
    }

    /**
     * The menu closes once the seat is inert, its state is a proxy, the player loses edit rights,
     * or a seat that uses armrests stops being complete.
     */
    @Override
    public boolean stillValid(Player player) {
        return !tile.inert() && !NativeSeatBlock.proxy(tile.getBlockState())
            && NativeConfigurationAccess.canEditDialog(player, tile)
            && (!tile.usesArmrests() || ((NativeSeatBlock) tile.getBlockState().getBlock())
                .complete(tile.getLevel(), tile.getBlockPos()));
    }

    /**
     * Returns the player's open menu only when its window id, seat position and validity all
     * match. Otherwise it returns null, including when called off the server thread.
     */
    public static NativeSeatMenu editing(ServerPlayer actor, BlockPos pos, int window) {
        return actor.getServer().isSameThread()
            && actor.containerMenu instanceof NativeSeatMenu menu
            && menu.containerId == window
            && menu.tile.getBlockPos().equals(pos) && menu.stillValid(actor)
            ? menu : null;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // The button id is passed as the throttle count. The result is false when any check fails
        // or setThrottleCount rejects the id.
        return player instanceof ServerPlayer actor
            && editing(actor, tile.getBlockPos(), containerId) == this
            && NativeConfigurationAccess.canConfigure(actor)
            && tile.setThrottleCount(id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        return ItemStack.EMPTY;
    }
}
