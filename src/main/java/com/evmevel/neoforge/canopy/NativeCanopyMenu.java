/*
 * Defines a slotless container menu bound to a canopy owner, giving players a screen for applying
 * settings. The client constructor finds the owner from the position sent when the menu opens.
 * Validity checks go through `NativeCanopyMenus.usable`.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class NativeCanopyMenu extends AbstractContainerMenu {
	public final NativeCanopyEntity tile;

	public NativeCanopyMenu(MenuType<?> type, int id, NativeCanopyEntity tile) {
		super(type, id); this.tile = Objects.requireNonNull(tile);
	}
	public NativeCanopyMenu(MenuType<?> type, int id,
			Inventory inventory, BlockPos pos) { this(type, id, require(inventory.player, pos)); }

	/**
	 * Throws unless the position holds an entity that is its own owner, so a menu is never bound
	 * to a member cell.
	 */
	private static NativeCanopyEntity require(Player player, BlockPos pos) {
		var tile = NativeCanopyLifecycle.at(player.level(), pos);
		if(tile == null || NativeCanopyLifecycle.owner(tile) != tile)
			throw new IllegalArgumentException("Missing Canopy owner");
		return tile;
	}

	@Override public boolean stillValid(Player player) { return NativeCanopyMenus.usable(player, tile); }
	/**
	 * The menu has no slots, so shift-clicking moves nothing.
	 */
	@Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }

	/**
	 * Settings are applied only when every check passes: the call runs on the server thread, this
	 * menu and window id are the player's open ones, the position matches, the player may
	 * configure and the menu is still valid.
	 */
	public boolean apply(ServerPlayer player, int window, BlockPos pos, NativeCanopySettings settings) {
		return player.getServer().isSameThread() && player.containerMenu == this && containerId == window
				&& tile.getBlockPos().equals(pos) && NativeConfigurationAccess.canConfigure(player)
				&& stillValid(player) && NativeCanopyConfiguration.apply(tile, player, settings);
	}
}
