/*
 * A slotless container menu bound to one NativeSurfaceEntity. The position-based constructor
 * resolves that entity from the opening player's level. configure is the entry point for settings
 * changes. It forwards to the entity only on the server thread, only when this menu is the
 * player's open menu with a matching window id and position, and only while the menu is still
 * valid.
 */
package com.evmevel.neoforge.surface;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class NativeSurfaceMenu extends AbstractContainerMenu {
    public final NativeSurfaceEntity tile;

    public NativeSurfaceMenu(MenuType<?> type, int id, NativeSurfaceEntity tile) {
        super(type, id);
        this.tile = Objects.requireNonNull(tile);
    }

    public NativeSurfaceMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos) {
        this(type, id, require(inventory.player, pos));
    }

    /**
     * The loaded-chunk check runs first, so getBlockEntity is only asked about positions in loaded
     * chunks.
     */
    private static NativeSurfaceEntity require(Player player, BlockPos pos) {
        if (player.level().hasChunkAt(pos)
                && player.level().getBlockEntity(pos) instanceof NativeSurfaceEntity tile) {
            return tile;
        }
        throw new IllegalArgumentException("Surface unavailable");
    }

    @Override
    public boolean stillValid(Player actor) {
        // The menu stops being valid once the entity turns inert or is removed, or once the player
        // loses edit permission.
        return !tile.inert() && !tile.isRemoved() && NativeConfigurationAccess.canEditDialog(actor, tile);
    }

    @Override
    public ItemStack quickMoveStack(Player actor, int slot) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    public boolean configure(ServerPlayer actor, int window, BlockPos pos, String on, String off, int mode) {
        // Short-circuit order means tile.configure runs last, and only after every thread, menu,
        // window, position and validity check has passed.
        return actor.getServer().isSameThread()
                && actor.containerMenu == this
                && containerId == window
                && tile.getBlockPos().equals(pos)
                && stillValid(actor)
                && tile.configure(actor, on, off, mode);
    }
}
