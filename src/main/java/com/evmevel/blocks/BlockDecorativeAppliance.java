/*
 * Named directional block that adds nothing to the behaviour it inherits.
 */
package com.evmevel.blocks;

public final class BlockDecorativeAppliance extends BlockVandorDirectional {
  public BlockDecorativeAppliance(final String name) {
    super(name);
  }
}
