/*
 * Container for a programmable chair tile, usable while the tile is still in place on a matching
 * block and the player is near.
 */
package com.evmevel.container;

import com.evmevel.blocks.BlockConnectedSeat;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityProgrammableChair;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;

public final class ContainerProgrammableChair extends Container {

    public final TileEntityProgrammableChair tile;

    public ContainerProgrammableChair(TileEntityProgrammableChair tile) {
        this.tile = tile;
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        // The block at the tile's position may be either ModBlocks.PROGRAMMABLE_CHAIR or any
        // BlockConnectedSeat; func_174818_b of that position is then limited to 64.0D.
        return tile.func_145831_w() != null
                && tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile
                && (tile.func_145831_w().func_180495_p(tile.func_174877_v())
                        .func_177230_c() == ModBlocks.PROGRAMMABLE_CHAIR
                        || tile.func_145831_w().func_180495_p(tile.func_174877_v())
                                .func_177230_c() instanceof BlockConnectedSeat)
                && player.func_174818_b(tile.func_174877_v()) <= 64.0D;
    }
}
