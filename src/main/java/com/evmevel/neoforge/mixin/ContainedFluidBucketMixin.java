/*
 * Wraps BucketItem.emptyContents so that each pour runs inside NativeBucketContext with the poured
 * fluid known. NativeFluidWorld.bucketTarget may refuse the pour at that position. Otherwise the
 * wrapped vanilla method runs with unchanged arguments and its result is returned.
 */
package com.evmevel.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.evmevel.neoforge.fluid.NativeBucketContext;
import com.evmevel.neoforge.fluid.NativeFluidWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(BucketItem.class)
public abstract class ContainedFluidBucketMixin {
    /**
     * The bucket's own fluid, used to build the incoming stack when the item stack gives none.
     */
    @Shadow @Final public Fluid content;

    @WrapMethod(method = "emptyContents(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/BlockHitResult;Lnet/minecraft/world/item/ItemStack;)Z")
    private boolean evmevel$explicitBucket(
        Player player, Level level, BlockPos pos, BlockHitResult hit, ItemStack stack,
        Operation<Boolean> original) {
        // Falls back to 1000 units, one full bucket, of the bucket's own fluid when the stack is
        // null or FluidUtil finds no fluid contained in it.
        FluidStack incoming = stack == null
            ? new FluidStack(content, 1000)
            : FluidUtil.getFluidContained(stack).orElseGet(
                () -> new FluidStack(content, 1000));
        // Level, position and incoming fluid are handed to NativeBucketContext.with together with
        // the work to run; the veto check and the vanilla call both happen inside that work.
        return NativeBucketContext.with(level, pos, incoming, () -> {
            Boolean allowed = NativeFluidWorld.bucketTarget(level, pos, incoming);
            // bucketTarget has three outcomes: null and true both let vanilla run, and only false
            // ends the pour as failed without calling vanilla.
            if (allowed != null && !allowed) {
                return false;
            }
            return original.call(player, level, pos, hit, stack);
        });
    }
}
