// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.items.wrapper;

import net.minecraft.inventory.IInventory;
import net.minecraft.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;

/** An IItemHandler view of an inventory, honouring its stack limit and isItemValidForSlot. */
public class InvWrapper implements IItemHandlerModifiable {
    private final IInventory inv;

    public InvWrapper(IInventory inv) { this.inv = inv; }

    public IInventory getInv() { return inv; }
    @Override public int getSlots() { return inv.func_70302_i_(); }
    @Override public ItemStack getStackInSlot(int slot) { return inv.func_70301_a(slot); }
    @Override public int getSlotLimit(int slot) { return inv.func_70297_j_(); }
    @Override public void setStackInSlot(int slot, ItemStack stack) { inv.func_70299_a(slot, stack); }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.func_190926_b()) return ItemStack.field_190927_a;
        ItemStack existing = inv.func_70301_a(slot);
        int limit = Math.min(stack.func_77976_d(), getSlotLimit(slot));
        if (!existing.func_190926_b()) {
            if (!ItemHandlerHelper.canItemStacksStack(stack, existing)) return stack;
            if (!inv.func_94041_b(slot, stack)) return stack;
            int room = Math.min(existing.func_77976_d(), getSlotLimit(slot)) - existing.func_190916_E();
            if (room <= 0) return stack;
            int moved = Math.min(room, stack.func_190916_E());
            if (!simulate) {
                ItemStack copy = stack.func_77946_l();
                copy.func_190920_e(existing.func_190916_E() + moved);
                inv.func_70299_a(slot, copy);
                inv.func_70296_d();
            }
            return moved >= stack.func_190916_E() ? ItemStack.field_190927_a : ItemHandlerHelper.copyStackWithSize(stack, stack.func_190916_E() - moved);
        }
        if (!inv.func_94041_b(slot, stack)) return stack;
        int moved = Math.min(limit, stack.func_190916_E());
        if (!simulate) {
            // When the whole stack fits, this stub stores a copy, unlike Forge, which stores the
            // caller's stack object itself.
            inv.func_70299_a(slot, ItemHandlerHelper.copyStackWithSize(stack, moved));
            inv.func_70296_d();
        }
        return moved >= stack.func_190916_E() ? ItemStack.field_190927_a : ItemHandlerHelper.copyStackWithSize(stack, stack.func_190916_E() - moved);
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) return ItemStack.field_190927_a;
        ItemStack existing = inv.func_70301_a(slot);
        if (existing.func_190926_b()) return ItemStack.field_190927_a;
        int taken = Math.min(amount, existing.func_190916_E());
        if (simulate) return ItemHandlerHelper.copyStackWithSize(existing, taken);
        ItemStack result = inv.func_70298_a(slot, taken);
        inv.func_70296_d();
        return result;
    }

    /**
     * This stub compares wrappers by the identity of their inventories, unlike Forge, which uses
     * the inventory's own equals and hashCode.
     */
    @Override public boolean equals(Object o) { return o instanceof InvWrapper w && w.inv == inv; }
    @Override public int hashCode() { return System.identityHashCode(inv); }
}
