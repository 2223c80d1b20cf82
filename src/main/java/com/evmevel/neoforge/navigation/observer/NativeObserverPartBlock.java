/*
 * Defines the invisible block that fills the non-core cells of an observer structure, each one
 * carrying a NativeObserverPartEntity. Right-clicks go to NativeObserverBindings.interact. On the
 * server, neighbor updates are passed on to the owning observer through changed().
 */
package com.evmevel.neoforge.navigation.observer;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class NativeObserverPartBlock extends BaseEntityBlock {
    NativeObserverPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The block has no configurable properties, so the codec always yields this same instance.
        return MapCodec.unit(this);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeObserverPartEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Nothing is drawn through the block model for part cells.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When the player holds any block item, the block's own interaction is skipped so that the
        // item's use, such as placing it, goes ahead.
        if (stack.getItem() instanceof BlockItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // If interact does not handle the click, PASS_TO_DEFAULT_BLOCK_INTERACTION falls through
        // to useWithoutItem. That method calls interact again, this time with the main hand.
        return NativeObserverBindings.interact(player, level, pos, hand)
                ? ItemInteractionResult.SUCCESS : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // sidedSuccess reports SUCCESS on the client and CONSUME on the server.
        return NativeObserverBindings.interact(player, level, pos, InteractionHand.MAIN_HAND)
                ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
            BlockPos fromPos, boolean movedByPiston) {
        // A null owner means this part is not bound to a formed observer, and then nothing is
        // notified.
        NativeObserverEntity owner = NativeObserverBindings.ownerAt(level, pos);
        if (!level.isClientSide && owner != null) {
            owner.changed();
        }
    }
}
