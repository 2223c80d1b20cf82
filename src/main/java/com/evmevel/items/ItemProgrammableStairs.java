/*
 * Pairs the programmable stairs block with an item that keeps the inherited placement unchanged.
 */
package com.evmevel.items;

import com.evmevel.blocks.BlockProgrammableStairs;

import net.minecraft.item.ItemBlock;

public final class ItemProgrammableStairs extends ItemBlock
{
    public ItemProgrammableStairs(BlockProgrammableStairs block) { super(block); }
}
