/*
 * Guards a container opened for the duplifier item, which stays usable only while the opening
 * conditions still hold.
 */
package com.evmevel.container;

import com.evmevel.items.ModItems;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;

public final class ContainerDuplifier extends Container {

    /**
     * Inventory field_70461_c captured at construction; if the player changes it, func_75145_c
     * returns false.
     */
    private final int selectedSlot;

    public ContainerDuplifier(InventoryPlayer inventory) {
        selectedSlot = inventory.field_70461_c;
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return player.field_71071_by.field_70461_c == selectedSlot
                && player.func_184614_ca().func_77973_b() == ModItems.DUPLIFIER;
    }
}
