/*
 * Container that ties one player to one live CopyControllerTile. resolve builds it only for a
 * loaded position holding that tile and a player who passes func_75145_c, then authorizes that
 * player as actor. update runs func_75145_c again, stores the settings, and then acts on the
 * operation code. It has no slots.
 */
package com.evmevel.copier;

import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.WorldActionAuthorization;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class CopyControllerContainer extends Container
{
	public final CopyControllerTile tile;

	public CopyControllerContainer(CopyControllerTile tile) { this.tile = tile; }

	/** Invariant: a GUI can edit exactly the live controller at the requested location. */
	public static CopyControllerContainer resolve(EntityPlayer player, World world,
			int x, int y, int z)
	{
		// Returns null when func_175667_e rejects pos, when the block holds no CopyControllerTile,
		// or when the player fails func_75145_c, so callers must handle null.
		BlockPos pos = new BlockPos(x, y, z);
		if (!world.func_175667_e(pos)) return null;
		TileEntity raw = world.func_175625_s(pos);
		if (!(raw instanceof CopyControllerTile)) return null;
		CopyControllerContainer container = new CopyControllerContainer((CopyControllerTile)raw);
		if (!container.func_75145_c(player)) return null;
		// Opening the GUI replaces the tile's actor with this player.
		WorldActionAuthorization.authorize(container.tile, player);
		container.tile.actor = player.func_110124_au();
		return container;
	}

	/**
	 * The identity check fails when another tile now sits at the same position, so a stale
	 * container cannot edit its replacement.
	 */
	@Override
	public boolean func_75145_c(EntityPlayer player)
	{ return !tile.func_145837_r()
			&& tile.func_145831_w().func_175667_e(tile.func_174877_v())
			&& tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile
			&& ConfigurationAccess.canEditDialog(player, tile.func_145831_w(),
				tile.func_174877_v()); }

	public void update(EntityPlayerMP player, int operation, int height, int increment,
			int mode, ChannelList channels) throws Exception
	{
		// Returns silently when the player can no longer use the container; an operation outside
		// 0..3 throws only after this check passes.
		if (!func_75145_c(player)) return;
		// Operations: 0 stores settings only, 1 requests a copy, 2 refreshes pads, 3 toggles the chip.
		if (operation < 0 || operation > 3)
			throw new IllegalArgumentException("Invalid copy operation");
		// Settings are stored before any operation runs, so they stick even for operation 0 or if
		// requestCopy throws; operation 3 also flips useChip, releases the tile and marks it
		// changed.
		tile.settings(height, increment, mode, channels);
		WorldActionAuthorization.authorize(tile, player);
		tile.actor = player.func_110124_au();
		if (operation == 3) {
			tile.useChip = !tile.useChip;
			tile.release();
			tile.changed();
		}
		else if (operation == 1) tile.requestCopy(player);
		else if (operation == 2) tile.refreshPads(player);
	}

	/** A copy controller has no item slots to shift-click through. */
	@Override
	public ItemStack func_82846_b(EntityPlayer player, int index)
	{ return ItemStack.field_190927_a; }
}
