/*
 * Builds the infuser's inventory screen: three infuser slots, 27 main inventory slots and 9 hotbar
 * slots, plus four synced values. On the server the slots read and write the block entity
 * directly; the client uses a local three-slot container and plain data storage that the server
 * keeps in step. Clicks and shift-moves go through `mutable`, which combines the block entity's
 * use checks with its `available` state.
 */
package com.evmevel.neoforge.infuser;

import com.evmevel.ui.InfuserDialog;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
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

public final class NativeInfuserMenu extends AbstractContainerMenu {
    public final NativeInfuserEntity tile;
    private final Container contents;
    private final ContainerData values;

    public NativeInfuserMenu(MenuType<?> type, int window, Inventory inventory, NativeInfuserEntity tile) {
        super(type, window);
        this.tile = Objects.requireNonNull(tile);
        boolean server = inventory.player.level() instanceof ServerLevel;
        // The client works on a local copy that the server keeps in sync.
        contents = server ? tile : new SimpleContainer(3);
        // Infuser slots are menu indices 0 to 2; slot 2 never accepts placement, so output can
        // only be taken.
        for (int i = 0; i < 3; i++) {
            final int index = i;
            addSlot(new Slot(contents, i, InfuserDialog.slotX(i), InfuserDialog.slotY(i)) {
                @Override public boolean mayPlace(ItemStack stack) {
                    return index != 2 && mutable(inventory.player) && tile.canPlaceItem(index, stack);
                }
                @Override public boolean mayPickup(Player player) { return mutable(player); }
            });
        }
        // Menu indices 3 to 29 map to inventory slots 9 to 35, and 30 to 38 map to the hotbar
        // slots 0 to 8.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(
            inventory, col + row * 9 + 9, InfuserDialog.slotX(3 + row * 9 + col), InfuserDialog.slotY(3 + row * 9 + col)));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, InfuserDialog.slotX(30 + col), InfuserDialog.slotY(30 + col)));
        // Synced values: fuel remaining, fuel duration, progress, sunlight flag.
        values = server ? new ContainerData() {
            @Override public int getCount() { return 4; }
            @Override public int get(int i) { return switch (i) {
                case 0 -> tile.fuelRemaining();
                case 1 -> tile.fuelDuration();
                case 2 -> tile.progress();
                default -> tile.hasSunlight() ? 1 : 0;
            }; }
            @Override public void set(int i, int value) {}
        } : new SimpleContainerData(4);
        addDataSlots(values);
    }

    public NativeInfuserMenu(MenuType<?> type, int window, Inventory inventory, BlockPos pos) {
        this(type, window, inventory, require(inventory.player, pos));
    }

    private static NativeInfuserEntity require(Player player, BlockPos pos) {
        // Opening the menu fails unless the chunk is loaded and an infuser stands at the position.
        if (!player.level().hasChunkAt(pos) || !(player.level().getBlockEntity(pos) instanceof NativeInfuserEntity tile)) {
            throw new IllegalArgumentException("Missing loaded Infuser");
        }
        return tile;
    }

    public Container contents() { return contents; }
    public int value(int index) { return index < 0 || index >= 4 ? 0 : values.get(index); }
    @Override public boolean stillValid(Player player) {
        // The server also requires that the slots are bound to the block entity itself and that it
        // is available.
        return tile.canUse(player) && (!(player.level() instanceof ServerLevel) || contents == tile && tile.available());
    }
    private boolean mutable(Player player) {
        return stillValid(player) && (!(player.level() instanceof ServerLevel) || tile.available());
    }

    @Override public void clicked(int slot, int button, ClickType click, Player player) {
        if (mutable(player)) super.clicked(slot, button, click, player);
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        // `moveItemStackTo` end indices are exclusive, so 3..39 covers the whole player inventory.
        if (!mutable(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (index < 3) {
            // Infuser contents go to the player inventory, filling from the end of the hotbar
            // first.
            if (!moveItemStackTo(stack, 3, 39, true)) return ItemStack.EMPTY;
        } else if (NativeInfuserEntity.acceptsInput(stack)) {
            if (!moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        } else if (NativeInfuserEntity.fuelTicks(stack) > 0) {
            if (!moveItemStackTo(stack, 1, 2, false)) return ItemStack.EMPTY;
        } else if (index < 30) {
            if (!moveItemStackTo(stack, 30, 39, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 3, 30, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        // If nothing moved, EMPTY is returned so the shift-click loop stops; otherwise the copy
        // taken before the move is returned.
        if (stack.getCount() == before.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return before;
    }
}
