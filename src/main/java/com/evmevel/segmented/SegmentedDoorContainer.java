/*
 * Container behind a segmented door's settings dialog; it holds the tile and stays usable only
 * while every check in func_75145_c passes.
 */
package com.evmevel.segmented;

import com.evmevel.items.ConfigurationAccess;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.Container;

public final class SegmentedDoorContainer extends Container {
    public final SegmentedDoorTile tile; public SegmentedDoorContainer(SegmentedDoorTile tile) { this.tile = tile; }
    /**
     * The world is checked for null before any other call on it, the position lookup must return
     * this very tile, and the player's distance value must be at most 64.
     */
    @Override public boolean func_75145_c(EntityPlayer player) { return tile.func_145831_w() != null && tile.func_145831_w().func_175667_e(tile.func_174877_v()) && tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile && player.func_174818_b(tile.func_174877_v()) <= 64 && ConfigurationAccess.canEditDialog(player, tile.func_145831_w(), tile.func_174877_v()); }
}
