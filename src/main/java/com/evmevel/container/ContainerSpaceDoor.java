/*
 * Space door container that inherits all of ContainerRedstoneChannel's open checks unchanged.
 */
package com.evmevel.container;

import com.evmevel.tiles.TileEntitySpaceDoor;

public class ContainerSpaceDoor extends ContainerRedstoneChannel {

    public ContainerSpaceDoor(TileEntitySpaceDoor door) {
        super(door);
    }
}
