/*
 * Implements one block type that acts as either a battery or a fluid tank, chosen by a constructor
 * flag, and keeps a six-way facing in its state. The flag decides the placement rule, which block
 * entity is created, which server ticker runs, and whether held fluid containers can interact.
 * Clicks open a dialog through NativeBufferBindings, and drops and pick-block stacks are built by
 * NativeBufferItem from the block entity. Breaking a block sets a recovery mark in
 * playerWillDestroy, and onRemove later consumes it, so these two calls must happen in that order.
 */
package com.evmevel.neoforge.reservoir;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.NativeDirectionalPlacement;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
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
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.fluids.FluidUtil;

public final class NativeBufferBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * Fixed at construction; every branch below that tells battery and tank apart reads this flag.
     */
    public final boolean battery;

    public NativeBufferBlock(boolean battery, BlockBehaviour.Properties properties) {
        super(properties);
        this.battery = battery;
        // Facing starts as NORTH only as a default; getStateForPlacement always sets it on
        // placement.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec always yields this same instance and carries no fields, so the battery flag is
        // never serialized.
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // A battery faces the viewer as computed by NativeDirectionalPlacement; a tank takes the
        // clicked face, so clicking the top of a block gives UP.
        return defaultBlockState().setValue(FACING, battery
                ? NativeDirectionalPlacement.towardView(context) : context.getClickedFace());
    }

    /**
     * Maps a legacy numeric value to a facing. For a battery, 4 is UP, 5 is DOWN, and any other
     * value goes through the horizontal table modulo 4, so 6 gives NORTH. For a tank only the low
     * three bits are used and the 3D table wraps modulo 6, so 9 becomes 1, which is UP.
     */
    public BlockState legacyState(int meta) {
        Direction facing = battery
                ? meta == 4 ? Direction.UP : meta == 5 ? Direction.DOWN : Direction.from2DDataValue(meta)
                : Direction.from3DDataValue(meta & 7);
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return battery ? new NativeBatteryEntity(position, state) : new NativeHexTankEntity(position, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos position, Block block, BlockPos changed, boolean moved) {
        // Only the server reacts, and only battery entities; tank entities ignore neighbour
        // updates here.
        if (!level.isClientSide && level.getBlockEntity(position) instanceof NativeBatteryEntity entity) {
            entity.neighborChanged();
        }
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        // Every state reports itself as a signal source, so redstone queries always reach
        // getSignal.
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter world, BlockPos position, Direction side) {
        // The strength comes from the entity's fullness output; it is 0 when there is no buffer
        // entity at the position, such as during removal.
        return world.getBlockEntity(position) instanceof NativeBufferEntity entity ? entity.fullness().localPower() : 0;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // With ENTITYBLOCK_ANIMATED the normal chunk model is skipped, and drawing is left to the
        // block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker; on the server, createTickerHelper returns null when the
        // requested type does not match the expected entity type.
        if (level.isClientSide)
            return null;
        return battery
                ? createTickerHelper(type, NativeBufferBindings.BATTERY_ENTITY,
                        (lvl, pos, blockState, entity) -> NativeBatteryEntity.tick(lvl, pos, blockState, (NativeBatteryEntity) entity))
                : createTickerHelper(type, NativeBufferBindings.TANK_ENTITY,
                        (lvl, pos, blockState, entity) -> ((NativeHexTankEntity) entity).serverTick());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        // When a dialog opens, sidedSuccess gives SUCCESS on the client and CONSUME on the server;
        // when open returns false, the result is FAIL.
        return NativeBufferBindings.open(player, level, position)
                ? InteractionResult.sidedSuccess(level.isClientSide)
                : InteractionResult.FAIL;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos position, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks and held block items are passed back to the game's default handling,
        // which for the main hand calls useWithoutItem.
        if (hand != InteractionHand.MAIN_HAND || stack.getItem() instanceof BlockItem)
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Fluid transfer is tried only for a tank that loaded correctly and that the player may
        // edit; if FluidUtil moves nothing, control falls through to opening the dialog.
        if (!battery && level.getBlockEntity(position) instanceof NativeHexTankEntity tank
                && !tank.inert() && NativeConfigurationAccess.canEditDialog(player, tank)
                && FluidUtil.interactWithFluidHandler(player, hand, tank))
            return ItemInteractionResult.SUCCESS;
        return NativeBufferBindings.open(player, level, position)
                ? ItemInteractionResult.SUCCESS
                : ItemInteractionResult.FAIL;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos position, Player player) {
        return NativeBufferItem.pick(asItem(), level.getBlockEntity(position), level.registryAccess());
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder parameters) {
        // There is exactly one drop, and the block entity passed in the loot parameters may be
        // absent.
        return List.of(NativeBufferItem.pick(asItem(),
                parameters.getOptionalParameter(LootContextParams.BLOCK_ENTITY), parameters.getLevel().registryAccess()));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state, Player player) {
        // The mark is written on every server-side break, so a stale true value is overwritten. It
        // is true only for an inert entity broken in creative mode or without the right tool.
        if (!level.isClientSide && level.getBlockEntity(position) instanceof NativeBufferEntity entity)
            entity.forceRecovery(entity.inert() && (player.isCreative() || !state.canHarvestBlock(level, position, player)));
        return super.playerWillDestroy(level, position, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos position, BlockState replacement, boolean movedByPiston) {
        // Tank groups are rebuilt when the block is replaced or the facing axis changes. NORTH to
        // SOUTH keeps the Z axis and skips this, while NORTH to EAST triggers it.
        if (!battery && (!state.is(replacement.getBlock())
                || state.getValue(FACING).getAxis() != replacement.getValue(FACING).getAxis()))
            NativeTankGroups.invalidate(level);
        // An item pops only on a real server-side removal outside a stationary-placement mutation.
        // takeRecovery clears the mark, so a repeated onRemove cannot pop a second item.
        if (!state.is(replacement.getBlock()) && !level.isClientSide
                && !NativeStationaryPlacement.mutating(level, position)
                && level.getBlockEntity(position) instanceof NativeBufferEntity entity) {
            if (entity.inert() && entity.takeRecovery())
                Block.popResource(level, position, NativeBufferItem.pick(asItem(), entity, level.registryAccess()));
        }
        // The base call removes the block entity when the block changes, so the entity reads above
        // must come first.
        super.onRemove(state, level, position, replacement, movedByPiston);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Vertical facings are left unchanged by any rotation.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Turns the mirror into a rotation for the current facing; LEFT_RIGHT on NORTH gives
        // CLOCKWISE_180, which is SOUTH.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
