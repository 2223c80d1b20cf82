/*
 * A slotless server-side container for the screen selector dialog that only keeps the tile, so
 * message handlers can check they target the same tile and that it is still usable.
 */
package com.evmevel.container;

import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.item.ItemStack;

/**
 * The configuration dialog of a programmable screen or housing. It holds no slots; messages check
 * that the player's open container is this one, for the same tile, and still usable.
 */
public class ContainerAnimatedScreenSelector extends Container {
    /**
     * Read through getTileEntity when a message is matched against the open dialog.
     */
    private final TileEntityAnimatedScreenSelector tile;

    /**
     * The player inventory is ignored because the container adds no slots.
     */
    public ContainerAnimatedScreenSelector(InventoryPlayer inventory, TileEntityAnimatedScreenSelector tile) {
        this.tile = tile;
    }

    public TileEntityAnimatedScreenSelector getTileEntity() {
        return tile;
    }

    /** Usable while the tile is still in place and the player within 8 blocks of it. */
    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return tile != null && !tile.func_145837_r() && tile.isUsableByPlayer(player);
    }

    @Override
    public ItemStack func_82846_b(EntityPlayer player, int index) {
        return ItemStack.field_190927_a;
    }
}
