/*
 * Abstract door base that republishes the configurable space door's PAIRED property, so both door
 * kinds carry the same property object in their states.
 */
package com.evmevel.blocks;

import net.minecraft.block.properties.PropertyBool;

/**
 * Door leaves that join a neighbouring leaf into one double door. {@link #PAIRED} is the
 * state property the configurable space doors carry for that join.
 */
public abstract class BlockConnectingDetailedDoor extends BlockVandorDoor {
    public static final PropertyBool PAIRED = BlockConfigurableSpaceDoor.PAIRED;

    protected BlockConnectingDetailedDoor(String name) {
        super(name);
    }
}
