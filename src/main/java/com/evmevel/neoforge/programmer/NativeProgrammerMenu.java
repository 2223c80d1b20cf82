/*
 * Container menu for a Programmer block entity, with a client mirror. On the server the three
 * machine slots read and write the entity itself. On the client they use a local three-slot
 * container, and only the client can hide the player inventory while a journal page is open.
 * Shift-click moves items between the machine slots and the 36 player slots. apply runs a settings
 * packet only after checking that the sender still has this menu open and valid.
 */
package com.evmevel.neoforge.programmer;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.ui.ProgrammerDialog;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/// Authoritative slot synchronization and private edit application for a Programmer.
public final class NativeProgrammerMenu extends AbstractContainerMenu {
	public final NativeProgrammerEntity tile;
	private final Container contents;
	private final NativeProgrammerBlock block;
	private boolean journalPage;

	public NativeProgrammerMenu(
		MenuType<?> type,
		int id,
		Inventory inventory,
		NativeProgrammerEntity owner
	) {
		super(type, id);
		tile = Objects.requireNonNull(owner);
		if (!(owner.getBlockState().getBlock() instanceof NativeProgrammerBlock ownedBlock))
			throw new IllegalArgumentException("Missing Programmer root");
		block = ownedBlock;
		// Without a player, or on the client, a local three-slot container is used instead of the
		// entity; stillValid and journalPage compare against tile to tell the two cases apart.
		contents = inventory.player == null || inventory.player.level().isClientSide
			? new SimpleContainer(3) : owner;
		for (var slot = 0; slot < 3; slot++) {
			var slotIndex = slot;
			addSlot(new Slot(
				contents,
				slot,
				ProgrammerDialog.slotX(slot),
				ProgrammerDialog.slotY(slot)
			) {
				// The client checks only the slot rules; the server also requires the entity's
				// canPlaceItem.
				public boolean mayPlace(ItemStack stack) {
					return NativeProgrammerRules.validSlot(slotIndex, stack)
						&& (!(tile.getLevel() instanceof ServerLevel)
							|| tile.canPlaceItem(slotIndex, stack));
				}

				// Each machine slot holds one item.
				public int getMaxStackSize() {
					return 1;
				}
			});
		}
		// Menu slots 3-29 map to inventory slots 9-35, and menu slots 30-38 to hotbar slots 0-8.
		for (var row = 0; row < 3; row++)
			for (var column = 0; column < 9; column++)
				addPlayerSlot(inventory, column + row * 9 + 9);
		for (var column = 0; column < 9; column++)
			addPlayerSlot(inventory, column);
	}

	public NativeProgrammerMenu(
		MenuType<?> type,
		int id,
		Inventory inventory,
		BlockPos position
	) {
		this(type, id, inventory, require(inventory.player, position));
	}

	private static NativeProgrammerEntity require(Player player, BlockPos position) {
		if (!player.level().hasChunkAt(position)
			|| !(player.level().getBlockEntity(position) instanceof NativeProgrammerEntity owner))
			throw new IllegalArgumentException("Missing loaded Programmer root");
		return owner;
	}

	private void addPlayerSlot(Inventory inventory, int slot) {
		// Placement uses the menu index, so the dialog lays player slots out after the three
		// machine slots.
		var visualSlot = slots.size();
		addSlot(new Slot(
			inventory,
			slot,
			ProgrammerDialog.slotX(visualSlot),
			ProgrammerDialog.slotY(visualSlot)
		) {
			public boolean isActive() {
				return !journalPage;
			}
		});
	}

	public void journalPage(boolean active) {
		// Ignored on the server, where player slots stay active.
		if (contents != tile) journalPage = active;
	}

	public Container contents() {
		return contents;
	}

	public boolean stillValid(Player player) {
		if (tile.getBlockState().getBlock() != block) return false;
		// The server requires the live entity inventory and the entity's usable check; the client
		// requires that the entity is not inert and that configuration allows editing.
		return tile.getLevel() instanceof ServerLevel
			? contents == tile && tile.usable(player)
			: !tile.inert() && NativeConfigurationAccess.canEditDialog(player, tile);
	}

	public ItemStack quickMoveStack(Player player, int index) {
		if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		var source = slots.get(index);
		if (!source.hasItem()) return ItemStack.EMPTY;
		var current = source.getItem();
		var previous = current.copy();
		// An item from the player inventory goes to the first machine slot that accepts it by rule
		// and has room. An item from a machine slot goes to player slots 3-38, filled from the
		// hotbar end first.
		if (index >= 3) {
			var inserted = false;
			for (var target = 0; target < 3; target++)
				if (NativeProgrammerRules.validSlot(target, current)
					&& moveItemStackTo(current, target, target + 1, false)) {
					inserted = true;
					break;
				}
			if (!inserted) return ItemStack.EMPTY;
		} else if (!moveItemStackTo(
			current,
			3,
			39,
			true
		)) return ItemStack.EMPTY;
		if (current.isEmpty()) source.set(ItemStack.EMPTY);
		else source.setChanged();
		// Returning EMPTY when nothing moved ends vanilla's repeated shift-click loop.
		if (previous.getCount() == current.getCount()) return ItemStack.EMPTY;
		source.onTake(player, current);
		tile.setChanged();
		return previous;
	}

	/// Applies a connected client's private edit after current identity validation.
	public static boolean apply(
		ServerPlayer player,
		ProgrammerSettingsPayload payload
	) {
		// Rejects packets off the server thread, packets for a different or closed menu, and
		// packets whose window id is stale.
		if (payload == null || !player.getServer().isSameThread()
			|| !(player.containerMenu instanceof NativeProgrammerMenu menu)
			|| menu.containerId != payload.window()
			|| !menu.stillValid(player)) return false;
		// Operation 2 copies; 3 and above must configure first, and above 3 also program.
		// Lower operations always configure, and all but 0 then program.
		boolean result;
		if (payload.operation() == 2)
			result = menu.tile.copy(player);
		else if (payload.operation() >= 3)
			result = menu.tile.configure(player, payload.draft())
				&& (payload.operation() == 3 || menu.tile.program(player));
		else {
			menu.tile.configure(player, payload.draft());
			// Operation 0 reports success whatever configure returned; operation 1 reports the
			// program outcome.
			result = payload.operation() == 0 || menu.tile.program(player);
		}
		// Pushes slot changes from the operation to the client right away.
		menu.broadcastChanges();
		return result;
	}
}
