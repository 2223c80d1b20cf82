/*
 * Defines the vehicle controller block, which faces one of four horizontal directions and owns a
 * NativeVehicleControllerEntity. Placement turns its front toward the player. On the server, a
 * player placer's UUID is passed to the entity. A click without an item defers to
 * NativeVehicleBindings.open, and the block consumes the click only when that call opens
 * something. Structure rotation and mirroring turn only the FACING value.
 */
package com.evmevel.neoforge.vehicle;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The vehicle controller: the block a vehicle is scanned from and driven through. The first
 * player to place it owns it (and alone may switch its security); a click opens its dialog.
 */
public final class NativeVehicleControllerBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The codec builds the block from properties alone through the properties constructor, and
     * codec returns it.
     */
    public static final MapCodec<NativeVehicleControllerBlock> CODEC = simpleCodec(NativeVehicleControllerBlock::new);

    public NativeVehicleControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Until placement chooses a facing, the state faces north.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * Returning MODEL is required because BaseEntityBlock renders as INVISIBLE by default, and the
     * block would otherwise show no model.
     */
    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    /** The controller's front faces the placing player, which is the vehicle's forward. */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is the opposite of the player's view. A player looking north places a
        // controller facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeVehicleControllerEntity(pos, state);
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server records an owner, and only for a Player placer whose entity is already
        // present. A placement by any other entity records none.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof NativeVehicleControllerEntity controller) {
            controller.placedBy(player.getUUID());
        }
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // A true result gives sidedSuccess, which is SUCCESS on the client and CONSUME on the
        // server. A false result passes so other handling can run.
        return NativeVehicleBindings.open(player, level, pos)
                ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into a rotation for the current facing: 180 degrees when the mirror
        // flips the facing's axis, and none otherwise.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
