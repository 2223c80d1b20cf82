/*
 * A slotless menu bound to one reader entity: the server builds it from the entity, while the
 * client rebuilds it from the position written when the menu opens. stillValid keeps it open only
 * while the same block stays in place and the player may use it, and editing lets server handlers
 * find that open menu by window id.
 */
package com.evmevel.neoforge.credentials;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class NativeCredentialReaderMenu extends AbstractContainerMenu {
	public final NativeCredentialReaderEntity tile;
	private final NativeCredentialReaderBlock block;

	public NativeCredentialReaderMenu(MenuType<?> type, int window, NativeCredentialReaderEntity tile) {
		super((MenuType)type, window);
		this.tile = Objects.requireNonNull(tile);
		// Stores the block so that stillValid notices when it is replaced; any other block throws.
		if (tile.getBlockState().getBlock() instanceof NativeCredentialReaderBlock reader)
			this.block = reader;
		else
			throw new IllegalArgumentException("Missing reader block");
	}

	public NativeCredentialReaderMenu(MenuType<?> type, int window, Inventory inventory, BlockPos pos) {
		this(type, window, require(inventory.player, pos));
	}

	private static NativeCredentialReaderEntity require(Player player, BlockPos pos) {
		// Reads only loaded chunks, and throws rather than build a menu with no entity.
		if (player.level().hasChunkAt(pos) && player.level().getBlockEntity(pos) instanceof NativeCredentialReaderEntity tile)
			return tile;
		throw new IllegalArgumentException("Missing loaded reader");
	}

	@Override
	public boolean stillValid(Player player) {
		return !tile.isRemoved() && tile.getBlockState().getBlock() == block
			&& (player instanceof ServerPlayer server ? tile.usable(server) : player.level().isClientSide && NativeConfigurationAccess.canEditDialog(player, tile));
	}

	public static NativeCredentialReaderMenu editing(ServerPlayer player, int window) {
		// Returns null unless this is the server thread, the player's open menu has this window id
		// and it is still valid.
		return player.getServer().isSameThread() && player.containerMenu instanceof NativeCredentialReaderMenu menu && menu.containerId == window && menu.stillValid(player) ? menu : null;
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// With no slots, shift-clicking moves nothing.
		return ItemStack.EMPTY;
	}

	@Override
	public void clicked(int slot, int button, ClickType type, Player player) {
		// Slot clicks are ignored.
	}
}
