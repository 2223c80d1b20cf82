/*
 * Reuses the redstone channel container for a module rack's output and adds a keep-open check.
 */
package com.evmevel.container;

import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.TileEntityModuleRack;

import net.minecraft.entity.player.EntityPlayer;

public final class ContainerModuleRack extends ContainerRedstoneChannel {
    public final TileEntityModuleRack tile;
    public ContainerModuleRack(TileEntityModuleRack tile) { super(tile.output); this.tile = tile; }
    public boolean func_75145_c(EntityPlayer player) {
        // The dialog stays open only while the rack is not inert, not removed, loaded, still the
        // tile at its own position, and the player may keep the dialog open there.
        return !tile.inert() && !tile.func_145837_r() && tile.func_145831_w() != null && tile.func_145831_w().func_175667_e(tile.func_174877_v()) && tile.func_145831_w().func_175625_s(tile.func_174877_v()) == tile && ConfigurationAccess.canKeepDialogOpen(player, tile.func_145831_w(), tile.func_174877_v());
    }
}
