// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.items;

import net.minecraft.inventory.InventoryBasic;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

/** A container slot backed by an IItemHandler slot. */
public class SlotItemHandler extends Slot {
    private final IItemHandler itemHandler;
    private final int index;

    public SlotItemHandler(IItemHandler itemHandler, int index, int xPosition, int yPosition) {
        super(new InventoryBasic("[Null]", true, 0), index, xPosition, yPosition);
        this.itemHandler = itemHandler;
        this.index = index;
    }

    public IItemHandler getItemHandler() { return itemHandler; }

    @Override public boolean func_75214_a(ItemStack stack) {
        if (stack.func_190926_b()) return false;
        ItemStack remainder;
        if (itemHandler instanceof IItemHandlerModifiable handler) {
            ItemStack current = handler.getStackInSlot(index);
            handler.setStackInSlot(index, ItemStack.field_190927_a);
            remainder = handler.insertItem(index, stack, true);
            handler.setStackInSlot(index, current);
        } else {
            remainder = itemHandler.insertItem(index, stack, true);
        }
        return remainder.func_190916_E() < stack.func_190916_E();
    }

    @Override public ItemStack func_75211_c() { return itemHandler.getStackInSlot(index); }

    @Override public void func_75215_d(ItemStack stack) {
        ((IItemHandlerModifiable) itemHandler).setStackInSlot(index, stack);
        func_75218_e();
    }

    /**
     * This stub overrides neither canTakeStack nor getItemStackLimit, so the plain Slot answers
     * both, unlike Forge, which asks the handler, for example with a simulated one-item extract.
     */
    @Override public int func_75219_a() { return itemHandler.getSlotLimit(index); }

    public ItemStack func_75209_a(int amount) { return itemHandler.extractItem(index, amount, false); }
}
