// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.items.wrapper;

import net.minecraft.inventory.ISidedInventory;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemHandlerHelper;

/** The slots an ISidedInventory exposes on one face, with its insert and extract rules. */
public class SidedInvWrapper implements IItemHandlerModifiable {
    protected final ISidedInventory inv;
    protected final EnumFacing side;

    public SidedInvWrapper(ISidedInventory inv, EnumFacing side) { this.inv = inv; this.side = side; }

    public static int getSlot(ISidedInventory inv, int slot, EnumFacing side) {
        int[] slots = inv.func_180463_a(side);
        return slot < slots.length ? slots[slot] : -1;
    }

    @Override public int getSlots() { return inv.func_180463_a(side).length; }
    @Override public ItemStack getStackInSlot(int slot) {
        int i = getSlot(inv, slot, side);
        return i == -1 ? ItemStack.field_190927_a : inv.func_70301_a(i);
    }
    @Override public int getSlotLimit(int slot) { return inv.func_70297_j_(); }
    @Override public void setStackInSlot(int slot, ItemStack stack) {
        int i = getSlot(inv, slot, side);
        if (i != -1) inv.func_70299_a(i, stack);
    }

    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.func_190926_b()) return ItemStack.field_190927_a;
        int i = getSlot(inv, slot, side);
        if (i == -1 || !inv.func_94041_b(i, stack) || !inv.func_180462_a(i, stack, side)) return stack;
        ItemStack existing = inv.func_70301_a(i);
        int limit = Math.min(stack.func_77976_d(), getSlotLimit(slot));
        if (!existing.func_190926_b()) {
            if (!ItemHandlerHelper.canItemStacksStack(stack, existing)) return stack;
            limit = Math.min(existing.func_77976_d(), getSlotLimit(slot)) - existing.func_190916_E();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.func_190916_E());
        if (!simulate) {
            inv.func_70299_a(i, ItemHandlerHelper.copyStackWithSize(stack, existing.func_190916_E() + moved));
            inv.func_70296_d();
        }
        return moved >= stack.func_190916_E() ? ItemStack.field_190927_a : ItemHandlerHelper.copyStackWithSize(stack, stack.func_190916_E() - moved);
    }

    @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount == 0) return ItemStack.field_190927_a;
        int i = getSlot(inv, slot, side);
        if (i == -1) return ItemStack.field_190927_a;
        ItemStack existing = inv.func_70301_a(i);
        if (existing.func_190926_b() || !inv.func_180461_b(i, existing, side)) return ItemStack.field_190927_a;
        int taken = Math.min(amount, existing.func_190916_E());
        if (simulate) return ItemHandlerHelper.copyStackWithSize(existing, taken);
        ItemStack result = inv.func_70298_a(i, taken);
        inv.func_70296_d();
        return result;
    }
}
