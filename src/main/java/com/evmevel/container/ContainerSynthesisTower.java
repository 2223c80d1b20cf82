/*
 * Backs the synthesis tower screen. It has seven machine slots, the 27 main inventory slots and
 * the 9 hotbar slots, all placed by SynthesisDialog.Layout. Eight machine values are streamed
 * through WindowPropertyDeltas. A button id switches digitizing mode, and shift-clicks route
 * stacks between the machine slots and the player inventory.
 */
package com.evmevel.container;

import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.ui.SynthesisDialog;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.IContainerListener;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

public final class ContainerSynthesisTower extends Container {
    public final TileEntityConstructor tile;
    public final int[] values = new int[8];
    private final WindowPropertyDeltas<IContainerListener> deltas = new WindowPropertyDeltas<>((listener, id, value) -> listener.func_71112_a(this, id, value));

    public ContainerSynthesisTower(InventoryPlayer player, TileEntityConstructor tile) {
        // On the client world, slots and the chip use local placeholder inventories of 6 and 1
        // slots; on the server they use the tile's synthesis inventory and the tile itself.
        this.tile = tile; IItemHandler slots = player.field_70458_d.field_70170_p.field_72995_K ? new ItemStackHandler(6) : tile.synthesisInventory(); IInventory chip = player.field_70458_d.field_70170_p.field_72995_K ? new InventoryBasic("", false, 1) : tile;
        // Slot order is 0, 1 (which refuses insertion) and 2 from the handler, then 3 for the chip
        // (validated by the tile), then 4 to 6 from handler slots 3 to 5.
        func_75146_a(new SlotItemHandler(slots, 0, 28, 190)); func_75146_a(new SlotItemHandler(slots, 1, 118, 190) { public boolean func_75214_a(ItemStack stack) { return false; } }); func_75146_a(new SlotItemHandler(slots, 2, 208, 190)); func_75146_a(new Slot(chip, 0, 298, 190) { public boolean func_75214_a(ItemStack stack) { return tile.func_94041_b(0, stack); } }); for (int i = 1; i < 4; i++) func_75146_a(new SlotItemHandler(slots, 2 + i, 208 + i * 18, 190));
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) func_75146_a(new Slot(player, col + row * 9 + 9, 100 + col * 18, 224 + row * 18));
        for (int col = 0; col < 9; col++) func_75146_a(new Slot(player, col, 100 + col * 18, 282));
        SynthesisDialog.Layout layout = new SynthesisDialog.Layout(false);
        // The layout replaces the coordinates given above, so slot positions follow the slot
        // index, not the constructor arguments.
        for (int i = 0; i < field_75151_b.size(); i++) { field_75151_b.get(i).field_75223_e = layout.slotX(i); field_75151_b.get(i).field_75221_f = layout.slotY(i); }
        sample();
    }
    /**
     * Build progress is sent as a whole number: a progress of 0.5 times 200 rounds to 100.
     */
    private void sample() { values[0] = tile.selectedDesign(); values[1] = Math.round(tile.buildProgress() * 200F); values[2] = tile.batteryEnergy(); values[3] = tile.batteryCapacity(); values[4] = tile.externalPowerConnected() ? 1 : 0; values[5] = tile.buildDesign(); values[6] = tile.digitizing() ? 1 : 0; values[7] = tile.selectedRecipeCost(); }
    public void func_75142_b() { super.func_75142_b(); sample(); for (IContainerListener listener : field_75149_d) deltas.sendChanges(listener, values); }
    public void func_82847_b(IContainerListener listener) { super.func_82847_b(listener); deltas.removeListener(listener); }
    public void func_75137_b(int id, int data) { WindowPropertyDeltas.receive(values, id, data); }
    /**
     * Only modes 0 and 1 are accepted, and only from the player who has this container open; when
     * the tile refuses the switch, the server shows the player a status message.
     */
    public boolean func_75140_a(EntityPlayer player, int mode) { if (mode < 0 || mode > 1 || player.field_71070_bA != this || !func_75145_c(player)) return false; boolean changed = tile.setDigitizing(mode == 1); if (!changed && !player.field_70170_p.field_72995_K) player.func_146105_b(new TextComponentString("Wait for processing and remove the input/output before changing mode."), true); return changed; }
    public boolean func_75145_c(EntityPlayer player) { return tile.builder() && tile.formed() && !tile.func_145837_r() && tile.func_145831_w() == player.field_70170_p && player.field_70170_p.func_175667_e(tile.func_174877_v()) && player.field_70170_p.func_175625_s(tile.func_174877_v()) == tile && tile.func_70300_a(player) && ConfigurationAccess.canEditDialog(player, player.field_70170_p, tile.func_174877_v()); }
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        if (index < 0 || index >= field_75151_b.size() || !func_75145_c(player)) return ItemStack.field_190927_a; Slot slot = field_75151_b.get(index); if (!slot.func_75216_d()) return ItemStack.field_190927_a; ItemStack stack = slot.func_75211_c(); ItemStack before = stack.func_77946_l();
        // A stack from the player inventory (index 7 and up) tries the machine slots 0, 2, 4, 5, 6
        // and 3 in that order, never the output slot 1; if none accepts it, main inventory (7 to
        // 33) moves to the hotbar (34 to 42) and the hotbar moves to the main inventory.
        if (index >= 7) { boolean moved = false; for (int target : new int[] { 0, 2, 4, 5, 6, 3 }) if (field_75151_b.get(target).func_75214_a(stack) && func_75135_a(stack, target, target + 1, false)) { moved = true; break; } if (!moved) { if (index < 34) { if (!func_75135_a(stack, 34, 43, false)) return ItemStack.field_190927_a; } else if (!func_75135_a(stack, 7, 34, false)) return ItemStack.field_190927_a; } }
        else if (!func_75135_a(stack, 7, 43, true)) return ItemStack.field_190927_a;
        // Returning an empty stack when the count did not change ends the repeated shift-click;
        // otherwise the take hook runs and the stack as it was before the move is returned.
        if (stack.func_190926_b()) slot.func_75215_d(ItemStack.field_190927_a); else slot.func_75218_e(); if (stack.func_190916_E() == before.func_190916_E()) return ItemStack.field_190927_a; slot.func_190901_a(player, stack); return before;
    }
}
