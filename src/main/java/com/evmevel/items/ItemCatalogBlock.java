package com.evmevel.items;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.ItemBlock;

/** Block item that appears in no creative tab when it has no creative tab set. */
public final class ItemCatalogBlock extends ItemBlock
{
    public ItemCatalogBlock(Block block) { super(block); }

    @Override public CreativeTabs[] getCreativeTabs()
    {
        // An empty array rather than null, so callers looping over the tabs find none.
        return func_77640_w() == null ? new CreativeTabs[0] : super.getCreativeTabs();
    }
}
