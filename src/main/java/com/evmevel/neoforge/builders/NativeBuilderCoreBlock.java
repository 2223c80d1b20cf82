/*
 * Defines the core block of a builder structure, bound to one design record. Its block state
 * carries a horizontal facing and a formed flag that starts false. Each placed block gets a
 * NativeBuilderEntity, and interactions with or without an item are handed to
 * NativeBuilderBindings. Neighbour changes reach the entity only on the server. The server ticks
 * every core, while the client ticks only cores whose design has a drive. Loot is suppressed while
 * the core is formed or while its entity reports that it owns recovery.
 */
package com.evmevel.neoforge.builders;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

public final class NativeBuilderCoreBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");
    /**
     * Fixed at construction; getTicker reads its drive() to decide whether the client ticks at
     * all.
     */
    public final NativeBuilderDesigns.Design design;
    NativeBuilderCoreBlock(NativeBuilderDesigns.Design design, BlockBehaviour.Properties properties) {
        super(properties); this.design = design;
        // Every state starts facing north and unformed, and getStateForPlacement changes only
        // facing, so a newly placed core is never formed.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(FORMED, false));
    }
    /**
     * MapCodec.unit yields this same instance for any input, so no per-block fields are encoded.
     */
    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return MapCodec.unit(this); }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, FORMED); }
    /**
     * Opposite of the player's horizontal direction, so a player looking east places a core facing
     * west, toward them.
     */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite()); }
    @Override public RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new NativeBuilderEntity(pos, state); }
    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // On the client the result is null when design.drive() is null, otherwise clientTick; on
        // the server it is always tick. createTickerHelper returns null when type is not
        // NativeBuilderBindings.ENTITY.
        return level.isClientSide
                ? design.drive() == null ? null : createTickerHelper(type, NativeBuilderBindings.ENTITY,
                (blockLevel, blockPos, blockState, owner) -> NativeBuilderEntity.clientTick(blockLevel, blockPos, blockState, owner))
                : createTickerHelper(type, NativeBuilderBindings.ENTITY,
                (blockLevel, blockPos, blockState, owner) -> NativeBuilderEntity.tick(blockLevel, blockPos, blockState, owner));
    }
    @Override protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return NativeBuilderBindings.itemInteraction(player, level, pos, hand, stack); }
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Always passes the main hand; a true result gives sidedSuccess (SUCCESS on the client,
        // CONSUME on the server), and false passes.
        return NativeBuilderBindings.interact(player, level, pos, InteractionHand.MAIN_HAND) ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
    }
    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean movedByPiston) {
        // Client copies and block entities of any other type at pos are ignored.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof NativeBuilderEntity owner) owner.neighborChanged();
    }
    @Override protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
        BlockEntity entity = context.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        // Normal loot only when unformed and the entity is absent, is not a builder entity, or
        // does not own recovery. For example, formed=true yields an empty list whatever the
        // entity.
        return !state.getValue(FORMED)
                && (!(entity instanceof NativeBuilderEntity owner) || !owner.ownsRecovery())
                ? super.getDrops(state, context) : List.of();
    }
    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        super.onRemove(state, level, pos, replacement, moving);
    }
}
