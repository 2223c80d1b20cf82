/*
 * Blocks changes to an item handler while its owning block entity is held. The constructor hook
 * records the owner. Later inserts then return the offered stack, extracts return empty, and slot
 * setters are cancelled. All three hooks ask evmevel$held, so any owner that blocksMutation
 * reports as held freezes the handler's contents.
 */
package com.evmevel.neoforge.mixin.optional;

import com.evmevel.neoforge.vehicle.NativeVehicleRftoolsCell;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mcjty.lib.container.GenericItemHandler",
       remap = false)
public abstract class NativeRftoolsCellInventoryEscrow {

    @Unique
    private BlockEntity evmevel$owner;

    /**
     * Both constructor arguments are coerced to Object, so this matches the two-argument
     * constructor without naming the library's parameter types.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void evmevel$rememberOwner(@Coerce final Object tile,
                                          @Coerce final Object factory,
                                          final CallbackInfo result) {
        this.evmevel$owner = (BlockEntity) tile;
    }

    @Unique
    private boolean evmevel$held() {
        // A null owner counts as not held, so a handler with no recorded owner is never blocked.
        return this.evmevel$owner != null
                && NativeVehicleRftoolsCell.blocksMutation(
                this.evmevel$owner);
    }

    @Inject(
            method = "insertItem",
            at = @At("HEAD"),
            cancellable = true
    )
    private void evmevel$guardInsert(
            final int slot, final ItemStack stack,
            final boolean simulate,
            final CallbackInfoReturnable<ItemStack> result) {
        if (this.evmevel$held()) {
            // Returning the offered stack as the remainder means nothing was inserted. This
            // applies to simulated calls too, so callers see the slot as full.
            result.setReturnValue(stack);
        }
    }

    @Inject(
            method = "extractItem",
            at = @At("HEAD"),
            cancellable = true
    )
    private void evmevel$guardExtract(
            final int slot, final int amount,
            final boolean simulate,
            final CallbackInfoReturnable<ItemStack> result) {
        if (this.evmevel$held()) {
            // An empty stack means nothing was extracted, whatever slot or amount was asked for.
            result.setReturnValue(ItemStack.EMPTY);
        }
    }

    @Inject(
            method = {"setStackInSlot", "setInventorySlotContents"},
            at = @At("HEAD"),
            cancellable = true
    )
    private void evmevel$guardSet(final CallbackInfo result) {
        if (this.evmevel$held()) {
            result.cancel();
        }
    }
}
