/*
 * Edits the redstone transmitter item held in one hand. A hidden one-slot preview inventory
 * carries a copy of the stack, so the client sees the current configuration. The dialog stays
 * valid only while the same stack object sits in the same hand and the same hotbar slot is
 * selected, and configure writes to the real stack and then refreshes the preview.
 */
package com.evmevel.container;

import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.redstone.ChannelList;

import java.util.List;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumHand;

public final class ContainerTransmitterItem extends Container {
    /**
     * The exact stack object held when the dialog opened; it is compared by identity, not by
     * contents.
     */
    private final ItemStack original;
    public final EnumHand hand;
    private final int selected;
    private final InventoryBasic preview = new InventoryBasic("Transmitter", false, 1);
    public boolean synchronizedStack;
    /**
     * The preview slot sits far off-screen and refuses both insertion and removal, so it only
     * carries data.
     */
    private void initialize() { preview.func_70299_a(0, original.func_77946_l()); func_75146_a(new Slot(preview, 0, -10000, -10000) { public boolean func_75214_a(ItemStack stack) { return false; } public boolean func_82869_a(EntityPlayer player) { return false; } }); }
    public ItemStack editorStack() { return preview.func_70301_a(0); }
    /**
     * Set once slot contents have arrived, so the client knows when editorStack holds real data.
     */
    public void func_75141_a(int index, ItemStack stack) { super.func_75141_a(index, stack); synchronizedStack = true; }
    public void func_190896_a(List<ItemStack> items) { super.func_190896_a(items); synchronizedStack = true; }
    public ContainerTransmitterItem(EntityPlayer player, EnumHand hand) { this.hand = hand; this.original = player.func_184586_b(hand); this.selected = player.field_71071_by.field_70461_c; initialize(); }
    public ItemStack stack(EntityPlayer player) { return player.func_184586_b(hand); }
    /**
     * Switching hotbar slot, or swapping in any other stack object, even an identical one, ends
     * the dialog.
     */
    public boolean func_75145_c(EntityPlayer player) { if (player == null || player.field_70128_L || player.func_175149_v()) return false; ItemStack stack = stack(player); if (!ItemRedstoneTransmitter.valid(stack)) return false; return player.field_71071_by.field_70461_c == selected && stack == original; }
    /**
     * After writing the channels to the held stack, the inventory is marked changed, the preview
     * gets a fresh copy, and change detection runs at once to send it.
     */
    public void configure(EntityPlayer player, ChannelList channels) { if (!func_75145_c(player)) return; ItemStack stack = stack(player); ItemRedstoneTransmitter.configure(stack, channels); player.field_71071_by.func_70296_d(); preview.func_70299_a(0, stack.func_77946_l()); func_75142_b(); }
}
