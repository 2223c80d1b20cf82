/*
 * Slotless container that lets a player flip a coupler's manual lock from its dialog; button 0
 * calls the entity's toggle once the menu's checks pass.
 */
package com.evmevel.neoforge.coupler;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.transfer.NativeTransferHolds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class NativeCouplerMenu extends AbstractContainerMenu {
	public final NativeCouplerEntity owner;

	NativeCouplerMenu(MenuType<?> type, int id, NativeCouplerEntity owner) {
		super(type, id);
		this.owner = owner;
	}

	NativeCouplerMenu(MenuType<?> type, int id, Player player, BlockPos position) {
		this(type, id, require(player, position));
	}

	/**
	 * The chunk must be loaded and hold a coupler entity; otherwise opening the menu throws.
	 */
	private static NativeCouplerEntity require(Player player, BlockPos position) {
		if (player.level().hasChunkAt(position) && player.level().getBlockEntity(position) instanceof NativeCouplerEntity owner)
			return owner;
		throw new IllegalArgumentException("Missing Coupler");
	}

	@Override
	public boolean stillValid(Player player) {
		// The menu stops being valid once the coupler goes inert, the player loses edit rights, or
		// a transfer reserves its position.
		return !owner.inert()
			&& NativeConfigurationAccess.canEditDialog(player, owner)
			&& !NativeTransferHolds.reserved(player.level(), owner.getBlockPos());
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		// Only button 0, on the server, from the player's currently open menu while it is still
		// valid, reaches toggle, whose result becomes the return value.
		return id == 0
			&& player instanceof ServerPlayer
			&& player.containerMenu == this
			&& stillValid(player)
			&& owner.toggle();
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// The menu has no slots, so shift-clicking moves nothing.
		return ItemStack.EMPTY;
	}
}
