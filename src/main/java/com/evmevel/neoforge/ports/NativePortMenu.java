/*
 * A slotless server-side menu that binds a player's open dialog to one port owner. The client
 * constructor resolves the owner from a position and throws if none is found. stillValid requires
 * a live, active owner the player may edit. apply and applyBody accept a change only on the server
 * thread, for this exact open menu, container id and position, and only while the menu is still
 * valid, before delegating to the owner.
 */
package com.evmevel.neoforge.ports;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.reservoir.NativeBatteryEntity;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/** Type-checked server ownership for the shared resource-port configuration body. */
public final class NativePortMenu extends AbstractContainerMenu {
    public final NativePortOwner tile;

    public NativePortMenu(MenuType<?> type, int id, NativePortOwner tile) {
        super(type, id);
        this.tile = Objects.requireNonNull(tile);
    }

    // Resolves the port owner at the given position, rejecting anything else.
    public NativePortMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos) {
        this(type, id, require(inventory.player, pos));
    }

    /**
     * The chunk must be loaded and the block entity must implement NativePortOwner; otherwise
     * construction throws, so tile is never null.
     */
    private static NativePortOwner require(Player player, BlockPos pos) {
        if (player.level().hasChunkAt(pos)
                && player.level().getBlockEntity(pos) instanceof NativePortOwner
                resolved) {
            return resolved;
        }
        throw new IllegalArgumentException("Missing resource port");
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the entity is removed, becomes inert, or NativeConfigurationAccess
        // no longer permits editing.
        return !tile.portBlockEntity().isRemoved()
                && !tile.inert()
                && NativeConfigurationAccess.canEditDialog(player, tile.portBlockEntity());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }

    /** Applies a body configuration when this menu's owner is a battery. */
    public boolean applyBody(
            ServerPlayer player,
            int containerId,
            BlockPos pos,
            int casingChoice,
            int lightChoice,
            boolean power
    ) {
        // Checks short-circuit in order, so battery.configure runs only after every guard passes.
        // Any lightChoice other than 1 is rejected, as is any owner that is not a battery.
        return player.getServer().isSameThread()
                && player.containerMenu == this
                && this.containerId == containerId
                && tile.getBlockPos().equals(pos)
                && stillValid(player)
                && lightChoice == 1
                && tile.portBlockEntity() instanceof NativeBatteryEntity battery
                && battery.configure(player, casingChoice, lightChoice, power);
    }

    public boolean apply(
            ServerPlayer player,
            int containerId,
            BlockPos expected,
            NativePortData.Configuration configuration
    ) {
        // The configuration has already passed the record's own validation; the owner's configure
        // has the final say and its result is returned.
        return player.getServer().isSameThread()
                && player.containerMenu == this
                && this.containerId == containerId
                && tile.getBlockPos().equals(expected)
                && stillValid(player)
                && tile.configure(configuration);
    }
}
