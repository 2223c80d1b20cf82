/*
 * Implements an abstract two-block programmable door whose behaviour is driven by a block entity
 * on the lower half, which holds the settings, credentials and recovery drops for the whole door.
 * Shapes, interaction and drops all locate that lower entity through NativeDoorLifecycle.
 * Subclasses supply the plain, orphan and control-panel geometry plus credential handling. Clicks
 * are routed in a fixed order between credential readers, the configuration menu and a plain
 * toggle. Removal is split across three steps: playerWillDestroy prepares drops on the entities,
 * onRemove pops recovery items and removes the other half, and getDrops returns the prepared item
 * or a fresh one.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.placement.NativePlacementHit;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.render.SpaceDoorControlPanel;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Both halves are instances of this block. The NativeDoorLinks methods below find a neighbouring
 * mate door by looking sideways from the hinge, and waterlogging is delegated to NativeFluidWorld
 * instead of a state property.
 */
public abstract class NativeProgrammableDoorBlock extends BaseEntityBlock implements NativeDoorLinks, SimpleWaterloggedBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    public static final EnumProperty<DoorHingeSide> HINGE = BlockStateProperties.DOOR_HINGE;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /**
     * The stored value starts false. resolved recomputes it from a live mate lookup, so shape code
     * reads it from the resolved state rather than the raw block state.
     */
    public static final BooleanProperty PAIRED = BooleanProperty.create("paired");

    /**
     * These suppliers are read with get() only when an entity, ticker or menu is needed, never in
     * the constructor.
     */
    private final Supplier<BlockEntityType<NativeProgrammableDoorEntity>> entities;
    private final Supplier<MenuType<NativeDoorMenu>> menus;
    /**
     * This one item is used for every drop and for pick-block, whichever half is broken or picked.
     */
    private final Supplier<Item> canonicalItem;
    /**
     * The flag is passed to every block entity this block creates.
     */
    private final boolean slidingModel;

    protected NativeProgrammableDoorBlock(
            BlockBehaviour.Properties properties,
            Supplier<BlockEntityType<NativeProgrammableDoorEntity>> entities,
            Supplier<MenuType<NativeDoorMenu>> menus,
            Supplier<Item> canonicalItem,
            boolean slidingModel) {
        // dynamicShape makes the game ask getShape and getCollisionShape on each query instead of
        // caching per state, because the shapes below depend on block entity settings and not just
        // the state. The three false predicates keep the door from conducting redstone,
        // suffocating entities or blocking view.
        super(properties
                .noOcclusion()
                .dynamicShape()
                .isRedstoneConductor((state, level, position) -> false)
                .isSuffocating((state, level, position) -> false)
                .isViewBlocking((state, level, position) -> false));
        this.entities = entities;
        this.menus = menus;
        this.canonicalItem = canonicalItem;
        this.slidingModel = slidingModel;
        // Every new state starts as an unpaired, closed, unpowered lower half facing north with a
        // left hinge. getStateForPlacement overrides only facing and hinge.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(HINGE, DoorHingeSide.LEFT)
                .setValue(OPEN, false)
                .setValue(POWERED, false)
                .setValue(PAIRED, false));
    }

    public final boolean slidingModel() {
        return slidingModel;
    }

    /**
     * Places an already fully prepared physical half.
     */
    protected boolean stagePart(Level level, BlockPos position, BlockState state) {
        // Flag 16 alone is the update-known-shape bit, so the write sends no neighbour
        // notifications and no client update, and it skips neighbour shape updates.
        return level.setBlock(position, state, 16);
    }

    protected boolean restorePart(Level level, BlockPos position, BlockState previous) {
        // This uses the same quiet flag as stagePart, so putting back a previous state triggers no
        // more updates than staging did.
        return level.setBlock(position, previous, 16);
    }

    /**
     * This shape is used whenever the lower-half settings cannot be used: when there is no host
     * entity, or on a server whose redstone channels report closed.
     */
    protected abstract VoxelShape orphanShape(BlockState state, boolean collision);

    /**
     * This shape is used for doors that are neither iris nor diagonal-frame. collision selects the
     * collision shape over the outline shape.
     */
    protected abstract VoxelShape doorShape(
            NativeDoorSettings settings,
            BlockState state,
            boolean collision);

    /**
     * In interact, lowerPosition is always the root's position, whichever half was clicked.
     */
    protected abstract boolean controlPanelHit(
            NativeDoorSettings settings,
            BlockState state,
            SpaceDoorControlPanel.Side side,
            BlockHitResult hit,
            BlockPos lowerPosition);

    protected abstract boolean securityOpen(NativeProgrammableDoorEntity entity);

    /**
     * This is called for doors with a security mode above zero unless the click is a configuration
     * request, and its result passes straight back out of interact.
     */
    protected abstract InteractionResult credentialInteraction(
            NativeProgrammableDoorEntity entity, Player player, InteractionHand hand,
            BlockHitResult hit, boolean controlPanelHit);

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // No waterlogged property is registered, so fluid state is kept by NativeFluidWorld.
        builder.add(FACING, HALF, OPEN, HINGE, POWERED, PAIRED);
    }

    @Override
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos position) {
        // Zero light blocking, skylight passthrough, full shade brightness and an empty occlusion
        // shape together let light and neighbouring faces show through the door in every state.
        return 0;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos position) {
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos position) {
        return 1.0F;
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos position) {
        return Shapes.empty();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        // Each half gets its own entity. Settings and credentials are read from the lower one
        // through NativeDoorLifecycle.
        return new NativeProgrammableDoorEntity(entities.get(), position, state, false, slidingModel);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type) {
        // createTickerHelper returns a ticker only when the requested type matches this block's
        // entity type. There is no side check, so all three steps run on both client and server.
        return BaseEntityBlock.createTickerHelper(
                type,
                entities.get(),
                (world, position, current, host) -> {
                    // These three steps run in this fixed order on every tick of each half's
                    // entity.
                    host.tickDoor();
                    host.tickCredentialReaders();
                    host.tickWaterGush();
                });
    }

    public final BlockState resolved(LevelReader level, BlockPos position, BlockState state) {
        // The lifecycle resolution is applied first. PAIRED is then overwritten, so it always
        // reflects a live mate lookup from the lower half.
        BlockState actual = NativeDoorLifecycle.resolved(level, position, state);
        // When the reader is not a full Level, no mate lookup is made and PAIRED comes out false.
        return actual.setValue(
                PAIRED,
                level instanceof Level world
                        && NativeDoorLifecycle.mate(
                        world,
                        NativeDoorLifecycle.lower(state, position),
                        this)
                        != null);
    }

    private VoxelShape physicalShape(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            boolean collision) {
        // Only a LevelReader can be resolved; a bare BlockGetter shapes the raw state.
        BlockState resolved = level instanceof LevelReader reader
                ? resolved(reader, position, state)
                : state;
        // On a server whose redstone channels are not open, the door falls back to the orphan
        // shape even if its entity is present.
        if (level instanceof ServerLevel server && !NativeRedstoneChannels.open(server)) {
            return orphanShape(resolved, collision);
        }
        // Both halves read settings from the lower entity. When that entity is missing, the orphan
        // shape is used.
        if (!(level.getBlockEntity(NativeDoorLifecycle.lower(state, position)) instanceof NativeProgrammableDoorEntity host)) {
            return orphanShape(resolved, collision);
        }
        NativeDoorSettings settings = host.settings();
        // Plain doors use the subclass shape, while iris and diagonal-frame doors use the shared
        // NativeDoorGeometry.
        if (!settings.iris() && !settings.diagonalFrame()) {
            return doorShape(settings, resolved, collision);
        }
        // OPEN comes from the resolved state of this half. The iris step below instead uses the
        // OPEN value on the lower entity's own state, so both halves share one step.
        boolean open = resolved.getValue(OPEN);
        // A diagonal-frame door that is not an iris passes step 0.
        return NativeDoorGeometry.shape(
                settings,
                resolved.getValue(FACING),
                open,
                resolved.getValue(HINGE) == DoorHingeSide.LEFT,
                resolved.getValue(PAIRED),
                resolved.getValue(HALF) == DoubleBlockHalf.UPPER,
                settings.iris() ? host.irisStep(host.getBlockState().getValue(OPEN)) : 0,
                collision);
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            CollisionContext context) {
        // The outline and collision shapes differ only by the collision flag.
        return physicalShape(state, level, position, false);
    }

    @Override
    protected VoxelShape getCollisionShape(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            CollisionContext context) {
        return physicalShape(state, level, position, true);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos position = context.getClickedPos();
        // The door faces back toward the placing player: a player looking north places a
        // south-facing door.
        Direction facing = context.getHorizontalDirection().getOpposite();
        // The hinge side is derived from where the hit landed, using its x and z, via
        // NativeDoorLifecycle.placementHinge. HALF stays LOWER from the default state.
        Vec3 hit = NativePlacementHit.hit(context);
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(
                        HINGE,
                        NativeDoorLifecycle.placementHinge(
                                context.getLevel(),
                                position,
                                this,
                                facing,
                                (float) hit.x,
                                (float) hit.z));
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos position) {
        // An upper half survives only while a complete door stands below it; a lower half needs
        // support beneath.
        return state.getValue(HALF) == DoubleBlockHalf.UPPER
                ? NativeDoorLifecycle.complete(level, position.below(), this)
                : NativeDoorLifecycle.supported(level, position);
    }

    @Override
    public boolean configurationLinksLoaded(NativeProgrammableDoorEntity root) {
        Level level = root.getLevel();
        // This rejects detached roots: those with no level, an incomplete door, a state that is
        // not the lower half, or an entity that is not the one currently registered at its
        // position.
        if (level == null
            || !NativeDoorLifecycle.complete(level, root.getBlockPos(), this)
                || root.getBlockState().getValue(HALF) != DoubleBlockHalf.LOWER
                || level.getBlockEntity(root.getBlockPos()) != root) {
            return false;
        }
        BlockState state = resolved(level, root.getBlockPos(), root.getBlockState());
        Direction facing = state.getValue(FACING);
        // The mate is looked for on the side away from the hinge. A north-facing door with a left
        // hinge checks east (clockwise), and a right hinge checks west.
        BlockPos candidate = root.getBlockPos().relative(
                state.getValue(HINGE) == DoorHingeSide.LEFT
                        ? facing.getClockWise()
                        : facing.getCounterClockWise());
        // Only loading is checked here, so a true result does not mean a mate exists.
        return level.hasChunkAt(candidate) && level.hasChunkAt(candidate.above());
    }

    @Override
    public NativeProgrammableDoorEntity configurationMate(NativeProgrammableDoorEntity root) {
        // Refusing early keeps the mate lookup from touching unloaded chunks.
        if (!configurationLinksLoaded(root)) {
            return null;
        }
        BlockPos position = NativeDoorLifecycle.mate(
                root.getLevel(),
                root.getBlockPos(),
                this);
        // The result is null either when no mate position is found or when no root entity stands
        // there.
        return position == null ? null : NativeDoorLifecycle.root(root.getLevel(), position);
    }

    public final boolean openConfiguration(Player player, Level level, BlockPos clicked) {
        NativeProgrammableDoorEntity root = NativeDoorLifecycle.root(level, clicked);
        // The same checks run on client and server, so the client returns true without opening
        // anything when they pass.
        if (root == null
                || !NativeConfigurationAccess.canEdit(player, root)
                || !configurationLinksLoaded(root)) {
            return false;
        }
        NativeProgrammableDoorEntity mate = configurationMate(root);
        // When a mate door exists, it must also pass the dialog edit check before the menu opens.
        if (mate != null && !NativeConfigurationAccess.canEditDialog(player, mate)) {
            return false;
        }
        if (player instanceof ServerPlayer server) {
            // The client menu receives only the root position written to the buffer; the
            // server-side menu is built directly from root.
            server.openMenu(new SimpleMenuProvider(
                    (id, inventory, ignored) -> new NativeDoorMenu(
                            menus.get(),
                            id,
                            root),
                    getName()),
                    buffer -> buffer.writeBlockPos(root.getBlockPos()));
        }
        return true;
    }

    /** Routes a click to credential handling, the configuration menu or a plain toggle. */
    private InteractionResult interact(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        // A click on either half resolves to the lower-half entity, and without that entity the
        // click fails.
        NativeProgrammableDoorEntity root = NativeDoorLifecycle.root(level, position);
        if (root == null) {
            return InteractionResult.FAIL;
        }
        BlockState actual = resolved(level, position, state);
        // The configuration tool is judged by the item in the hand used for this click, not by the
        // main hand.
        boolean configurationTool = player.getItemInHand(hand)
                .is(EvmeVelBootstrap.CONFIGURIZER.get());
        boolean controlPanelTarget = controlPanelHit(
                root.settings(),
                actual,
                NativeDoorLifecycle.panelSide(root, actual),
                hit,
                root.getBlockPos());
        // Secured doors send ordinary clicks to the credential path first. Sneaking or holding the
        // configurizer skips it to reach the branches below.
        if (root.settings().securityMode() > 0 && !player.isShiftKeyDown() && !configurationTool) {
            return credentialInteraction(root, player, hand, hit, controlPanelTarget);
        }
        // Configuration opens only from the main hand: when the configurizer is held, or when a
        // creative player sneaks or hits the control panel.
        if (hand == InteractionHand.MAIN_HAND
                && (configurationTool || (player.isCreative()
                && (player.isShiftKeyDown() || controlPanelTarget)))) {
            return openConfiguration(player, level, position)
                    ? InteractionResult.sidedSuccess(level.isClientSide)
                    : InteractionResult.FAIL;
        }
        // A sneaking click that did not open configuration does nothing, on secured and plain
        // doors alike.
        if (player.isShiftKeyDown()) {
            return InteractionResult.FAIL;
        }
        // This is reached only when a non-sneaking player holds the configurizer in the off hand.
        // The first security check skipped that click, but the configuration branch needs the main
        // hand.
        if (root.settings().securityMode() > 0) {
            return credentialInteraction(root, player, hand, hit, controlPanelTarget);
        }
        // Only the server toggles; the client just reports success.
        if (!level.isClientSide) {
            NativeDoorLifecycle.toggle(level, position);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Interacts with the door half at the hit position; fails when that position is not loaded or
     * not this door.
     */
    public final InteractionResult useTarget(
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        Level level = player.level();
        BlockPos position = hit.getBlockPos();
        // The state is read from the level rather than taken from the caller, and it must be this
        // block.
        if (!NativeDoorLifecycle.loaded(level, position)
                || !level.getBlockState(position).is(this)) {
            return InteractionResult.FAIL;
        }
        return interact(level.getBlockState(position), level, position, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            BlockHitResult hit) {
        // The empty-hand path carries no hand, so the main hand is assumed.
        return interact(state, level, position, player, InteractionHand.MAIN_HAND, hit);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        // interact returns FAIL, a sidedSuccess value or whatever credentialInteraction gives, so
        // the default branch below is reached only through credential handling.
        InteractionResult result = interact(state, level, position, player, hand, hit);
        return switch (result) {
            // Any consuming outcome counts as item interaction success.
            case SUCCESS, CONSUME, CONSUME_PARTIAL -> ItemInteractionResult.SUCCESS;
            case FAIL -> ItemInteractionResult.FAIL;
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    @Override
    protected void neighborChanged(
            BlockState state,
            Level level,
            BlockPos position,
            Block sourceBlock,
            BlockPos sourcePosition,
            boolean movedByPiston) {
        // Fluid handling is queued on both sides before any removal below.
        NativeFluidWorld.queueAt(level, position);
        if (level.isClientSide) {
            // The client only refreshes visuals; all structural checks run on the server.
            NativeProgrammableDoorEntity root = NativeDoorLifecycle.root(level, position);
            if (root != null) {
                root.markVisualDirty();
            }
            return;
        }
        BlockPos lower = NativeDoorLifecycle.lower(state, position);
        // An upper half is removed without drops when its lower position is loaded but no longer
        // holds this block's lower half. When that chunk is unloaded, nothing happens.
        if (state.getValue(HALF) == DoubleBlockHalf.UPPER
                && level.hasChunkAt(lower)
                && (!level.getBlockState(lower).is(this)
                || level.getBlockState(lower).getValue(HALF) != DoubleBlockHalf.LOWER)) {
            level.removeBlock(position, false);
            return;
        }
        // A lower half that lost its support is destroyed with drops, but only when the block
        // below is loaded.
        if (state.getValue(HALF) == DoubleBlockHalf.LOWER
                && level.hasChunkAt(position.below())
                && !NativeDoorLifecycle.supported(level, position)) {
            level.destroyBlock(position, true);
            return;
        }
        NativeProgrammableDoorEntity root = NativeDoorLifecycle.root(level, position);
        if (root != null) {
            // Any other neighbour change is reported to the root as local input.
            root.localInputChanged();
        }
    }

    @Override
    public BlockState playerWillDestroy(
            Level level,
            BlockPos position,
            BlockState state,
            Player player) {
        // Drops are prepared on the server only, and they are read back later in getDrops and
        // onRemove.
        if (!level.isClientSide) {
            BlockPos lowerPosition = NativeDoorLifecycle.lower(state, position);
            if (NativeDoorLifecycle.loaded(level, lowerPosition)
                    && level.getBlockEntity(lowerPosition) instanceof NativeProgrammableDoorEntity owner) {
                // One drop stack is built with the lower owner's opaque credential recovery
                // attached, and both preparations below use it.
                ItemStack drop = owner.attachOpaqueCredentialRecovery(
                        new ItemStack(canonicalItem.get()));
                if (level.getBlockEntity(position) instanceof NativeProgrammableDoorEntity clicked) {
                    // A creative player gets no prepared removal drop. Anyone else gets the full
                    // door item on the clicked half's entity.
                    clicked.prepareRemovalDrop(player.isCreative() ? ItemStack.EMPTY : drop);
                }
                // This reads as ((not creative and harvestable) or no recovery) ? EMPTY : drop.
                // For example, a creative break with recovery present prepares the drop for
                // onRemove, while a survival break with the right tool prepares EMPTY because the
                // loot path supplies the item.
                owner.prepareCreativeRecoveryDrop(
                        !player.isCreative() && state.canHarvestBlock(level, position, player)
                                || owner.opaqueCredentialRecovery().isEmpty()
                                ? ItemStack.EMPTY
                                : drop);
            }
        }
        return super.playerWillDestroy(level, position, state, player);
    }

    @Override
    protected void onRemove(
            BlockState state,
            Level level,
            BlockPos position,
            BlockState replacement,
            boolean movedByPiston) {
        // Cleanup runs only when the block really changes to another block, and only when the
        // position is neither mutating in NativeDoorPlacement nor admitted for transfer
        // publication.
        if (!state.is(replacement.getBlock())
            && !NativeDoorPlacement.mutating(level, position)
            && !NativeTransferHolds.publicationAdmitted(level, position)) {
            // The entity can still be read here because super.onRemove, called last, is where the
            // base class discards it.
            if (!level.isClientSide
                    && level.getBlockEntity(position) instanceof NativeProgrammableDoorEntity owner) {
                ItemStack recovery = owner.takeCreativeRecoveryDrop();
                if (!recovery.isEmpty()) {
                    Block.popResource(level, position, recovery);
                }
                // Credentials are taken for sides 0 and 1, and each non-empty token is popped at
                // this position.
                for (int side = 0; side < 2; side++) {
                    ItemStack token = owner.takeCredentialForDrop(side);
                    if (!token.isEmpty()) {
                        Block.popResource(level, position, token);
                    }
                }
            }
            BlockPos lower = NativeDoorLifecycle.lower(state, position);
            if (level.hasChunkAt(lower)
                    && level.getBlockEntity(lower)
                    instanceof NativeProgrammableDoorEntity lowerOwner) {
                // The lower owner's water gush is updated even when the lower half itself is being
                // removed, since its entity still exists until super runs.
                NativeDoorWaterGush.update(lowerOwner, true);
            }
            BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER
                    ? position.above()
                    : position.below();
            // Removing the partner calls onRemove for it. Its own partner lookup then finds this
            // position already replaced, so the cascade stops after one step.
            if (level.hasChunkAt(other) && level.getBlockState(other).is(this)) {
                level.removeBlock(other, movedByPiston);
            }
        }
        super.onRemove(state, level, position, replacement, movedByPiston);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
        // A drop prepared by playerWillDestroy takes priority and is returned as a copy.
        BlockEntity captured = context.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        if (captured instanceof NativeProgrammableDoorEntity host) {
            ItemStack prepared = host.removalDropCopy();
            if (!prepared.isEmpty()) {
                return List.of(prepared);
            }
        }
        Vec3 origin = context.getOptionalParameter(LootContextParams.ORIGIN);
        ServerLevel level = context.getLevel();
        NativeProgrammableDoorEntity owner = null;
        if (origin != null) {
            // Without a prepared drop, the loot origin is converted to a block position and mapped
            // to the lower half to find the owner.
            BlockPos lower = NativeDoorLifecycle.lower(state, BlockPos.containing(origin));
            if (NativeDoorLifecycle.loaded(level, lower)
                    && level.getBlockState(lower).is(this)
                    && level.getBlockEntity(lower)
                    instanceof NativeProgrammableDoorEntity lowerEntity) {
                owner = lowerEntity;
            }
        }
        if (state.getValue(HALF) == DoubleBlockHalf.UPPER && owner == null) {
            // The lower half owns the door's drop; an upper half without a loaded owner drops nothing.
            return List.of();
        }
        // A lower half whose owner is not loaded still drops a bare item without credential
        // recovery.
        ItemStack drop = new ItemStack(canonicalItem.get());
        if (owner != null) {
            owner.attachOpaqueCredentialRecovery(drop);
        }
        return List.of(drop);
    }

    @Override
    public ItemStack getCloneItemStack(
            BlockState state,
            HitResult hit,
            LevelReader level,
            BlockPos position,
            Player player) {
        ItemStack stack = new ItemStack(canonicalItem.get());
        BlockPos lower = NativeDoorLifecycle.lower(state, position);
        // Pick-block stores the lower entity's item settings under SpaceDoorSettings custom data,
        // so the picked item carries them. Without an entity, the item is plain.
        if (level.getBlockEntity(lower) instanceof NativeProgrammableDoorEntity root) {
            CompoundTag custom = new CompoundTag();
            custom.put("SpaceDoorSettings", root.itemSettings());
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        }
        return stack;
    }

    @Override
    public boolean hasDynamicLightEmission(BlockState state) {
        // Dynamic emission makes the game call the position-aware getLightEmission below instead
        // of using a per-state value.
        return true;
    }

    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos position) {
        // The light level is taken from NativeFluidWorld for this position.
        return NativeFluidWorld.light(level, position);
    }

    @Override
    public boolean canPlaceLiquid(
            Player player,
            BlockGetter level,
            BlockPos position,
            BlockState state,
            Fluid fluid) {
        // The three waterlogging hooks go to NativeFluidWorld because the state has no waterlogged
        // property to change.
        return NativeFluidWorld.canPlaceLiquid(level, position, fluid);
    }

    @Override
    public boolean placeLiquid(
            LevelAccessor level,
            BlockPos position,
            BlockState state,
            FluidState fluid) {
        return NativeFluidWorld.placeLiquid(level, position, fluid);
    }

    @Override
    public ItemStack pickupBlock(
            Player player,
            LevelAccessor level,
            BlockPos position,
            BlockState state) {
        return NativeFluidWorld.pickupBlock(level, position);
    }
}
