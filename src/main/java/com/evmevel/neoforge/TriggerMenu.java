/*
 * Server and client container for configuring a trigger block, bound to the block entity at the
 * given position.
 */
package com.evmevel.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class TriggerMenu extends AbstractContainerMenu {
    public final NativeTriggerBlockEntity tile;

    public TriggerMenu(int id, Inventory inventory, BlockPos pos) {
        super(EvmeVelBootstrap.TRIGGER_MENU.get(), id);
        // Construction fails with an exception when the position holds no trigger block entity, so
        // tile is never null.
        if (inventory.player.level().getBlockEntity(pos) instanceof NativeTriggerBlockEntity entity) tile = entity;
        else throw new IllegalArgumentException("Missing Trigger");
    }

    /**
     * The menu stays open only while the player may still edit this block entity.
     */
    @Override public boolean stillValid(Player player) { return NativeConfigurationAccess.canEdit(player, tile); }
    /**
     * Shift-click moves nothing because the menu has no slots.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
