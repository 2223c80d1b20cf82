package com.evmevel.neoforge.appliances;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** Cube item that shows its preset name when one is set, else the block's name. */
public final class NativeConfiguredCubeItem extends BlockItem {
    public NativeConfiguredCubeItem(Block block, Item.Properties properties) { super(block, properties); }

    /**
     * A preset name replaces the block name whenever the stack carries one; null means no preset.
     */
    @Override public Component getName(ItemStack stack) {
        Component custom = NativeAirConditionerPresets.name(stack);
        return custom == null ? super.getName(stack) : custom;
    }
}
