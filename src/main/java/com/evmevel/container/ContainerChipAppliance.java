/*
 * Builds the chip appliance dialog's slot list, and runs its activate button and shift-click moves
 * only after the usability check passes. Tile input slots come first, then the 27 main player
 * slots, then the 9 hotbar slots. ApplianceDialog places them all from one running dialog index,
 * so shift-click tells the two sides apart with a single comparison against inputs.
 */
package com.evmevel.container;

import com.evmevel.tiles.TileEntityChipAppliance;
import com.evmevel.ui.ApplianceDialog;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

/**
 * Container for the chip appliance: the tile's input slots followed by the player inventory.
 */
public final class ContainerChipAppliance extends Container {

    public final TileEntityChipAppliance tile;
    /**
     * Number of tile slots, read once at construction; container indexes below it are tile slots
     * and the rest are player slots.
     */
    private final int inputs;

    public ContainerChipAppliance(InventoryPlayer player, TileEntityChipAppliance tile) {
        this.tile = tile;
        this.inputs = tile.func_70302_i_();
        for (int index = 0; index < inputs; ++index) {
            final int slot = index;
            func_75146_a(new Slot(tile, index, ApplianceDialog.slotX(tile.scanner(), index),
                    ApplianceDialog.slotY(tile.scanner(), index)) {
                @Override
                public boolean func_75214_a(ItemStack stack) {
                    // Both acceptance and the per-slot limit come from the tile, so the dialog
                    // enforces the same rules as the tile itself.
                    return tile.func_94041_b(slot, stack);
                }

                public int func_75219_a() {
                    return tile.slotLimit(slot);
                }
            });
        }
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                // Player inventory indexes 9 to 35 are the main rows, while the dialog index keeps
                // counting from inputs; with 2 inputs, the first main slot is dialog index 2.
                func_75146_a(new Slot(player, 9 + row * 9 + column,
                        ApplianceDialog.slotX(tile.scanner(), inputs + row * 9 + column),
                        ApplianceDialog.slotY(tile.scanner(), inputs + row * 9 + column)));
            }
        }
        for (int column = 0; column < 9; ++column) {
            // Hotbar indexes 0 to 8 go last; with 2 inputs, hotbar column 0 is container slot 29.
            func_75146_a(
                    new Slot(player, column, ApplianceDialog.slotX(tile.scanner(), inputs + 27 + column),
                            ApplianceDialog.slotY(tile.scanner(), inputs + 27 + column)));
        }
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return tile.func_70300_a(player) && player.func_174831_c(tile.func_174877_v()) <= 64D;
    }

    /** Button id 0 is the activate button, and only an open, in-reach dialog can use it. */
    public boolean func_75140_a(EntityPlayer player, int id) {
        // Besides the id, the player's open container must be this instance, so a stale or foreign
        // container cannot trigger activation.
        if (id != 0 || player.field_71070_bA != this || !func_75145_c(player)) {
            return false;
        }
        tile.activate(player);
        return true;
    }

    /** Shift-click moves a stack from the player inventory into the first input that accepts it,
     * or from an input back into the player inventory. */
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        if (index < 0 || index >= field_75151_b.size() || !func_75145_c(player)) {
            return ItemStack.field_190927_a;
        }
        Slot slot = field_75151_b.get(index);
        if (!slot.func_75216_d()) {
            return ItemStack.field_190927_a;
        }
        ItemStack stack = slot.func_75211_c();
        ItemStack copy = stack.func_77946_l();
        boolean moved = false;
        if (index >= inputs) {
            // Only the first input whose check accepts the stack is tried; if that merge fails,
            // later inputs are not tried and nothing moves.
            for (int input = 0; input < inputs; ++input) {
                if (tile.func_94041_b(input, stack)) {
                    moved = this.func_75135_a(stack, input, input + 1, false);
                    break;
                }
            }
        } else {
            // The true flag searches the player range from its end, where the hotbar slots sit.
            moved = this.func_75135_a(stack, inputs, this.field_75151_b.size(), true);
        }
        if (!moved) {
            return ItemStack.field_190927_a;
        }
        if (stack.func_190926_b()) {
            slot.func_75215_d(ItemStack.field_190927_a);
        } else {
            slot.func_75218_e();
        }
        slot.func_190901_a(player, stack);
        // The copy holds the stack as it was before the move.
        return copy;
    }
}
