/*
 * A horizontally facing storage block whose block entity type comes from a supplier.
 * Right-clicking opens the entity's inventory. The configuration menu opens with the configurizer
 * item, or with an empty hand while sneaking in creative mode. The comparator signal, the
 * pick-block item and the drops all come from the `NativeStorageEntity` at the position when one
 * is present. On removal, an inert entity drops a settings item only if `playerWillDestroy`
 * flagged forced recovery; any other entity spills its contents. The base class returns no menu
 * type, so configuration opens only where a subclass overrides `menuType`.
 */
package com.evmevel.neoforge.storage;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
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

public class NativeStorageBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /**
     * The block entity type is resolved only when an entity is created, so it need not be
     * registered before this block is constructed.
     */
    private final Supplier<? extends BlockEntityType<?>> entities;

    public NativeStorageBlock(BlockBehaviour.Properties properties,
            Supplier<? extends BlockEntityType<?>> entities) {
        super(properties);

        this.entities = Objects.requireNonNull(entities);

        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The block has no fields beyond itself to serialise, so a unit codec of this instance is
        // enough.
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return entities.get().create(pos, state);
    }

    /**
     * Only the low three bits of `data` are used, as a 3D direction value. Vertical results fall
     * back to north. For example, 13 & 7 = 5 gives east, while 0 gives down and so north.
     */
    public BlockState legacyState(int data) {
        var facing = Direction.from3DDataValue(data & 7);

        return defaultBlockState()
                .setValue(
                        FACING,
                        facing.getAxis().isHorizontal()
                                ? facing
                                : Direction.NORTH);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the placing player, opposite to the direction they are looking.
        return defaultBlockState()
                .setValue(FACING,
                        context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public int getLightEmission(
            BlockState state,
            BlockGetter reader,
            BlockPos pos) {
        return 0;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(
            BlockState state,
            Level level,
            BlockPos pos) {
        var by = level.getBlockEntity(pos);

        // Gives 0 if the block entity is missing or of another type.
        return by instanceof NativeStorageEntity owner
                ? owner.comparator()
                : 0;
    }

    /**
     * A null menu type makes `NativeStorageConfiguration.open` refuse, so subclasses must override
     * this to allow configuration.
     */
    protected MenuType<NativeStorageMenu> menuType() {
        return null;
    }

    public final boolean openConfiguration(
            Player player,
            Level level,
            BlockPos pos) {
        return NativeStorageConfiguration.open(
                player,
                level,
                pos,
                menuType());
    }

    private InteractionResult inventory(
            Player player,
            Level level,
            BlockPos pos) {
        // The client reports success without checks so the interaction goes ahead. The server does
        // the real checks and opens the menu.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (!(player instanceof ServerPlayer actor)
                || !(level.getBlockEntity(pos)
                instanceof NativeStorageEntity owner)
                || !owner.stillValid(actor)) {
            return InteractionResult.FAIL;
        }

        actor.openMenu(owner);

        return InteractionResult.CONSUME;
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult result) {
        // Off-hand uses fail outright, so only the main hand reaches either path.
        if (hand != InteractionHand.MAIN_HAND) {
            return ItemInteractionResult.FAIL;
        }

        if (stack.is(EvmeVelBootstrap.CONFIGURIZER.get())) {
            return openConfiguration(player, level, pos)
                    ? ItemInteractionResult.SUCCESS
                    : ItemInteractionResult.FAIL;
        }

        // Any item other than the configurizer falls through to `useWithoutItem`.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult result) {
        // `sidedSuccess` yields SUCCESS on the client and CONSUME on the server.
        if (player.isCreative() && player.isShiftKeyDown()) {
            return openConfiguration(player, level, pos)
                    ? InteractionResult.sidedSuccess(level.isClientSide)
                    : InteractionResult.FAIL;
        }

        return inventory(player, level, pos);
    }

    @Override
    public ItemStack getCloneItemStack(
            BlockState state,
            HitResult target,
            LevelReader level,
            BlockPos pos,
            Player player) {
        var by = level.getBlockEntity(pos);

        // The entity may be null here, for example when the block entity is absent; `pick`
        // receives null in that case.
        return NativeStorageItemSettings.pick(
                asItem(),
                by instanceof NativeStorageEntity owner ? owner : null,
                level.registryAccess());
    }

    @Override
    protected List<ItemStack> getDrops(
            BlockState state,
            LootParams.Builder params) {
        // The block entity comes from the loot context. Without one, `drop` is given null and the
        // result is still a single stack.
        var by = params.getOptionalParameter(
                LootContextParams.BLOCK_ENTITY);

        return List.of(NativeStorageItemSettings.drop(
                asItem(),
                by instanceof NativeStorageEntity owner ? owner : null,
                params.getLevel().registryAccess()));
    }

    @Override
    public BlockState playerWillDestroy(
            Level level,
            BlockPos pos,
            BlockState state,
            Player player) {
        // This runs only on the server. Forced recovery is flagged for an inert entity when the
        // player is in creative mode or cannot harvest the block, which are the cases where the
        // normal drops are not expected. `onRemove` then pops the settings item itself.
        var by = level.isClientSide
                ? null
                : level.getBlockEntity(pos);

        if (by instanceof NativeStorageEntity owner) {
            owner.forceRecovery(owner.inert() && (
                    player.isCreative()
                            || !state.canHarvestBlock(
                            level,
                            pos,
                            player)));
        }

        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(
            BlockState state,
            Level level,
            BlockPos pos,
            BlockState replacement,
            boolean moving) {
        // Handling happens only when the block is really replaced by a different block, on the
        // server, and not while `NativeStationaryPlacement` is changing this position. A state
        // change within the same block, such as a rotation, therefore drops nothing.
        if (!state.is(replacement.getBlock())
                && !level.isClientSide
                && !NativeStationaryPlacement.mutating(level, pos)) {
            var by = level.getBlockEntity(pos);

            if (by instanceof NativeStorageEntity owner) {
                // An inert entity spills no contents. It yields its settings item only when forced
                // recovery was flagged during `playerWillDestroy`.
                if (owner.inert()) {
                    if (owner.takeForcedRecovery()) {
                        Block.popResource(
                                level,
                                pos,
                                NativeStorageItemSettings.drop(
                                        asItem(),
                                        owner,
                                        level.registryAccess()));
                    }
                } else {
                    // The contents are spilled first, and then the entity is told through
                    // `droppedContents` that this happened.
                    Containers.dropContents(level, pos, owner);

                    owner.droppedContents();
                }

                NativeStorageLifecycle.comparators(
                        (ServerLevel)
                                level,
                        pos,
                        this);
            }
        }

        // The superclass removes the block entity when the block changes, so the entity must be
        // read before this call.
        super.onRemove(state, level, pos, replacement, moving);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(
                state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation it implies for the current facing, then applied
        // through `rotate`.
        return rotate(state, mirror.getRotation(
                state.getValue(FACING)));
    }
}
