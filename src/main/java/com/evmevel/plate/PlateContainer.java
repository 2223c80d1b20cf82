/*
 * Holds the PlateTile being edited and decides whether its settings dialog stays usable.
 */
package com.evmevel.plate;

import com.evmevel.items.ConfigurationAccess;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;

/** Container for the pressure plate settings dialog. */
public final class PlateContainer extends Container {
    public final PlateTile tile;

    public PlateContainer(PlateTile tile) { this.tile = tile; }

    @Override public boolean func_75145_c(EntityPlayer player) {
        // Usable only while the world check passes, the tile at that position is this same
        // instance, and canEditDialog allows the player.
        return tile.func_145831_w() != null
                && tile.func_145831_w().func_175667_e(tile.func_174877_v())
                && tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile
                && ConfigurationAccess.canEditDialog(player, tile.func_145831_w(), tile.func_174877_v());
    }
}
