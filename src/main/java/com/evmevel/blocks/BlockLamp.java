/*
 * Lit console lamp block; it adds nothing to BlockVandorConsole but its name.
 */
package com.evmevel.blocks;

/** A lit console lamp; its unlit twin is a BlockLampOff. */
public class BlockLamp extends BlockVandorConsole {
  public BlockLamp(String name) {
    super(name);
  }
}
