/*
 * Slotless container menu bound to one rack block entity that gates configuration requests. Each
 * configure method first calls authenticated, which requires the server thread, this menu still
 * open for the player with the same window id and rack position, and stillValid. Only then does it
 * delegate to the block entity.
 */
package com.evmevel.neoforge.rack;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.rack.AutopilotModuleSettings;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class NativeRackMenu extends AbstractContainerMenu {
	public final NativeRackEntity tile;

	public NativeRackMenu(MenuType<?> type, int id, NativeRackEntity tile) {
		super(type, id);
		this.tile = Objects.requireNonNull(tile);
	}

	/**
	 * Resolves the rack at a position in the player's level; throws when the chunk isn't loaded or
	 * the block entity there isn't a rack.
	 */
	public NativeRackMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos) {
		this(type, id, require(inventory.player, pos));
	}

	private static NativeRackEntity require(Player player, BlockPos pos) {
		if (player.level().hasChunkAt(pos) && player.level().getBlockEntity(pos) instanceof NativeRackEntity owner) {
			return owner;
		}
		throw new IllegalArgumentException("Missing Rack");
	}

	@Override
	public boolean stillValid(Player player) {
		return !tile.inert() && !tile.isRemoved()
			&& NativeConfigurationAccess.canEditDialog(player, tile);
	}

	/**
	 * The menu has no slots, so shift-clicking moves nothing.
	 */
	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		return ItemStack.EMPTY;
	}

	private boolean authenticated(ServerPlayer player, int window, BlockPos pos) {
		return player.getServer().isSameThread() && player.containerMenu == this
			&& containerId == window && tile.getBlockPos().equals(pos) && stillValid(player);
	}

	public boolean configure(
		ServerPlayer player,
		int window,
		BlockPos pos,
		int housing,
		boolean emit,
		NativeRackData.Transmission transmission
	) {
		return authenticated(player, window, pos) && tile.configure(housing, emit, transmission);
	}

	public boolean configurePower(ServerPlayer player, int window, BlockPos pos, boolean out) {
		if (!authenticated(player, window, pos)) {
			return false;
		}
		tile.setPowerOut(out);
		return true;
	}

	public boolean configureModule(
		ServerPlayer player,
		int window,
		BlockPos pos,
		int slot,
		long sequence,
		AutopilotModuleSettings settings
	) {
		// Only kind 2 slots accept module settings.
		if (!authenticated(player, window, pos) || tile.kind(slot) != 2) {
			return false;
		}
		AutopilotModuleSettings previous = tile.moduleSettings(slot);
		// A marker that can't resolve to a block item is accepted only when marker and metadata
		// are unchanged. An existing unresolvable marker then doesn't block edits to the other
		// settings, while a new one is refused.
		if (NativeRackData.marker(settings, player.registryAccess()).isEmpty()
			&& (!settings.marker.equals(previous.marker)
			|| settings.markerMetadata != previous.markerMetadata)) {
			return false;
		}
		return tile.configureModule(slot, sequence, settings);
	}
}
