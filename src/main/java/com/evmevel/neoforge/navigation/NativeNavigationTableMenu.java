/*
 * A container menu that ties a dialog to one navigation table block entity; its constructors add
 * no item slots, and shift-click moves nothing.
 */
package com.evmevel.neoforge.navigation;

import com.evmevel.neoforge.NativeConfigurationAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class NativeNavigationTableMenu extends AbstractContainerMenu {
    public final NativeNavigationTableEntity tile;
    public NativeNavigationTableMenu(int id, NativeNavigationTableEntity table) { super(NativeNavigationTableBindings.MENU, id); this.tile = table; }
    /**
     * This client-side constructor resolves the table from the position sent with the menu.
     */
    public NativeNavigationTableMenu(int id, Inventory playerInventory, BlockPos position) { this(id, require(playerInventory.player, position)); }
    /**
     * Throws rather than returning null when the chunk is not loaded or the block entity at the
     * position is not a navigation table.
     */
    private static NativeNavigationTableEntity require(Player player, BlockPos position) { if (player.level().hasChunkAt(position) && player.level().getBlockEntity(position) instanceof NativeNavigationTableEntity table) return table; throw new IllegalArgumentException("Missing table"); }
    /**
     * The settings payload handler also checks this before applying changes, so losing edit access
     * stops further updates.
     */
    @Override public boolean stillValid(Player player) { return !tile.isRemoved() && NativeConfigurationAccess.canEditDialog(player, tile); }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
