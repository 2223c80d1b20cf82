/*
 * Defines the APU block's states, placement, rotation and clicks, and leaves the running to
 * NativeApuEntity through a server-side ticker. Clicks go to NativeApuBindings.open with the
 * clicked face and succeed only when it opens something. Turning or mirroring only moves FACING,
 * so the inlet side, derived from FACING, turns with the block.
 */
package com.evmevel.neoforge.apu;

import com.mojang.serialization.MapCodec;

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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The auxiliary power unit: burns fuel taken in through its inlet side (clockwise of its front)
 * and gives energy to the block below. INLET shows a connected fuel source and RUNNING a burning
 * unit; the block entity sets both while it ticks.
 */
public final class NativeApuBlock extends BaseEntityBlock {
    /**
     * Horizontal directions only, which getClockWise in inlet needs.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty INLET = BooleanProperty.create("inlet");
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");
    public static final MapCodec<NativeApuBlock> CODEC = simpleCodec(NativeApuBlock::new);

    public NativeApuBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A fresh block faces north with no inlet and not running; placement only changes FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(INLET, false)
                .setValue(RUNNING, false));
    }

    /** The side fuel enters through: a quarter turn clockwise from the front. */
    public static Direction inlet(BlockState state) {
        // Facing north, fuel enters from the east; facing east, from the south.
        return state.getValue(FACING).getClockWise();
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, INLET, RUNNING);
    }

    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front turns toward the placing player, opposite the way they look.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeApuEntity(pos, state);
    }

    @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Server only; createTickerHelper gives no ticker when the type is not the APU entity
        // type.
        return level.isClientSide ? null : createTickerHelper(type, NativeApuBindings.ENTITY, NativeApuEntity::tick);
    }

    /** A sneaking click with an item in hand is left to the item. */
    @Override protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // && binds tighter than ||, so off-hand clicks always pass and main-hand clicks pass only
        // when sneaking with an item.
        if (hand != InteractionHand.MAIN_HAND || player.isShiftKeyDown() && !stack.isEmpty()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server; a refused open
        // passes the click on.
        return NativeApuBindings.open(player, level, pos, hit.getDirection())
                ? ItemInteractionResult.sidedSuccess(level.isClientSide) : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return NativeApuBindings.open(player, level, pos, hit.getDirection())
                ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; INLET and RUNNING stay as the entity set them.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror becomes a rotation of the current facing and goes through rotate above, so
        // east mirrored front to back turns west.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
