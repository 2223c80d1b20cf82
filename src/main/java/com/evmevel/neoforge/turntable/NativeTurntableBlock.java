/*
 * A horizontally facing block that owns a NativeTurntableEntity, ticks it only on the server, and
 * opens the controller menu through NativeTurntableBindings.open. When placed horizontally against
 * a NativeSurfaceBlock it faces that block; otherwise it faces the player. Using it with an empty
 * main hand, the configurizer, or any non-block item falls through to the menu path, while block
 * items skip it so they can be placed. Drops are built directly instead of coming from a loot
 * table.
 */
package com.evmevel.neoforge.turntable;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.surface.NativeSurfaceBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;

final class NativeTurntableBlock extends BaseEntityBlock {
    static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    NativeTurntableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING is the only state property, so north is the one default.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The block has no serialized settings, so the codec just yields this instance.
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> states) {
        states.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face's opposite points from the new block back to the clicked block. For
        // example, clicking the east face places the block east of it, so towardSupport is WEST
        // and support is the clicked block.
        Direction towardSupport = context.getClickedFace().getOpposite();
        Level world = context.getLevel();
        BlockPos support = context.getClickedPos().relative(towardSupport);
        // Face the supporting surface block when placed against one horizontally
        Direction facing = towardSupport.getAxis().isHorizontal()
            && world.hasChunkAt(support)
            && world.getBlockState(support).getBlock() instanceof NativeSurfaceBlock ? towardSupport
            : context.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to INVISIBLE; MODEL keeps the baked block model drawn.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeTurntableEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
        Level level, BlockState state, BlockEntityType<T> type) {
        // Client levels get no ticker, so the cast to ServerLevel inside always holds.
        // createTickerHelper also yields null for any type other than the registered turntable
        // entity.
        return level instanceof ServerLevel
            ? createTickerHelper(type, NativeTurntableBindings.entity,
            (world, pos, placed, owner) -> NativeTurntableEntity.tick((ServerLevel)world, owner))
            : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos pos,
        Player player, BlockHitResult hit) {
        return NativeTurntableBindings.open(player, world, pos)
            ? InteractionResult.sidedSuccess(world.isClientSide) : InteractionResult.PASS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level world,
        BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Off-hand use and block items skip the block interaction entirely, so block items are
        // placed against the turntable instead of opening it.
        if (hand != InteractionHand.MAIN_HAND || stack.getItem() instanceof BlockItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // If open refuses here, control falls through to useWithoutItem, which calls open again
        // and returns PASS.
        if (stack.is((Item) EvmeVelBootstrap.CONFIGURIZER.get())
            && NativeTurntableBindings.open(player, world, pos)) {
            return ItemInteractionResult.sidedSuccess(world.isClientSide);
        }
        // Any other item reaches useWithoutItem, so holding a non-block item in the main hand
        // still opens the menu.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
        // One item of the block itself, with the loot context ignored.
        return List.of(new ItemStack(asItem()));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is applied as the rotation it implies for the current facing. A FRONT_BACK
        // mirror turns a facing along the mirrored axis by 180 degrees and leaves the
        // perpendicular ones alone.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
