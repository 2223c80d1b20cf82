/*
 * Slotless container menu bound to one storage entity and used as a settings dialog. The client
 * constructor finds the entity from a position read from the opening buffer, and the block family
 * is captured once at construction. apply checks an edit from a server player against the menu
 * that player has open and hands the new settings to the entity's configure.
 */
package com.evmevel.neoforge.storage;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class NativeStorageMenu extends AbstractContainerMenu
{
	public final NativeStorageEntity tile;
	private final NativeStorageBlock block;

	public NativeStorageMenu(MenuType<?> type, int id, NativeStorageEntity tile)
	{
		super(type, id);
		this.tile = Objects.requireNonNull(tile);
		if (!(tile.getBlockState().getBlock() instanceof NativeStorageBlock owner))
			throw new IllegalArgumentException("Missing Storage family");
		this.block = owner;
	}

	public NativeStorageMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos)
	{
		this(type, id, require(inventory.player, pos));
	}

	/**
	 * Throws, so the menu is not built, when the chunk is not loaded or no storage entity sits at
	 * pos.
	 */
	private static NativeStorageEntity require(Player player, BlockPos pos)
	{
		if (!player.level().hasChunkAt(pos)
			|| !(player.level().getBlockEntity(pos) instanceof NativeStorageEntity tile))
			throw new IllegalArgumentException("Missing loaded Storage");
		return tile;
	}

	@Override
	public boolean stillValid(Player player)
	{
		// Comparing against the block captured at construction closes the menu if another block
		// replaces the entity's block. installed() is only required on the server.
		return tile.available() && tile.getBlockState().getBlock() == block
			&& (!(tile.getLevel() instanceof ServerLevel) || tile.installed())
			&& NativeConfigurationAccess.canEditDialog(player, tile);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int slot)
	{
		// Shift-click moves nothing.
		return ItemStack.EMPTY;
	}

	/**
	 * Returns false on every failed check. The window id and position must both match the menu
	 * currently open, so an edit aimed at a closed or different menu is ignored.
	 */
	public static boolean apply(ServerPlayer player, NativeStorageEdit edit)
	{
		if (edit == null || !player.getServer().isSameThread()
			|| !NativeConfigurationAccess.canConfigure(player)
			|| !(player.containerMenu instanceof NativeStorageMenu menu))
			return false;
		if (menu.containerId != edit.window() || !menu.tile.getBlockPos().equals(edit.pos())
			|| !menu.stillValid(player))
			return false;
		return menu.tile.configure(player, edit.apply(menu.tile.settings()));
	}
}
