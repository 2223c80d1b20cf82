// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.items.wrapper;

import net.minecraft.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

public class RangedWrapper implements IItemHandlerModifiable {
    private final IItemHandlerModifiable compose;
    private final int minSlot, maxSlot;

    /**
     * Forge throws IllegalArgumentException unless maxSlotExclusive exceeds minSlot; this stub
     * accepts any bounds.
     */
    public RangedWrapper(IItemHandlerModifiable compose, int minSlot, int maxSlotExclusive) {
        this.compose = compose; this.minSlot = minSlot; this.maxSlot = maxSlotExclusive;
    }

    private boolean in(int slot) { return slot >= 0 && slot < maxSlot - minSlot; }
    @Override public int getSlots() { return maxSlot - minSlot; }
    @Override public ItemStack getStackInSlot(int slot) { return in(slot) ? compose.getStackInSlot(slot + minSlot) : ItemStack.field_190927_a; }
    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return in(slot) ? compose.insertItem(slot + minSlot, stack, simulate) : stack; }
    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return in(slot) ? compose.extractItem(slot + minSlot, amount, simulate) : ItemStack.field_190927_a; }
    @Override public void setStackInSlot(int slot, ItemStack stack) { if (in(slot)) compose.setStackInSlot(slot + minSlot, stack); }
    @Override public int getSlotLimit(int slot) { return in(slot) ? compose.getSlotLimit(slot + minSlot) : 0; }
}
