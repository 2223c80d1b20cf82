/*
 * Provides the base block for programmable trapdoors whose shape and behaviour come from a
 * `NativeTrapdoorEntity` stored at the position. The block model is not rendered. The server ticks
 * the entity, and clicks either open the configuration menu or ask the entity to toggle. Outline
 * and collision shapes come from the entity's geometry when it has one. Otherwise they come from a
 * shared, size-capped cache of fallback snapshots keyed by the block state. Fluid placement,
 * pickup and light are handed to `NativeFluidWorld`, and drops and pick-block stacks come from
 * `NativeTrapdoorItem.pick`.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.fluid.NativeFluidWorld;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class NativeTrapdoorBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;

    /**
     * Set once by the subclass. It picks the diagonal fallback geometry and the diagonal placement
     * mode.
     */
    private final boolean diagonal;

    protected NativeTrapdoorBlock(BlockBehaviour.Properties properties, boolean diagonal) {
        super(properties);
        this.diagonal = diagonal;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false)
                .setValue(HALF, Half.BOTTOM));
    }

    public final boolean diagonal() { return diagonal; }

    /**
     * Block entity type used by `newBlockEntity`, so each subclass owns its own entity
     * registration.
     */
    protected abstract BlockEntityType<?> entityType();

    /**
     * Null by default. `openConfiguration` then returns false and the configurizer click reports
     * `FAIL`.
     */
    protected MenuType<NativeTrapdoorMenu> menuType() { return null; }

    public final boolean openConfiguration(Player player, Level level, BlockPos position) {
        MenuType<NativeTrapdoorMenu> menu = menuType();
        return menu != null && NativeTrapdoorConfiguration.open(
                player, level, position, menu);
    }

    protected void prepareInteraction(NativeTrapdoorEntity entity, Player player,
                                      ItemStack stack) {
        // Diagonal entities that report a `geometryPosition` other than 1 are completed through
        // `NativeTrapdoorFormation` before each toggle request.
        if (entity.diagonal() && entity.geometryPosition() != 1) {
            NativeTrapdoorFormation.complete(entity, player, stack);
        }
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return NativeTrapdoorPlacement.state(this, context);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state,
                            LivingEntity placer, ItemStack stack) {
        BlockEntity raw = level.getBlockEntity(position);
        // Nothing is set up when the position holds no trapdoor entity or the entity is inert.
        if (!(raw instanceof NativeTrapdoorEntity entity) || entity.inert()) return;
        // Item settings are installed only the first time. An entity that already has them keeps
        // them, but `placed` below still runs.
        if (!entity.itemInstalled()) {
            CompoundTag tag = NativeTrapdoorItem.configuration(stack);
            // Mode choice: diagonal blocks read it from the item tag (default 0). Others use 2 for
            // a top-half state and 0 for a bottom-half one.
            int mode = diagonal
                    ? NativeTrapdoorPlacement.diagonalMode(tag, 0)
                    : state.getValue(HALF) == Half.TOP
                    ? 2
                    : 0;
            entity.installItemChoices(NativeTrapdoorItem.choices(
                    tag, diagonal, mode, entity.itemSettings()).settings());
        }
        NativeTrapdoorFormation.placed(entity, placer, stack);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target,
                                       LevelReader level, BlockPos position, Player player) {
        BlockEntity raw = level.getBlockEntity(position);
        return NativeTrapdoorItem.pick(asItem(),
                raw instanceof NativeTrapdoorEntity entity ? entity : null);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos position, BlockState state,
                                        Player player) {
        // Runs on the server only. A recovery stack is staged only when the entity needs opaque
        // recovery and the player is in creative or cannot harvest. Otherwise `EMPTY` is staged,
        // so `onRemove` pops nothing extra.
        if (!level.isClientSide && level.getBlockEntity(position)
                instanceof NativeTrapdoorEntity entity) {
            entity.prepareRecoveryDrop(entity.opaqueRecoveryRequired()
                    && (player.isCreative() || !state.canHarvestBlock(level, position, player))
                    ? NativeTrapdoorItem.pick(asItem(), entity)
                    : ItemStack.EMPTY);
        }
        return super.playerWillDestroy(level, position, state, player);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder parameters) {
        // Always returns exactly one stack; a missing or non-trapdoor entity is passed to `pick`
        // as null.
        BlockEntity raw = parameters.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        return List.of(NativeTrapdoorItem.pick(asItem(),
                raw instanceof NativeTrapdoorEntity entity ? entity : null));
    }

    private InteractionResult interact(Level level, BlockPos position, Player player,
                                       InteractionHand hand, Direction face) {
        // Off-hand clicks pass, so each click acts once, through the main hand.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        ItemStack held = player.getItemInHand(hand);
        // `&&` binds tighter than `||`, so the menu opens for a sneaking creative player or for
        // anyone holding the configurizer.
        if (player.isCreative() && player.isShiftKeyDown()
                || held.is((Item) EvmeVelBootstrap.CONFIGURIZER.get())) {
            return openConfiguration(player, level, position)
                    ? InteractionResult.sidedSuccess(level.isClientSide)
                    : InteractionResult.FAIL;
        }
        NativeTrapdoorEntity entity = NativeTrapdoorEntity.at(level, position);
        if (entity == null) return InteractionResult.FAIL;
        // Only the server asks to toggle, and only when `canUse` allows this face. The result is
        // still sided success, even when `canUse` refuses.
        if (!level.isClientSide && entity.canUse(player, face)) {
            prepareInteraction(entity, player, held);
            // Asks for the opposite of the entity's current open state, passing the clicked face.
            entity.requestOpen(player, !entity.open(), face);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level,
                                               BlockPos position, Player player, BlockHitResult hit) {
        return interact(level, position, player, InteractionHand.MAIN_HAND, hit.getDirection());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos position, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Sided success (`SUCCESS` on the client, `CONSUME` on the server) maps to `SUCCESS`, and
        // `FAIL` maps to `FAIL`. Anything else, such as `PASS`, falls through to the default block
        // interaction.
        return switch (interact(level, position, player, hand, hit.getDirection())) {
            case SUCCESS, CONSUME, CONSUME_PARTIAL -> ItemInteractionResult.SUCCESS;
            case FAIL -> ItemInteractionResult.FAIL;
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, HALF);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new NativeTrapdoorEntity(entityType(), position, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client. On the server the lambda ticks only trapdoor entities and
        // ignores anything else handed to it.
        if (level.isClientSide) return null;
        return (world, position, tickedState, entity) -> {
            if (entity instanceof NativeTrapdoorEntity trapdoor) trapdoor.tickServer();
        };
    }

    /**
     * Fallback snapshots are shared across all trapdoor blocks. Each is built lazily, once per
     * combination of diagonal, facing turns, half and open.
     */
    private static final NativeTrapdoorGeometry.Snapshot[] MISSING =
            new NativeTrapdoorGeometry.Snapshot[32];
    /**
     * Running total of retained bytes for the cached fallbacks. It is guarded by the synchronized
     * `missing` method.
     */
    private static int missingBytes;

    private static synchronized NativeTrapdoorGeometry.Snapshot missing(
            boolean diagonal, Direction front, boolean top, boolean open) {
        int turns = NativeTrapdoorGeometry.turns(front);
        // Index bits: 16 for diagonal, turns shifted into bits 2 and up, 2 for top, 1 for open.
        // Example: diagonal, 1 turn, top and open give 16 | 4 | 2 | 1 = 23.
        int index = (diagonal ? 16 : 0) | (turns << 2)
                | (top ? 2 : 0) | (open ? 1 : 0);
        NativeTrapdoorGeometry.Snapshot cached = MISSING[index];
        if (cached == null) {
            NativeTrapdoorGeometry.Snapshot built =
                    NativeTrapdoorGeometry.snapshot(
                            NativeTrapdoorGeometry.missing(diagonal, turns, top), open);
            int bytes = built.retainedBytes();
            // The 2 MiB cap is checked in long arithmetic before caching. A snapshot that would
            // exceed it throws and leaves its slot empty, so the next call tries to build it
            // again.
            if ((long) missingBytes + bytes > 2L * 1024 * 1024) {
                throw new IllegalStateException(
                        "Trapdoor fallback geometry exceeds bounded budget");
            }
            missingBytes += bytes;
            MISSING[index] = built;
            cached = built;
        }
        return cached;
    }

    private NativeTrapdoorGeometry.Snapshot geometry(BlockState state, BlockGetter level,
                                                     BlockPos position) {
        BlockEntity raw = level.getBlockEntity(position);
        // The entity's own geometry is used only for a live entity that has a trapdoor visual. In
        // every other case, the fallback is keyed by state properties.
        if (raw instanceof NativeTrapdoorEntity entity && !entity.inert()
                && entity.trapdoorVisual() != null) {
            return entity.geometry();
        }
        return missing(diagonal, state.getValue(FACING),
                state.getValue(HALF) == Half.TOP, state.getValue(OPEN));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position,
                                  CollisionContext context) {
        return geometry(state, level, position).outlineShape();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level,
                                           BlockPos position, CollisionContext context) {
        BlockEntity raw = level.getBlockEntity(position);
        // This tests `geometry()` rather than `trapdoorVisual()`, so collision can use the
        // entity's shape even when the outline falls back.
        if (raw instanceof NativeTrapdoorEntity entity && !entity.inert()
                && entity.geometry() != null) {
            return entity.collisionShape();
        }
        return NativeTrapdoorEntity.localCollisionShape(
                geometry(state, level, position));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos position,
                                   Block block, BlockPos source, boolean moving) {
        // The fluid update is queued before the entity schedules its refresh. A position with no
        // trapdoor entity still gets the fluid update.
        NativeFluidWorld.queueAt(level, position);
        NativeTrapdoorEntity entity = NativeTrapdoorEntity.at(level, position);
        if (entity != null) entity.scheduleRefresh();
    }

    @Override
    protected void onRemove(BlockState oldState, Level level, BlockPos position,
                            BlockState newState, boolean moving) {
        BlockEntity raw = level.getBlockEntity(position);
        // Cleanup runs only when the block really changes, on the server, and not while
        // `NativeTrapdoorItem` is mutating this position.
        if (!oldState.is(newState.getBlock()) && !level.isClientSide
                && !NativeTrapdoorItem.mutating(level, position)
                && raw instanceof NativeTrapdoorEntity entity) {
            if (!entity.inert()) NativeTrapdoorFormation.unpair(entity, true);
            // The staged drop is always taken, which clears it on the entity. It is popped only
            // when opaque recovery is still required and the stack is non-empty.
            ItemStack owned = entity.takeRecoveryDrop();
            if (entity.opaqueRecoveryRequired() && !owned.isEmpty()) {
                popResource(level, position, owned);
            }
        }
        super.onRemove(oldState, level, position, newState, moving);
    }

    @Override
    public boolean hasDynamicLightEmission(BlockState state) { return true; }

    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos position) {
        // The brighter of the state's own light and the fluid light at this position.
        return Math.max(state.getLightEmission(), NativeFluidWorld.light(level, position));
    }

    /**
     * Waterlogging checks and changes are delegated to `NativeFluidWorld` rather than to the block
     * state. `HALF`, `OPEN` and `FACING` are the only registered properties.
     */
    @Override
    public boolean canPlaceLiquid(Player player, BlockGetter level, BlockPos position,
                                  BlockState state, Fluid fluid) {
        return NativeFluidWorld.canPlaceLiquid(level, position, fluid);
    }

    @Override
    public boolean placeLiquid(LevelAccessor level, BlockPos position, BlockState state,
                               FluidState fluidState) {
        return NativeFluidWorld.placeLiquid(level, position, fluidState);
    }

    @Override
    public ItemStack pickupBlock(Player player, LevelAccessor level, BlockPos position,
                                 BlockState state) {
        return NativeFluidWorld.pickupBlock(level, position);
    }
}
