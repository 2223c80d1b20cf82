/*
 * Builds the world block for every screen family. The static create factory picks a subclass that
 * swaps the facing property and registers the keyboard, upper or inverted flags. Outline,
 * collision, geometry and ray tracing all come from one entry in a process-wide Guava cache. That
 * entry is keyed by the block state plus the settings of the screen entity at the position, and
 * the cache is bounded by an estimated byte weight. Interaction, light, redstone, drops and
 * removal go through the NativeScreen helpers, using the block entity at the position. The flags
 * that the constructor, screenState and state touch must match the properties each subclass
 * registers, because reading or setting an unregistered property throws.
 */
package com.evmevel.neoforge.screen;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeVoxelShapes;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.placement.NativePlacementHit;
import com.evmevel.neoforge.shape.NativeProgrammableSlab;
import com.evmevel.render.LegacyBoxTrace;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.ScreenPlacement;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class NativeScreenBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final DirectionProperty HORIZONTAL_FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * These flags exist only in the state definitions of the subclasses below. Every read or write
     * of them is guarded by the same family checks, so families without them never touch them.
     */
    public static final BooleanProperty KEYBOARD = BooleanProperty.create("keyboard");
    public static final BooleanProperty UPPER = BooleanProperty.create("upper");
    public static final BooleanProperty INVERTED = BooleanProperty.create("inverted");
    private final ScreenFamily family;
    private final Supplier<? extends BlockEntityType<?>> entities;
    private final Supplier<? extends MenuType<NativeScreenMenu>> menus;
    /**
     * Two MiB serves both as the cache's total weight limit and as the limit handed to
     * NativeVoxelShapes.union.
     */
    private static final int BUDGET = 2 * 1024 * 1024;
    /**
     * Shared by all screen blocks. Key includes the family, so entries from different families
     * never collide. Each entry weighs its estimated retained bytes, and Guava evicts entries once
     * the summed weight passes BUDGET.
     */
    private static final Cache<Key, ShapesFor> SHAPES = CacheBuilder.newBuilder()
            .maximumWeight(BUDGET)
            .weigher((Key key, ShapesFor value) -> value.retained)
            .build();

    protected NativeScreenBlock(ScreenFamily family, BlockBehaviour.Properties properties,
                                Supplier<? extends BlockEntityType<?>> entities) {
        // The menu supplier here yields null, and openConfiguration passes that null straight to
        // NativeScreenConfiguration.open.
        this(family, properties, entities, () -> null);
    }

    protected NativeScreenBlock(ScreenFamily family, BlockBehaviour.Properties properties,
                                Supplier<? extends BlockEntityType<?>> entities,
                                Supplier<? extends MenuType<NativeScreenMenu>> menus) {
        // The Properties must be adjusted inside the super call, since nothing can run before it
        // in a constructor.
        super(properties(family, properties));
        this.menus = Objects.requireNonNull(menus);
        this.family = Objects.requireNonNull(family);
        this.entities = Objects.requireNonNull(entities);
        // The super constructor builds stateDefinition through the subclass's
        // createBlockStateDefinition. facingProperty is dispatched the same way, which works here
        // because the overrides only return static constants.
        BlockState state = stateDefinition.any().setValue(facingProperty(), Direction.NORTH);
        if (family.keyboard) state = state.setValue(KEYBOARD, false);
        if (family.keyboard || family == ScreenFamily.HALF_DIAGONAL) state = state.setValue(UPPER, false);
        if (family == ScreenFamily.DIAGONAL) state = state.setValue(INVERTED, false);
        registerDefaultState(state);
    }

    /**
     * dynamicShape is needed because shapes depend on block-entity settings and not only on the
     * state. Only the plain SCREEN family keeps occlusion. The builder is changed in place and
     * also returned.
     */
    private static BlockBehaviour.Properties properties(ScreenFamily family, BlockBehaviour.Properties properties) {
        properties.dynamicShape().forceSolidOn();
        return family == ScreenFamily.SCREEN ? properties : properties.noOcclusion();
    }

    public static NativeScreenBlock create(ScreenFamily family, BlockBehaviour.Properties properties,
                                           Supplier<? extends BlockEntityType<?>> entities) {
        return create(family, properties, entities, () -> null);
    }

    public static NativeScreenBlock create(ScreenFamily family, BlockBehaviour.Properties properties,
                                           Supplier<? extends BlockEntityType<?>> entities,
                                           Supplier<? extends MenuType<NativeScreenMenu>> menus) {
        // INPUT and HALF_INPUT share the Input subclass. Any family not listed falls to the base
        // class, which has only the six-way FACING property.
        return switch (family) {
            case INPUT, HALF_INPUT -> new Input(family, properties, entities, menus);
            case DIAGONAL -> new Diagonal(properties, entities, menus);
            case HALF_DIAGONAL -> new HalfDiagonal(properties, entities, menus);
            default -> new NativeScreenBlock(family, properties, entities, menus);
        };
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return MapCodec.unit(this);
    }

    public final ScreenFamily family() {
        return family;
    }

    /**
     * Input and Diagonal override this to return HORIZONTAL_FACING. Every facing read or write in
     * this class goes through it.
     */
    protected DirectionProperty facingProperty() {
        return FACING;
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
     * Facing is packed as its 3D data value, so NORTH becomes 2. Each flag is short-circuited to
     * false when the family lacks the property, so getValue is never called on an unregistered
     * property.
     */
    public final ScreenFamily.State screenState(BlockState state) {
        return new ScreenFamily.State(state.getValue(facingProperty()).get3DDataValue(),
                family.keyboard && state.getValue(KEYBOARD),
                (family.keyboard || family == ScreenFamily.HALF_DIAGONAL) && state.getValue(UPPER),
                family == ScreenFamily.DIAGONAL && state.getValue(INVERTED));
    }

    public final BlockState state(ScreenFamily.State value) {
        // For horizontal-facing families, a facing of 0 or 1 (down or up) is not a legal
        // HORIZONTAL_FACING value, and setValue throws.
        BlockState state = defaultBlockState().setValue(facingProperty(), Direction.from3DDataValue(value.facing));
        if (family.keyboard) state = state.setValue(KEYBOARD, value.keyboard);
        if (family.keyboard || family == ScreenFamily.HALF_DIAGONAL) state = state.setValue(UPPER, value.upper);
        if (family == ScreenFamily.DIAGONAL) state = state.setValue(INVERTED, value.inverted);
        return state;
    }

    /**
     * The support is the block behind the clicked face, meaning the block that was clicked. Its
     * facing is passed only when it is this same block, otherwise -1. A null player, as with
     * automated placement, counts as not sneaking.
     */
    public final ScreenPlacement.Result placement(BlockPlaceContext context) {
        BlockState support = context.getLevel().getBlockState(context.getClickedPos()
                .relative(context.getClickedFace().getOpposite()));
        Vec3 hit = NativePlacementHit.hit(context);
        return ScreenPlacement.place(family, context.getClickedFace().get3DDataValue(),
                context.getHorizontalDirection().get3DDataValue(),
                context.getPlayer() != null && context.getPlayer().isShiftKeyDown(),
                (float) hit.x, (float) hit.y, (float) hit.z,
                support.is(this) ? support.getValue(facingProperty()).get3DDataValue() : -1,
                slabHalf(support));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return state(placement(context).state);
    }

    /**
     * Returns 1 for a top half and 0 for a bottom half. Double slabs and anything that is not a
     * slab return -1.
     */
    private static int slabHalf(BlockState state) {
        if (state.getBlock() instanceof NativeProgrammableSlab)
            return state.getValue(NativeProgrammableSlab.HALF) == Half.TOP ? 1 : 0;
        if (state.getBlock() instanceof SlabBlock) {
            SlabType type = state.getValue(SlabBlock.TYPE);
            return type == SlabType.DOUBLE ? -1 : type == SlabType.TOP ? 1 : 0;
        }
        return -1;
    }

    private ShapesFor shapes(BlockState state, BlockGetter level, BlockPos pos) {
        // An entity only counts when its family matches this block's. Otherwise every setting
        // falls back to false or -1, just as when no entity is present.
        NativeScreenEntity owner = level.getBlockEntity(pos) instanceof NativeScreenEntity found && found.family() == family
                ? found : null;
        NativeScreenSettings settings = owner == null ? null : owner.screenSettings();
        // Geometry below is built only from the fields of this key, so any new input that changes
        // the shape must be added to Key, or stale shapes will be reused. The chip flag is false
        // for inert owners.
        Key key = new Key(family, family.encode(screenState(state)),
                settings != null && settings.scalar().smallInput,
                settings == null ? -1 : settings.scalar().wallPosition,
                settings != null && settings.ceilingMounted(),
                settings == null ? -1 : settings.ceilingPosition(),
                owner != null && !owner.inert() && owner.chips().selected(),
                family == ScreenFamily.DIAGONAL && settings != null && settings.shallowDiagonal());
        // Read then put is not atomic, so two threads may both build the same entry. Both results
        // come from the same key, so whichever put lands last is equivalent.
        ShapesFor cached = SHAPES.getIfPresent(key);
        if (cached != null) return cached;
        NativeScreenGeometry geometry = NativeScreenGeometry.of(family, family.decode(key.meta),
                key.small, key.wall, key.ceiling, key.ceilingPosition, key.chip, key.shallow);
        VoxelShape outline = Shapes.create(geometry.bounds());
        VoxelShape collision = NativeVoxelShapes.union(geometry.collision(), BUDGET);
        // Estimated weight is the outline cost, plus the collision cost, plus 256, plus 64 per
        // collision box, plus 64 when a reader pick exists. For example, 3 boxes and no reader
        // pick add 256 + 192 to the two shape costs.
        ShapesFor result = new ShapesFor(geometry, outline, collision,
                NativeVoxelShapes.retainedCost(outline, 1)
                        + NativeVoxelShapes.retainedCost(collision, geometry.collision().size())
                        + 256 + geometry.collision().size() * 64
                        + (geometry.readerPick() == null ? 0 : 64));
        SHAPES.put(key, result);
        return result;
    }

    public final NativeScreenGeometry geometry(BlockState state, BlockGetter level, BlockPos pos) {
        return shapes(state, level, pos).geometry;
    }

    /**
     * Tracing uses the same cached geometry as the outline. The start and end vectors are in
     * block-local coordinates.
     */
    public final LegacyBoxTrace.Hit trace(BlockState state, BlockGetter level, BlockPos pos,
                                          Vec3 localStart, Vec3 localEnd) {
        return NativeScreenPicking.trace(family, screenState(state), geometry(state, level, pos),
                localStart, localEnd);
    }

    public final boolean openConfiguration(Player player, Level level, BlockPos pos) {
        return NativeScreenConfiguration.open(player, level, pos, menus.get());
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Only a configurizer held in the main hand opens configuration. Every other item falls
        // through to useWithoutItem.
        if (hand == InteractionHand.MAIN_HAND && stack.is(EvmeVelBootstrap.CONFIGURIZER.get()))
            return openConfiguration(player, level, pos) ? ItemInteractionResult.SUCCESS : ItemInteractionResult.FAIL;
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Order matters: a successful activation wins first. Next, yoke screens (always) and
        // display arms (creative only) try configuration. Finally a sneaking creative player opens
        // configuration, and the use is consumed even if opening fails.
        if (NativeScreenInteractions.activate(level, pos, player, InteractionHand.MAIN_HAND))
            return InteractionResult.sidedSuccess(level.isClientSide);
        if ((this instanceof NativeYokeScreenBlock || this instanceof NativeDisplayArmBlock && player.isCreative())
                && openConfiguration(player, level, pos))
            return InteractionResult.sidedSuccess(level.isClientSide);
        if (player.isShiftKeyDown() && player.isCreative()) {
            openConfiguration(player, level, pos);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes(state, level, pos).outline;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes(state, level, pos).collision;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock defaults to an invisible render shape, so this override is what makes
        // the model draw.
        return RenderShape.MODEL;
    }

    @Override
    public boolean hasDynamicLightEmission(BlockState state) {
        // Light comes from NativeScreenLight reading the position, not from the state alone, so it
        // must be queried dynamically.
        return true;
    }

    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return NativeScreenLight.read(state, level, pos);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moving) {
        // Chip groups are notified on both sides. Only the server tells the entity that its input
        // changed.
        NativeScreenChipGroups.changed(level, pos);
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof NativeScreenEntity owner) owner.localInputChanged();
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        // Every face gets the entity's single output value, or 0 when no screen entity is present.
        // getDirectSignal returns the same number.
        return level.getBlockEntity(pos) instanceof NativeScreenEntity owner ? owner.localOutput() : 0;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return getSignal(state, level, pos, face);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult hit, LevelReader level, BlockPos pos, Player player) {
        return NativeScreenItemSettings.pick(asItem(), level.getBlockEntity(pos) instanceof NativeScreenEntity owner ? owner : null,
                level.registryAccess());
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        // The loot table is bypassed, and exactly one stack is always dropped. A missing or
        // foreign block entity makes pick receive null.
        BlockEntity raw = builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        return List.of(NativeScreenItemSettings.pick(asItem(), raw instanceof NativeScreenEntity owner ? owner : null,
                builder.getLevel().registryAccess()));
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // On the server, a recovery drop is prepared. Its flag is true only for an inert entity
        // broken by a creative player or by a player who cannot harvest the block.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof NativeScreenEntity owner)
            NativeScreenItemSettings.prepareRecoveryDrop(owner,
                    owner.inert() && (player.isCreative() || !state.canHarvestBlock(level, pos, player)));
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // A change between states of this same block is not a removal, so light cleanup and
        // recovery both skip it.
        if (!state.is(next.getBlock())) NativeScreenLight.removed(level, pos);
        // This must run before super.onRemove, which removes the block entity that the recovery
        // step reads. Positions that NativeScreenItem marks as mutating are skipped.
        if (!state.is(next.getBlock()) && !level.isClientSide && !NativeScreenItem.mutating(level, pos)
                && level.getBlockEntity(pos) instanceof NativeScreenEntity owner) {
            // Drops any recovery item held for the removed screen.
            ItemStack recovery = NativeScreenItemSettings.takeRecoveryDrop(asItem(), owner, level.registryAccess());
            if (!recovery.isEmpty()) Block.popResource(level, pos, recovery);
        }
        super.onRemove(state, level, pos, next, moving);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation leaves up and down unchanged, so vertical facings survive rotation as they are.
        return state.setValue(facingProperty(), rotation.rotate(state.getValue(facingProperty())));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return rotate(state, mirror.getRotation(state.getValue(facingProperty())));
    }

    /**
     * Holds every input to NativeScreenGeometry.of, and record equality drives the cache lookup.
     * -1 marks a wall or ceiling position when there are no settings.
     */
    private record Key(ScreenFamily family, int meta, boolean small, int wall, boolean ceiling, int ceilingPosition,
                       boolean chip, boolean shallow) {
    }

    /**
     * retained is the estimated weight that the cache's weigher reads.
     */
    private record ShapesFor(NativeScreenGeometry geometry, VoxelShape outline, VoxelShape collision, int retained) {
    }

    /**
     * Horizontal facing plus KEYBOARD and UPPER, serving both INPUT and HALF_INPUT.
     */
    private static final class Input extends NativeScreenBlock {
        Input(ScreenFamily family, BlockBehaviour.Properties properties, Supplier<? extends BlockEntityType<?>> entities, Supplier<? extends MenuType<NativeScreenMenu>> menus) {
            super(family, properties, entities, menus);
        }

        @Override
        protected DirectionProperty facingProperty() {
            return HORIZONTAL_FACING;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(HORIZONTAL_FACING, KEYBOARD, UPPER);
        }
    }

    /**
     * Horizontal facing plus INVERTED, matching the DIAGONAL checks in the constructor,
     * screenState and state.
     */
    private static final class Diagonal extends NativeScreenBlock {
        Diagonal(BlockBehaviour.Properties properties, Supplier<? extends BlockEntityType<?>> entities, Supplier<? extends MenuType<NativeScreenMenu>> menus) {
            super(ScreenFamily.DIAGONAL, properties, entities, menus);
        }

        @Override
        protected DirectionProperty facingProperty() {
            return HORIZONTAL_FACING;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(HORIZONTAL_FACING, INVERTED);
        }
    }

    /**
     * Keeps the inherited six-way FACING and adds only UPPER, matching the HALF_DIAGONAL checks.
     */
    private static final class HalfDiagonal extends NativeScreenBlock {
        HalfDiagonal(BlockBehaviour.Properties properties, Supplier<? extends BlockEntityType<?>> entities, Supplier<? extends MenuType<NativeScreenMenu>> menus) {
            super(ScreenFamily.HALF_DIAGONAL, properties, entities, menus);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING, UPPER);
        }
    }
}
