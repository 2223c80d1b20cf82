/*
 * Passes the name, true and the default size unchanged to BlockIndustrialLever.
 */
package com.evmevel.blocks;

/** The twin-handle power levers: small (size 0) and large (size 1) by default. */
public class BlockTwinPowerLever extends BlockIndustrialLever {
    public BlockTwinPowerLever(String name, int defaultSize) { super(name, true, defaultSize); }
}
