/*
 * Short-circuits RecipeCache.get for one input shape: a 2 by 1 crafting input whose two slots both
 * hold NativeTransmitterItem stacks. For that input the level's recipe manager is asked directly
 * and its answer is returned. Every other input falls through to the cache.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.redstone.NativeTransmitterItem;

import java.util.Optional;

import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeCache;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bypasses the recipe cache for a two by one grid of two transmitter items,
 * so the recipe manager matches that crafting input itself.
 */
@Mixin(RecipeCache.class)
public abstract class RecipeCacheMixin {
    @Inject(
            method = "get",
            at = @At("HEAD"),
            cancellable = true)
    private void evmevel$matchOriginalGrid(
            Level level,
            CraftingInput craftingInput,
            CallbackInfoReturnable<Optional<RecipeHolder<CraftingRecipe>>>
                    callback) {
        // Example: a 2 by 1 input with two non-empty stacks passes on; a 2 by 1 input with one
        // empty slot has ingredientCount 1 and returns here.
        if (craftingInput.width() != 2 || craftingInput.height() != 1
                || craftingInput.ingredientCount() != 2) {
            return;
        }
        // Slots 0 and 1 are the two cells of the 2 by 1 grid, and both must hold a transmitter
        // item.
        if (!(craftingInput.getItem(0).getItem()
                instanceof NativeTransmitterItem)
                || !(craftingInput.getItem(1).getItem()
                instanceof NativeTransmitterItem)) {
            return;
        }
        // getRecipeFor gives an empty Optional when nothing matches, and that is returned as-is
        // rather than falling back to the cache.
        callback.setReturnValue(level.getRecipeManager().getRecipeFor(
                RecipeType.CRAFTING, craftingInput, level));
    }
}
