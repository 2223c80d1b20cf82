/*
 * Implements a crafting recipe that copies the channels of one transmitter onto another. source
 * accepts only a two-item 2 by 1 input that is a TransmitterCraftingContext with both items valid,
 * and it turns the one-based copySource into a slot index. assemble and getRemainingItems both
 * call source, so they agree on which item is copied and which is returned.
 */
package com.evmevel.neoforge.redstone;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class TransmitterCopyRecipe extends CustomRecipe {
	public TransmitterCopyRecipe(CraftingBookCategory category) {
		super(category);
	}

	private static int source(CraftingInput input) {
		if (!(input instanceof TransmitterCraftingContext context)
			|| input.width() != 2 || input.height() != 1 || input.ingredientCount() != 2) return -1;
		// copySource 2 gives index 1, so slot 1 is the source and slot 0 the target; 0 or anything
		// above 2 matches nothing.
		int source = context.evmevel$copySource() - 1;
		return source >= 0 && source <= 1 && NativeTransmitterItem.valid(input.getItem(0))
			&& NativeTransmitterItem.valid(input.getItem(1)) ? source : -1;
	}

	@Override
	public boolean matches(CraftingInput input, Level level) {
		return source(input) >= 0;
	}

	@Override
	public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
		int source = source(input);
		if (source < 0) return ItemStack.EMPTY;
		ItemStack target = input.getItem(1 - source).copyWithCount(1);
		NativeTransmitterItem.configure(target, NativeTransmitterItem.channels(input.getItem(source)));
		return target;
	}

	@Override
	public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
		NonNullList<ItemStack> result = NonNullList.withSize(input.size(), ItemStack.EMPTY);
		int source = source(input);
		// The source transmitter goes back to the grid, so only the target is consumed.
		if (source >= 0) result.set(source, input.getItem(source).copyWithCount(1));
		return result;
	}

	@Override
	public boolean canCraftInDimensions(int width, int height) {
		return width == 3 && height == 3;
	}

	@Override
	public RecipeSerializer<?> getSerializer() {
		return TransmitterCopyRegistration.SERIALIZER.get();
	}
}
