/*
 * Adds an int field to every CraftingInput through TransmitterCraftingContext. ofPositioned fills
 * it when a 3 by 3 grid holds two transmitter items side by side in its middle row. The stored
 * value is the index of the item in the centre column plus one, so the default 0 means no source.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.redstone.NativeTransmitterItem;
import com.evmevel.neoforge.redstone.TransmitterCraftingContext;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CraftingInput.class)
public abstract class CraftingInputMixin implements TransmitterCraftingContext {
    /**
     * 0 by default; otherwise the input slot index of the source plus one.
     */
    @Unique private int evmevel$copySource;

    @Override
    public int evmevel$copySource() {
        return evmevel$copySource;
    }

    @Override
    public void evmevel$copySource(int encodedIndex) {
        evmevel$copySource = encodedIndex;
    }

    @Inject(method = "ofPositioned", at = @At("RETURN"))
    private static void evmevel$captureCenter(
        int width, int height, List<ItemStack> items,
        CallbackInfoReturnable<CraftingInput.Positioned> callback) {
        if (width != 3 || height != 3) return;
        CraftingInput.Positioned positioned = callback.getReturnValue();
        CraftingInput input = positioned.input();
        // The positioned input covers only the occupied area. A 2 by 1 input with two ingredients
        // and top 1 therefore means two adjacent items in the middle row.
        if (input.width() != 2 || input.height() != 1 || input.ingredientCount() != 2
            || positioned.top() != 1) {
            return;
        }
        // With left 0 the items fill the left and centre columns and source is 1. With left 1 they
        // fill the centre and right columns and source is 0. Either way, source is the input index
        // of the centre item.
        int source = 1 - positioned.left();
        if (source < 0 || source > 1) return;
        // Both items must be transmitters. Storing source + 1 keeps 0 free to mean that no copy
        // source was found.
        if (input.getItem(0).getItem() instanceof NativeTransmitterItem
            && input.getItem(1).getItem() instanceof NativeTransmitterItem) {
            ((TransmitterCraftingContext) input).evmevel$copySource(source + 1);
        }
    }
}
