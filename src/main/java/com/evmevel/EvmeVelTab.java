/*
 * Defines a creative inventory tab keyed evmevel, whose client-only method returns a programmable
 * ramp stack.
 */
package com.evmevel;

import com.evmevel.blocks.ModBlocks;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public class EvmeVelTab extends CreativeTabs {
  public EvmeVelTab() {
    super("evmevel");
  }

  @SideOnly(Side.CLIENT)
  @Override
  public ItemStack func_78016_d() {
    // A fresh single-item stack is built on every call.
    return new ItemStack(ModBlocks.PROGRAMMABLE_RAMP);
  }
}
