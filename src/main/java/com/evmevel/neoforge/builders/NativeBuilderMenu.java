/*
 * Container menu for a builder with seven machine slots, 27 inventory slots, nine hotbar slots and
 * twelve synced integer values. On the server the machine slots wrap the builder entity itself and
 * the values are read live from it. On the client a blank seven-slot container and a plain data
 * array are filled by vanilla container syncing. Every click, quick move, mode button and edit
 * packet passes through mutable, which requires stillValid plus an entity that is not blocking
 * transactions. The page field hides all slots on page 1; page 0 shows them all, except that slot
 * 1 is hidden while the synced mode says the builder is digitizing.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.ui.SynthesisDialog;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class NativeBuilderMenu extends AbstractContainerMenu {
	/**
	 * Index of the selected recipe cost among the synced values, which occupy indices 0 to 11.
	 */
	private static final int SELECTED_COST = 11;
	private static final int DATA_COUNT = 12;

	public final NativeBuilderEntity tile;
	private final Container contents;
	private final Object block;
	private final ContainerData values;
	private int page;

	/**
	 * Any requested page is clamped to 0 or 1.
	 */
	public void page(int selected) { page = Math.clamp(selected, 0, 1); }

	/**
	 * Reads the mode from synced value 9; mode 1 counts as digitizing.
	 */
	public boolean digitizing() { return value(9) == 1; }

	public int selectedRfCost() { return value(SELECTED_COST); }

	private boolean active(int slot) { return page == 0 && (!digitizing() || slot != 1); }

	public NativeBuilderMenu(MenuType<?> type, int id, Inventory player, NativeBuilderEntity tile) {
		super(type, id);
		this.tile = Objects.requireNonNull(tile);
		block = tile.getBlockState().getBlock();
		boolean server = player.player.level() instanceof ServerLevel;
		contents = server ? tile : new SimpleContainer(7);
		SynthesisDialog.Layout layout = new SynthesisDialog.Layout(true);
		int[] xs = new int[7];
		for (int i = 0; i < xs.length; i++) xs[i] = layout.machineX(i);
		for (int i = 0; i < xs.length; i++) {
			final int slot = i;
			addSlot(new Slot(contents, i, xs[i], layout.machineY) {
				@Override public boolean isActive() { return active(slot); }
				@Override public boolean mayPlace(ItemStack stack) {
					// Slot 1 never accepts player placement, and every other machine slot defers
					// to the entity's canPlaceItem.
					return mutable(player.player) && slot != 1
						&& NativeBuilderMenu.this.tile.canPlaceItem(slot, stack);
				}
				@Override public boolean mayPickup(Player taker) { return mutable(taker); }
				@Override public int getMaxStackSize() {
					// Slots 0 and 1 hold 64, except slot 0 while digitizing, which holds 1. Slots
					// 2 to 6 always hold 1.
					return slot < 2 && !(slot == 0 && digitizing()) ? 64 : 1;
				}
			});
		}
		// Inventory indices 9 to 35 become menu slots 7 to 33, and hotbar indices 0 to 8 become
		// menu slots 34 to 42. quickMoveStack relies on these ranges.
		for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++)
			addSlot(new Slot(player, column + row * 9 + 9,
				layout.inventoryX + column * 18, layout.inventoryY + row * 18) {
				@Override public boolean isActive() { return page == 0; }
			});
		for (int column = 0; column < 9; column++)
			addSlot(new Slot(player, column, layout.inventoryX + column * 18, layout.hotbarY) {
				@Override public boolean isActive() { return page == 0; }
			});
		values = server
			? new ContainerData() {
				@Override public int getCount() { return DATA_COUNT; }
				// Client writes are ignored because the server reads every value from the entity.
				@Override public void set(int index, int value) { }
				@Override public int get(int index) {
					return switch (index) {
						case 0 -> NativeBuilderMenu.this.tile.selectedDesign();
						case 1 -> NativeBuilderMenu.this.tile.buildDesign();
						// Progress is sent as a fraction scaled by 8000 and rounded, so 0.5
						// arrives as 4000.
						case 2 -> Math.round(NativeBuilderMenu.this.tile.buildProgress() * 8000.0F);
						case 3 -> NativeBuilderMenu.this.tile.batteryEnergy();
						case 4 -> NativeBuilderMenu.this.tile.batteryCapacity();
						case 5 -> NativeBuilderMenu.this.tile.connected() ? 1 : 0;
						case 6 -> NativeBuilderMenu.this.tile.processing() ? 1 : 0;
						case 7 -> NativeBuilderMenu.this.tile.activation();
						case 8 -> NativeBuilderMenu.this.tile.enabled() ? 1 : 0;
						case 9 -> NativeBuilderMenu.this.tile.mode();
						case 10 -> NativeBuilderMenu.this.tile.choices();
						case SELECTED_COST -> NativeBuilderMenu.this.tile.selectedRecipeCost();
						default -> 0;
					};
				}
			}
			: new SimpleContainerData(DATA_COUNT);
		addDataSlots(values);
	}

	public NativeBuilderMenu(MenuType<?> type, int id, Inventory player, BlockPos position) {
		this(type, id, player, require(player.player, position));
	}

	private static NativeBuilderEntity require(Player player, BlockPos position) {
		// Throws when the chunk is not loaded or the position holds no builder entity, so the menu
		// never opens without a tile.
		if (!player.level().hasChunkAt(position)
			|| !(player.level().getBlockEntity(position) instanceof NativeBuilderEntity tile)) {
			throw new IllegalArgumentException("Missing loaded Builder");
		}
		return tile;
	}

	public int value(int index) {
		// Out-of-range indices read as 0 instead of throwing.
		if (index < 0 || index >= DATA_COUNT) return 0;
		int value = values.get(index);
		// Energy, capacity and cost are read as unsigned 16-bit values, so a value that arrives as
		// -1 reads as 65535.
		return index == 3 || index == 4 || index == SELECTED_COST ? value & 0xFFFF : value;
	}

	public Container contents() { return contents; }

	@Override public boolean stillValid(Player player) {
		// The block is compared with the one captured at construction, so replacing the block
		// closes the menu. Only the server also requires that the slots wrap the entity.
		return tile.getBlockState().getBlock() == block && tile.production() && tile.formed()
			&& !tile.inert() && tile.canKeepUse(player)
			&& (!(player.level() instanceof ServerLevel) || contents == tile);
	}

	private boolean mutable(Player player) {
		return stillValid(player) && !tile.transactionBlocked()
			&& (!(player.level() instanceof ServerLevel) || tile.available());
	}

	@Override public void clicked(int slot, int button, ClickType type, Player player) {
		// Clicks on slot 1 are dropped while the entity reports digitizing, and so are all clicks
		// when the menu is not mutable.
		if (!mutable(player) || (slot == 1 && tile.digitizing())) return;
		super.clicked(slot, button, type, player);
	}

	@Override public boolean clickMenuButton(Player player, int mode) {
		// Button ids 0 and 1 are mode numbers and are honoured only for a server player on a
		// synthesis builder.
		if (!(player instanceof ServerPlayer) || mode < 0 || mode > 1 || !tile.synthesis() || !mutable(player)) {
			return false;
		}
		boolean changed = tile.setMode(mode);
		// Asking for the mode already set returns false without a message. Only a refused change
		// to a different mode warns the player.
		if (!changed && tile.mode() != mode) {
			player.displayClientMessage(Component.literal(
				"Wait for processing and remove the input/output before changing mode."), true);
		}
		broadcastChanges();
		return changed;
	}

	public static boolean apply(ServerPlayer player, NativeBuilderEdit edit) {
		// The edit is applied only on the server thread and only when the player's open menu has
		// the same window id and builder position as the edit.
		if (edit == null || !player.getServer().isSameThread()
			|| !(player.containerMenu instanceof NativeBuilderMenu menu)
			|| menu.containerId != edit.window() || !menu.tile.getBlockPos().equals(edit.pos())
			|| !menu.mutable(player)) return false;
		// Operation 0 selects a design, and any other operation value configures redstone.
		if (edit.operation() == 0) menu.tile.selectDesign(edit.value());
		else menu.tile.configureRedstone(edit.value(), edit.channels());
		menu.broadcastChanges();
		return true;
	}

	@Override public ItemStack quickMoveStack(Player player, int index) {
		if (!mutable(player) || index < 0 || index >= slots.size()
			|| (index == 1 && tile.digitizing())) return ItemStack.EMPTY;
		Slot source = slots.get(index);
		if (!source.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = source.getItem();
		ItemStack copy = stack.copy();
		if (index >= 7) {
			boolean moved = false;
			// Stacks from the player's slots try machine slots in this fixed order, stopping at
			// the first slot that takes some of the stack. Slots 1 and 3 get no priority among the
			// placeable machine slots.
			for (int target : new int[] { 0, 2, 4, 5, 6, 3 }) {
				if (slots.get(target).mayPlace(stack) && moveItemStackTo(stack, target, target + 1, false)) {
					moved = true;
					break;
				}
			}
			if (!moved) {
				// When no machine slot takes the stack, it moves between the main inventory (7 to
				// 33) and the hotbar (34 to 42).
				if (index < 34) {
					if (!moveItemStackTo(stack, 34, 43, false)) return ItemStack.EMPTY;
				} else if (!moveItemStackTo(stack, 7, 34, false)) {
					return ItemStack.EMPTY;
				}
			}
		} else if (!moveItemStackTo(stack, 7, 43, true)) {
			return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) source.set(ItemStack.EMPTY);
		else source.setChanged();
		// Returning EMPTY when nothing moved ends vanilla's repeated quick-move loop.
		if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
		source.onTake(player, stack);
		return copy;
	}
}
