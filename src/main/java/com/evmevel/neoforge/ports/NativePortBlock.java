/*
 * One block class serves all three port kinds: the kind given at construction decides which entity
 * newBlockEntity creates and which registered entity type the server ticker binds to. Placement
 * sets FACING, and rotate and mirror keep it consistent. A right-click with an empty main hand or
 * a non-block item opens the configuration dialog through NativePortBindings. Pick-block, drops
 * and the recovery drop in onRemove all build their item with pick, so the port's saved
 * configuration travels on the item. playerWillDestroy sets a recovery flag, and onRemove consumes
 * it before popping that item.
 */
package com.evmevel.neoforge.ports;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeDirectionalPlacement;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Owner block for the configured resource ports. */
public final class NativePortBlock extends BaseEntityBlock {

    /**
     * Uses the vanilla six-way facing property, so a port can also face up or down.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /**
     * Fixed for the lifetime of the block instance, and selects both the block entity class and
     * the ticker type.
     */
    public final NativePortKind kind;

    public NativePortBlock(NativePortKind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        // NORTH is only the registered default, because getStateForPlacement always overrides
        // FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // A unit codec always yields this exact instance and encodes nothing, so the kind is
        // carried by the registered block instance itself.
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(new Property[]{FACING});
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only FACING departs from the default state, and its value is whatever towardView derives
        // from the placement context.
        return defaultBlockState().setValue(FACING, NativeDirectionalPlacement.towardView(context));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as INVISIBLE by default, so without this override the block
        // model would not be drawn.
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // This is an exhaustive switch expression over the enum with no default, so adding a kind
        // without a case here fails to compile.
        return switch (kind) {
            case POWER -> new NativePowerPortEntity(pos, state);
            case FLUID -> new NativeFluidPortEntity(pos, state);
            case MATTER -> new NativeMatterPortEntity(pos, state);
        };
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. On the server, createTickerHelper returns null unless the
        // requested type is the one registered for this kind in ENTITIES. The cast relies on that
        // type producing NativeResourcePortEntity instances.
        return level.isClientSide ? null : createTickerHelper(
                type,
                NativePortBindings.ENTITIES.get(kind),
                (tickLevel, pos, tickState, owner) -> NativeResourcePortEntity.tick(
                        tickLevel, pos, tickState, (NativeResourcePortEntity) owner));
    }

    @Override
    protected void neighborChanged(
            BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos neighborPos,
            boolean movedBy) {
        // Neighbour updates are forwarded only when an entity of the expected class is actually
        // present at the position.
        if (level.getBlockEntity(pos) instanceof NativeResourcePortEntity entity) {
            entity.neighborChanged();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // sidedSuccess returns SUCCESS on the client and CONSUME on the server. FAIL is returned
        // when open reports false.
        return NativePortBindings.open(player, level, pos)
                ? InteractionResult.sidedSuccess(level.isClientSide)
                : InteractionResult.FAIL;
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Only the main hand with a non-block item opens the dialog here. The off hand or a block
        // item returns PASS_TO_DEFAULT_BLOCK_INTERACTION and leaves handling to the game's default
        // flow.
        if (hand == InteractionHand.MAIN_HAND && !(stack.getItem() instanceof BlockItem)) {
            return NativePortBindings.open(player, level, pos)
                    ? ItemInteractionResult.SUCCESS
                    : ItemInteractionResult.FAIL;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /**
     * Builds a one-count item of this block. For a port entity, it stores the full saved tag,
     * including the entity id, as BLOCK_ENTITY_DATA, which is the component
     * NativePortItem.snapshot reads first. A null or foreign tile yields a plain item. This relies
     * on the entity having a level.
     */
    private ItemStack pick(BlockEntity tile) {
        ItemStack stack = new ItemStack(asItem());
        if (tile instanceof NativeResourcePortEntity entity) {
            CompoundTag nbt = entity.saveWithId(entity.getLevel().registryAccess());
            stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(nbt));
        }
        return stack;
    }

    @Override
    public ItemStack getCloneItemStack(
            BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        // Middle-click picking therefore copies the port configuration onto the picked item.
        return pick(level.getBlockEntity(pos));
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
        // Loot tables are bypassed, and the result is always exactly one item. If the loot context
        // carries no block entity, pick receives null and the item is plain.
        return List.of(pick(context.getOptionalParameter(LootContextParams.BLOCK_ENTITY)));
    }

    @Override
    public BlockState playerWillDestroy(
            Level level, BlockPos pos, BlockState state, Player player) {
        // Only on the server. The flag is true only when the entity is inert and the player is
        // either in creative or cannot harvest the block; these are the cases where the game
        // yields no regular drops. onRemove later reads the flag back through takeRecovery.
        if (!level.isClientSide
                && level.getBlockEntity(pos) instanceof NativeResourcePortEntity entity) {
            entity.forceRecovery(entity.inert()
                    && (player.isCreative() || !state.canHarvestBlock(level, pos, player)));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(
            BlockState state, Level level, BlockPos pos, BlockState replacement, boolean movedBy) {
        // The recovery item is popped only when the block really changes, the side is the server,
        // no NativeStationaryPlacement transaction is mutating this position, and the entity is
        // inert with a pending recovery. This must run before super.onRemove, which removes the
        // block entity, because after that the entity could no longer be read.
        if (!state.is(replacement.getBlock())
                && !level.isClientSide
                && !NativeStationaryPlacement.mutating(level, pos)
                && level.getBlockEntity(pos) instanceof NativeResourcePortEntity entity
                && entity.inert()
                && entity.takeRecovery()) {
            popResource(level, pos, pick(entity));
        }
        super.onRemove(state, level, pos, replacement, movedBy);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation.rotate leaves UP and DOWN unchanged and turns horizontal facings; for example,
        // NORTH with CLOCKWISE_90 becomes EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as a rotation. For example, FRONT_BACK on EAST gives
        // CLOCKWISE_180, so the port faces WEST, while on NORTH it gives NONE.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
