/*
 * Keeps a turntable surface dialog open only while its tile is loaded, in place, within a distance
 * of 64 and editable by the player.
 */
package com.evmevel.container;

import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.TileEntityTurntableSurface;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;

public final class ContainerSurface extends Container {
    public final TileEntityTurntableSurface tile;
    public ContainerSurface(TileEntityTurntableSurface tile) { this.tile = tile; }
    public boolean func_75145_c(EntityPlayer player) {
        return tile.func_145831_w() != null && tile.func_145831_w().func_175667_e(tile.func_174877_v()) && tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile && player.func_174818_b(tile.func_174877_v()) <= 64D && ConfigurationAccess.canEditDialog(player, tile.func_145831_w(), tile.func_174877_v());
    }
}
