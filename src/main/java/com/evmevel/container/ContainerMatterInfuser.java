/*
 * Reuses the furnace container's slots and transfer flow, lays the slots out for the infuser
 * dialog, and narrows the fuel slot to items with infuser fuel ticks. Slot indexes follow the
 * furnace: 0 to 2 are machine slots, 3 to 29 the main inventory and 30 to 38 the hotbar.
 */
package com.evmevel.container;

import com.evmevel.tiles.TileEntityMatterInfuser;
import com.evmevel.ui.InfuserDialog;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.ContainerFurnace;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

/**
 * A furnace container with the infuser's slot layout and a fuel slot that only accepts infuser fuel.
 */
public final class ContainerMatterInfuser extends ContainerFurnace {

    public ContainerMatterInfuser(InventoryPlayer inventory, TileEntityMatterInfuser tile) {
        super(inventory, tile);
        // Move the furnace's slots to the infuser dialog's layout.
        for (int index = 0; index < field_75151_b.size(); ++index) {
            Slot slot = field_75151_b.get(index);
            slot.field_75223_e = InfuserDialog.slotX(index);
            slot.field_75221_f = InfuserDialog.slotY(index);
        }
        Slot fuel = new Slot(tile, 1, InfuserDialog.slotX(1), InfuserDialog.slotY(1)) {

            @Override
            public boolean func_75214_a(ItemStack stack) {
                return TileEntityMatterInfuser.fuelTicks(stack) > 0;
            }
        };
        // The replacement must carry index 1 itself, since it is put into the list directly
        // instead of being added.
        fuel.field_75222_d = 1;
        field_75151_b.set(1, fuel);
    }

    public ItemStack func_82846_b(EntityPlayer player, int index) {
        Slot slot = field_75151_b.get(index);
        if (slot == null || !slot.func_75216_d()) {
            return ItemStack.field_190927_a;
        }
        ItemStack stack = slot.func_75211_c();
        ItemStack copy = stack.func_77946_l();
        // Machine slots empty into player slots 3 to 38, starting from the end; the upper bound 39
        // is exclusive.
        if (index < 3) {
            if (!this.func_75135_a(stack, 3, 39, true)) {
                return ItemStack.field_190927_a;
            }
        } else if (TileEntityMatterInfuser.acceptsInput(stack)) {
            if (!this.func_75135_a(stack, 0, 1, false)) {
                return ItemStack.field_190927_a;
            }
        } else if (TileEntityMatterInfuser.fuelTicks(stack) > 0) {
            if (!this.func_75135_a(stack, 1, 2, false)) {
                return ItemStack.field_190927_a;
            }
        } else if (index < 30) {
            if (!this.func_75135_a(stack, 30, 39, false)) {
                return ItemStack.field_190927_a;
            }
        } else if (!this.func_75135_a(stack, 3, 30, false)) {
            return ItemStack.field_190927_a;
        }
        if (stack.func_190926_b()) {
            slot.func_75215_d(ItemStack.field_190927_a);
        } else {
            slot.func_75218_e();
        }
        // An unchanged count means nothing moved, so an empty stack is returned.
        if (stack.func_190916_E() == copy.func_190916_E()) {
            return ItemStack.field_190927_a;
        }
        slot.func_190901_a(player, stack);
        return copy;
    }
}
