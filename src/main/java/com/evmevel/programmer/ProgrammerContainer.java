/*
 * Builds the inventory screen for a ProgrammerTile. Container indices 0 to 2 are the tile's slots,
 * 3 to 29 the main player inventory (player indices 9 to 35) and 30 to 38 the hotbar (player
 * indices 0 to 8). Each slot sits at the ProgrammerDialog coordinates for its container index.
 * Shift-clicks move items between the tile slots and player storage, and the screen stays open
 * only while tile.usable allows it.
 */
package com.evmevel.programmer;

import com.evmevel.ui.ProgrammerDialog;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

/** Three single-item programmer slots plus ordinary player storage. */
public final class ProgrammerContainer extends Container {
    public final ProgrammerTile tile;

    public ProgrammerContainer(InventoryPlayer inventory, ProgrammerTile tile) {
        this.tile = tile;
        for (int s = 0; s < 3; s++) {
            final int slot = s;
            // Each tile slot holds at most one item and accepts only what the tile's func_94041_b
            // allows for that slot index.
            func_75146_a(new Slot(tile, s, ProgrammerDialog.slotX(s),
                    ProgrammerDialog.slotY(s)) {
                @Override public boolean func_75214_a(ItemStack stack) {
                    return tile.func_94041_b(slot, stack);
                }

                @Override public int func_75219_a() {
                    return 1;
                }
            });
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) addPlayerSlot(inventory, c + r * 9 + 9);
        }
        for (int c = 0; c < 9; c++) addPlayerSlot(inventory, c);
    }

    private void addPlayerSlot(InventoryPlayer inventory, int index) {
        // The current slot count is the container index the new slot will get, so the dialog lays
        // out player slots by container index, not by player inventory index.
        int s = this.field_75151_b.size();
        this.func_75146_a(new Slot(inventory, index,
                ProgrammerDialog.slotX(s),
                ProgrammerDialog.slotY(s)));
    }

    @Override public boolean func_75145_c(EntityPlayer player) { return tile.usable(player); }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        // Out-of-range indices return empty, which ends the shift-click transfer.
        if (index < 0 || index >= this.field_75151_b.size()) return ItemStack.field_190927_a;
        Slot source = (Slot) field_75151_b.get(index);
        if (!source.func_75216_d()) return ItemStack.field_190927_a;
        ItemStack stack = source.func_75211_c();
        ItemStack original = stack.func_77946_l();
        if (index < 3) {
            // From a tile slot, the stack goes into the player range from index 3 to the end, with
            // the last argument set to true.
            if (!this.func_75135_a(stack, 3, this.field_75151_b.size(), true)) return ItemStack.field_190927_a;
        } else {
            boolean placed = false;
            // From player storage, tile slots are tried in order 0, 1, 2, each as a one-slot
            // range, and only where func_94041_b accepts the stack; the first success stops the
            // search.
            for (int protectedSlot = 0; protectedSlot < 3; protectedSlot++) {
                if (tile.func_94041_b(protectedSlot, stack)
                        && this.func_75135_a(stack, protectedSlot, protectedSlot + 1, false)) {
                    placed = true;
                    break;
                }
            }
            if (!placed) return ItemStack.field_190927_a;
        }
        if (stack.func_190926_b()) source.func_75215_d(ItemStack.field_190927_a);
        else source.func_75218_e();
        // An unchanged count means nothing moved, and returning empty stops the caller from
        // repeating the transfer.
        if (original.func_190916_E() == stack.func_190916_E()) return ItemStack.field_190927_a;
        source.func_190901_a(player, stack);
        // The tile is notified only after a real move.
        tile.changed();
        return original;
    }
}
