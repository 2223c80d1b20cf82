/*
 * Passes true as the second argument to BlockMountedSwitch, the flag the Javadoc ties to momentary
 * pressing.
 */
package com.evmevel.blocks;

/** A momentary mounted switch: on while pressed, released by its scheduled tick. */
public class BlockPushButton extends BlockMountedSwitch {
    public BlockPushButton(String name) { super(name, true); }
}
