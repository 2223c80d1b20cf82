/*
 * Container for a programmable glass tile, kept open while the tile is still the one at its
 * position, the block there is a BlockProgrammableGlass, and func_174818_b of that position is at
 * most 64.0D.
 */
package com.evmevel.container;

import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;

public final class ContainerProgrammableGlass extends Container {

    /**
     * Set once by the constructor; every check in func_75145_c reads it.
     */
    public final TileEntityProgrammableGlass tile;

    public ContainerProgrammableGlass(TileEntityProgrammableGlass tile) {
        this.tile = tile;
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        return tile.func_145831_w() != null
                && tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile
                && tile.func_145831_w().func_180495_p(tile.func_174877_v())
                        .func_177230_c() instanceof BlockProgrammableGlass
                && player.func_174818_b(tile.func_174877_v()) <= 64.0D;
    }
}
