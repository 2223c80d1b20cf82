/*
 * Canopy configuration container whose checks run against the owner() of the tile passed in, not
 * against that tile itself.
 */
package com.evmevel.container;

import com.evmevel.canopy.CanopyInteractions;
import com.evmevel.tiles.TileEntityCanopy;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;
import net.minecraft.util.EnumFacing;

public final class ContainerLargeCanopy extends Container {

    public final TileEntityCanopy tile;

    public ContainerLargeCanopy(TileEntityCanopy tile) {
        this.tile = tile.owner();
    }

    @Override
    public boolean func_75145_c(EntityPlayer player) {
        // Every clause must hold: the world is present, the owner is still the tile at its
        // position and configurable, the selection bounds are within distanceSq 64 of the player's
        // point, func_175149_v is false, and both position checks pass.
        return tile.func_145831_w() != null
                && tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile && tile.configurable()
                && CanopyInteractions.distanceSq(player.func_174824_e(1.0F), tile.selectionBounds()) <= 64.0D
                && !player.func_175149_v()
                && tile.func_145831_w().func_175660_a(player, tile.func_174877_v())
                && player.func_175151_a(tile.func_174877_v(), EnumFacing.UP,
                        player.func_184614_ca());
    }
}
