/*
 * Block for the invisible frame parts of a builder. Each part carries a NativeBuilderPartEntity,
 * and NativeBuilderBindings routes a player's item use and empty-hand use to the owning builder.
 * On the server, a neighbor update is passed to the owning builder when NativeBuilderBindings
 * finds one for the position.
 */
package com.evmevel.neoforge.builders;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Invisible frame material that forwards player interactions to the controller. */
public final class NativeBuilderPartBlock extends BaseEntityBlock {
	NativeBuilderPartBlock(BlockBehaviour.Properties properties) { super(properties); }

	/**
	 * The block has no configurable properties, so its codec always yields this same instance.
	 */
	@Override protected MapCodec<? extends BaseEntityBlock> codec() { return MapCodec.unit(this); }
	@Override public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
		return new NativeBuilderPartEntity(position, state);
	}
	/**
	 * Nothing is drawn for the part itself.
	 */
	@Override public RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
	@Override protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos position,
		Player player, InteractionHand hand, BlockHitResult hit) {
		return NativeBuilderBindings.itemInteraction(player, level, position, hand, stack);
	}
	@Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
		Player player, BlockHitResult hit) {
		// Empty-hand use always reports the main hand. It succeeds, with the side-appropriate
		// result, only when the bindings accept the interaction, and otherwise passes.
		return NativeBuilderBindings.interact(player, level, position, InteractionHand.MAIN_HAND)
			? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
	}
	@Override protected void neighborChanged(BlockState state, Level level, BlockPos position,
		Block block, BlockPos neighbor, boolean moved) {
		NativeBuilderEntity owner = NativeBuilderBindings.ownerAt(level, position);
		// Client levels skip the forward, and parts without a resolvable owner ignore the update.
		if (!level.isClientSide && owner != null) owner.neighborChanged();
	}
}
