/*
 * Each constant serializes as the lowercase name string that func_176610_l returns.
 */
package com.evmevel.blocks;

import net.minecraft.util.IStringSerializable;

/** Which face a console was placed on: a top face, a bottom face or a side. */
public enum Vertical implements IStringSerializable {
  UP("up"), DOWN("down"), LEVEL("level");

  private final String name;

  Vertical(String name) { this.name = name; }

  @Override public String func_176610_l() { return name; }
}
