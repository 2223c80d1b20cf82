/*
 * Container for a wireless redstone tile that passes the tile to the channel container and keeps a
 * typed reference.
 */
package com.evmevel.container;

import com.evmevel.tiles.TileEntityWirelessRedstone;

public final class ContainerWirelessRedstone extends ContainerRedstoneChannel {
    public final TileEntityWirelessRedstone tile;
    public ContainerWirelessRedstone(TileEntityWirelessRedstone tile){ super(tile); this.tile=tile; }
}
