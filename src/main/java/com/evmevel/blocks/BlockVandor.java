/*
 * Both constructors end in the two-argument one. It registers the block under the evmevel
 * namespace with the key "evmevel." plus the name, puts it in VANDOR_LABS_TAB and applies the
 * fixed values 5.0 and 10.0 and a sound type. It then sets the given light level, which the
 * one-argument form passes as 0.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;

import net.minecraft.block.Block;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;

/** Base of the mod's plain metal blocks: named under the mod, in its tab, with an optional light level. */
public class BlockVandor extends Block {
  public BlockVandor(String name) {
    this(name, 0.0F);
  }

  public BlockVandor(String name, float lightLevel) {
    super(Material.field_151573_f);
    setRegistryName("evmevel", name);
    func_149663_c("evmevel." + name);
    func_149647_a(EvmeVel.VANDOR_LABS_TAB);
    func_149711_c(5.0F);
    func_149752_b(10.0F);
    func_149672_a(SoundType.field_185852_e);
    func_149715_a(lightLevel);
  }
}
