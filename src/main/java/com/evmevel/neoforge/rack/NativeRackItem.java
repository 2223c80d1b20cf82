/*
 * Places the rack block from its item but returns FAIL for any stack holding block entity data,
 * either as the component or as a BlockEntityTag in custom data, or holding contained ownership,
 * so a placed rack never takes block entity state from the item.
 */
package com.evmevel.neoforge.rack;

import com.evmevel.neoforge.inventory.NativeInventoryItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;

public final class NativeRackItem extends BlockItem {
	public NativeRackItem(NativeRackBlock block, Item.Properties properties) {
		super(block, properties);
	}

	@Override
	public InteractionResult place(BlockPlaceContext context) {
		ItemStack stack = context.getItemInHand();
		CompoundTag raw = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		if (stack.has(DataComponents.BLOCK_ENTITY_DATA) || raw.contains("BlockEntityTag")
			|| NativeInventoryItems.containedOwnership(stack)) {
			return InteractionResult.FAIL;
		}
		return super.place(context);
	}
}
