/*
 * Programmable housing cube that differs from its screen selector base only in its creative
 * listing. The client-side tab fill keeps the parent's entries and then lets AppliancePresets
 * append configured variants of this block.
 */
package com.evmevel.blocks;

import com.evmevel.items.AppliancePresets;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Full programmable housing cube. Facing, placement, configuration screen and configured drops
 * come from the screen selector base; the port counterpart is neoforge.ProgrammableBlock.
 */
public class BlockProgrammableBlock extends BlockAnimatedScreenSelector {
    public BlockProgrammableBlock(String name) {
        super(name);
    }

    /**
     * Runs on the client only, where the creative tab contents are built.
     */
    @Override
    @SideOnly(Side.CLIENT)
    public void func_149666_a(CreativeTabs tab, NonNullList<ItemStack> list) {
        // Presets are added after the default entries.
        super.func_149666_a(tab, list); AppliancePresets.creative(this, tab, list);
    }
}
