/*
 * Trapdoor container that reuses every ContainerRedstoneChannel check, passing the trapdoor tile
 * as the channel member.
 */
package com.evmevel.container;

import com.evmevel.tiles.TileEntityProgrammableTrapdoor;

public final class ContainerProgrammableTrapdoor extends ContainerRedstoneChannel {

    public ContainerProgrammableTrapdoor(TileEntityProgrammableTrapdoor tile) {
        super(tile);
    }
}
