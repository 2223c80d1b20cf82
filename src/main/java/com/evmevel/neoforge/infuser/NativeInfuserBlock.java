/*
 * Registers a horizontally facing block whose block entity, NativeInfuserEntity, holds the slots
 * and does the ticking work. The block places that entity and ticks it only on the server. It asks
 * NativeInfuserBindings to open the menu on a click, and it drops the entity's drained contents
 * when another block replaces it.
 */
package com.evmevel.neoforge.infuser;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.phys.BlockHitResult;

/**
 * The programmable matter infuser: in daylight it burns redstone to turn iron into matter ingots or
 * to charge battery modules. A click opens its menu; breaking it drops its three slots.
 */
public final class NativeInfuserBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final MapCodec<NativeInfuserBlock> CODEC = simpleCodec(NativeInfuserBlock::new);

    public NativeInfuserBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // States not set by placement face north.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is the opposite of the placer's horizontal direction, so the front faces the
        // player: placing while looking east gives a west-facing block.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeInfuserEntity(pos, state);
    }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no ticker on the client. On the server, createTickerHelper returns one only
        // when type matches NativeInfuserBindings.ENTITY.
        return level.isClientSide ? null : createTickerHelper(type, NativeInfuserBindings.ENTITY, NativeInfuserEntity::tick);
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // When open declines, PASS lets the interaction fall through. On success the client
        // reports success and the server consumes the click.
        return NativeInfuserBindings.open(player, level, pos)
                ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
    }

    /** The slots drop where the block stood, before the block entity goes. */
    @Override protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Only a change to a different block drops the slots; a state change of the same block,
        // such as a new facing, keeps them.
        if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof NativeInfuserEntity infuser) {
            for (ItemStack stack : infuser.drain()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
            }
        }
        // super.onRemove removes the block entity, which is why the slots are read before this
        // call.
        super.onRemove(state, level, pos, next, moving);
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        // The facing is turned by the rotation; for example, CLOCKWISE_90 turns north to east.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is converted to the rotation it applies to the current facing, and that
        // rotation goes through rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
