/*
 * Hooks the three InvWrapper mutators. Each first asks NativeRampHeldOwners.blocked about the
 * wrapped Container. While that answer is true, an insert returns the stack untouched, an extract
 * yields nothing, and setStackInSlot does nothing, whatever the simulate flag. The container keeps
 * its contents for as long as a ramp holds it.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.ramp.NativeRampHeldOwners;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks item handler access to a wrapped container while a ramp holds it.
 */
@Mixin(value = InvWrapper.class, remap = false)
public abstract class NativeRampInventoryGuard {
    /**
     * This check runs fresh on every call, so the block lifts as soon as NativeRampHeldOwners
     * stops reporting the container.
     */
    private boolean evmevel$held() {
        return NativeRampHeldOwners.blocked(((InvWrapper) (Object) this).getInv());
    }

    @Inject(
            method = "insertItem", at = @At("HEAD"),
            cancellable = true)
    private void evmevel$rampInsert(
            int slot, ItemStack stack, boolean simulate,
            CallbackInfoReturnable<ItemStack> result) {
        // Handing back the input stack is the item handler's way of saying nothing was inserted.
        if (evmevel$held()) result.setReturnValue(stack);
    }

    @Inject(
            method = "extractItem", at = @At("HEAD"),
            cancellable = true)
    private void evmevel$rampExtract(
            int slot, int amount, boolean simulate,
            CallbackInfoReturnable<ItemStack> result) {
        if (evmevel$held()) {
            // An empty stack signals that nothing was extracted.
            result.setReturnValue(ItemStack.EMPTY);
        }
    }

    /**
     * setStackInSlot returns nothing, so a held container rejects it by cancelling the call.
     */
    @Inject(method = "setStackInSlot", at = @At("HEAD"), cancellable = true)
    private void evmevel$rampReplace(
            int slot, ItemStack stack, CallbackInfo result) {
        if (evmevel$held()) {
            result.cancel();
        }
    }
}
