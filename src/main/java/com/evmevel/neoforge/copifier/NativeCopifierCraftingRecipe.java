/*
 * Implements a crafting recipe that pairs one copifier tool with one other item and produces that
 * item carrying the tool's copied settings. slots classifies each grid cell. assemble reads the
 * tool's clipboard, keeps only the values its mask selects, and passes a copy of the item to the
 * converter. matches simply runs assemble, so any converter rejection means the recipe does not
 * match. The tool is given back as a remaining item.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.items.CopiedSettingsRecipeSlots;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public final class NativeCopifierCraftingRecipe extends CustomRecipe {
    private final Supplier<RecipeSerializer<?>> serializer;
    /**
     * Takes the same arguments as NativeCopifierCraftingItems.apply, and an empty result from it
     * means no match.
     */
    private final Converter converter;

    public NativeCopifierCraftingRecipe(CraftingBookCategory category, Supplier<RecipeSerializer<?>> serializer, Converter converter) {
        super(category);
        this.serializer = Objects.requireNonNull(serializer);
        this.converter = Objects.requireNonNull(converter);
    }

    private static CopiedSettingsRecipeSlots.Selection slots(CraftingInput input) {
        return CopiedSettingsRecipeSlots.find(input.size(), item -> {
            var stack = input.getItem(item);
            // Cell codes: 0 empty, 1 copifier tool, 2 block item, 3 anything else.
            // CopiedSettingsRecipeSlots.find returns the tool and input positions, or null.
            return stack.isEmpty() ? 0 : stack.getItem() instanceof NativeCopifierItem ? 1 : stack.getItem() instanceof BlockItem ? 2 : 3;
        });
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Matching does the full conversion, so its cost and result are the same as assemble.
        return !assemble(input, level.registryAccess()).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        var selection = slots(input);
        if (selection == null) return ItemStack.EMPTY;
        var tag = NativeCopifierItem.data(input.getItem(selection.tool));
        // A tool with no copy in its clipboard matches nothing.
        if (!NativeCopifierClipboard.hasCopy(tag)) return ItemStack.EMPTY;
        var values = NativeCopifierOptions.selected(
            NativeCopifierClipboard.settings(tag), NativeCopifierOptions.maskWords(tag));
        // The grid stack is copied so the converter cannot alter the crafting input.
        return converter.apply(input.getItem(selection.input).copy(), values, registries);
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        var remainder = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int item = 0; item < input.size(); item++) {
            // Every copifier in the grid is returned unchanged, so the tool is not used up; all
            // other cells leave nothing behind.
            if (input.getItem(item).getItem() instanceof NativeCopifierItem) remainder.set(item, input.getItem(item).copy());
        }
        return remainder;
    }

    /**
     * At least two cells are needed, one for the tool and one for the item.
     */
    public boolean canCraftInDimensions(int width, int height) { return width * height >= 2; }

    public RecipeSerializer<?> getSerializer() { return serializer.get(); }

    @FunctionalInterface
    public interface Converter {
        ItemStack apply(ItemStack input, CompoundTag values, HolderLookup.Provider registries);
    }
}
