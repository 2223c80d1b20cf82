/*
 * Defines a glass block configured entirely in its constructor from the given name and fixed
 * values, drawn in the translucent layer on the client.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;

import net.minecraft.block.BlockGlass;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.util.BlockRenderLayer;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

public class BlockCockpitGlass extends BlockGlass {
    public BlockCockpitGlass(String name) {
        super(Material.field_151592_s, false);
        // Registry names must be unique, and this one is reused with an evmevel. prefix on the
        // next line.
        setRegistryName(name);
        func_149663_c("evmevel." + name);
        func_149647_a(EvmeVel.VANDOR_LABS_TAB);
        func_149711_c(0.3f);
        func_149672_a(SoundType.field_185853_f);
        func_149713_g(0);
    }
    /**
     * Client-only, because dedicated servers do no rendering.
     */
    @SideOnly(Side.CLIENT) @Override public BlockRenderLayer func_180664_k() { return BlockRenderLayer.TRANSLUCENT; }
}
