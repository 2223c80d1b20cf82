/*
 * Ties a horizontally facing block with an "active" flag to a NativeCopyControllerEntity and hands
 * world events to that entity. A server player who places the block is authorized on the entity.
 * Right-clicking with the configurizer in the main hand, or with an empty hand, opens the block
 * through NativeCopyBindings.open. A neighbour change beside either side face that is not a
 * surface this controller has claimed goes to surfaceChanged; every other neighbour change is
 * queued through NativeCopyUpdates. Scheduled ticks reach scheduled(), and replacing the block
 * with a different one calls release().
 */
package com.evmevel.neoforge.copier;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.surface.NativeSurfaceEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

public final class NativeCopyControllerBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public NativeCopyControllerBlock(Properties properties) {
        super(properties);
        // New states face north and are inactive; placement replaces only the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The unit codec always decodes to this same instance and encodes no fields.
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the placer's look direction, so the front faces the placer: a
        // player looking north places a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new NativeCopyControllerEntity(NativeCopyBindings.ENTITY, position, state);
    }

    @Override
    public void setPlacedBy(Level world, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, position, state, placer, stack);
        // Only server-side player placements authorize. Other placers, and the client copy of the
        // level, skip this step.
        if (placer instanceof ServerPlayer player && world.getBlockEntity(position) instanceof NativeCopyControllerEntity tile) {
            tile.authorize(player);
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level world, BlockPos position, Player player, InteractionHand hand, BlockHitResult hit) {
        // The configurizer in the off hand is not matched here and falls through to the rule
        // below.
        if (hand == InteractionHand.MAIN_HAND && held.is(EvmeVelBootstrap.CONFIGURIZER.get()))
            return NativeCopyBindings.open(player, world, position) ? ItemInteractionResult.SUCCESS : ItemInteractionResult.FAIL;
        // An empty hand passes on to useWithoutItem. Any other held item skips the default
        // interaction, so the block does not open.
        return held.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level world, BlockPos position, Player player, BlockHitResult hit) {
        // sidedSuccess reports SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return NativeCopyBindings.open(player, world, position) ? InteractionResult.sidedSuccess(world.isClientSide) : InteractionResult.FAIL;
    }

    @Override
    protected void neighborChanged(BlockState state, Level world, BlockPos position, Block changedBlock, BlockPos changedPosition, boolean moving) {
        if (world.isClientSide || !(world.getBlockEntity(position) instanceof NativeCopyControllerEntity tile)) return;
        // The two side faces are found from the clockwise turn of the entity's front. For example,
        // a front of NORTH gives EAST, so the neighbours checked are east and west.
        Direction left = tile.front().getClockWise();
        boolean lateral = changedPosition.equals(position.relative(left))
                || changedPosition.equals(position.relative(left.getOpposite()));
        // A side neighbour that is not a surface claimed by this controller changes the copy surface
        if (lateral && !(world.getBlockEntity(changedPosition) instanceof NativeSurfaceEntity surface
                && surface.claimedBy(position, tile.key())))
            tile.surfaceChanged();
        else NativeCopyUpdates.queue(tile);
    }

    @Override
    protected void tick(BlockState state, ServerLevel world, BlockPos position, RandomSource random) {
        // Scheduled ticks that arrive when no controller entity is present are ignored.
        if (world.getBlockEntity(position) instanceof NativeCopyControllerEntity tile) tile.scheduled();
    }

    @Override
    protected void onRemove(BlockState state, Level world, BlockPos position, BlockState next, boolean moving) {
        // A state-only change, such as toggling ACTIVE, keeps the same block and must not release.
        // Release happens only when the block is replaced, and only on the server.
        if (!state.is(next.getBlock()) && !world.isClientSide && world.getBlockEntity(position) instanceof NativeCopyControllerEntity tile)
            tile.release();
        // The superclass call comes after release because it removes the block entity when the
        // block changes.
        super.onRemove(state, world, position, next, moving);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
        ItemStack stack = new ItemStack(asItem());
        // The drop carries the saved entity data only when the entity reports inert; otherwise the
        // drop is a plain item.
        if (context.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof NativeCopyControllerEntity tile && tile.inert())
            stack.set(DataComponents.BLOCK_ENTITY_DATA,
                    CustomData.of(tile.saveWithId(tile.getLevel().registryAccess())));
        return List.of(stack);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as a rotation of the current facing. For example, a FRONT_BACK
        // mirror applied to an east-facing block yields a half turn, so the block faces west.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
