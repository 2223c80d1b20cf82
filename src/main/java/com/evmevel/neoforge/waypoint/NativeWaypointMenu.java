/*
 * Slotless container menu for the waypoint dialog. On the server it is built straight from the
 * entity. On the client it is built from the opening buffer (position, then settings) and looks up
 * the entity in the client level, which may be absent. initial seeds the screen, and edit applies
 * new settings to the entity only on the server while the menu is still valid.
 */
package com.evmevel.neoforge.waypoint;

import com.evmevel.neoforge.NativeConfigurationAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class NativeWaypointMenu extends AbstractContainerMenu {
    public final BlockPos position;
    public final NativeWaypointSettings initial;
    private final NativeWaypointEntity tile;

    NativeWaypointMenu(int window, NativeWaypointEntity entity) {
        super(NativeWaypointBindings.MENU, window);
        tile = entity;
        position = entity.getBlockPos();
        initial = entity.settings();
    }

    NativeWaypointMenu(int window, Inventory inventory, RegistryFriendlyByteBuf data) {
        super(NativeWaypointBindings.MENU, window);
        position = data.readBlockPos();
        initial = NativeWaypointBindings.read(data);
        // Null when the client level has no waypoint entity at that position.
        tile = inventory.player.level().getBlockEntity(position) instanceof NativeWaypointEntity entity
                ? entity : null;
    }

    @Override public ItemStack quickMoveStack(Player actor, int slot) { return ItemStack.EMPTY; }

    @Override public boolean stillValid(Player player) {
        // Without a tile the menu stays valid only on the client, within 8 blocks of the block
        // centre (64 is the squared distance). The server constructor always sets tile, so the
        // server uses the permission check.
        return tile == null ? player.level().isClientSide
                && player.distanceToSqr(position.getCenter()) <= 64
                : NativeConfigurationAccess.canEditDialog(player, tile);
    }

    void edit(Player player, NativeWaypointSettings value) {
        // Only the server applies edits, and it rechecks permission at the moment the edit
        // arrives.
        if (tile != null && !player.level().isClientSide && stillValid(player)) tile.configure(value);
    }
}
