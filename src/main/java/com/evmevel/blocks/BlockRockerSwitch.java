/*
 * Rocker switch: a mounted switch built with the parent flag false.
 */
package com.evmevel.blocks;

public final class BlockRockerSwitch extends BlockMountedSwitch {
    public BlockRockerSwitch(String name) { super(name, false); }
}
