/*
 * Defines the programmable Light block in three kinds: full, frame and slab. create makes slabs as
 * a subclass that adds the HALF property. The block renders nothing itself and leaves visuals to
 * NativeLightEntity. Its outline, collision and slab support shapes come from NativeLightGeometry,
 * chosen by kind ordinal, facing, slab half and, for frames, the entity's small flag, and light
 * emission is read per position through NativeFluidWorld.light. Placement, neighbour and shape
 * updates and block changes queue the position with NativeLightService. Interaction, pick-block,
 * drops and breaking route through NativeLightConfiguration, ProgrammableLightPolicy and
 * NativeLightItem.
 */
package com.evmevel.neoforge.light;

import com.mojang.serialization.MapCodec;
import com.evmevel.light.ProgrammableLightPolicy;
import com.evmevel.neoforge.NativeDirectionalPlacement;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.placement.NativePlacementHit;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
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
import net.minecraft.world.level.LevelAccessor;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Programmable light block whose visuals are drawn by its block entity. */
public class NativeLightBlock extends BaseEntityBlock {
    /**
     * Declaration order matters: the ordinal is passed to NativeLightGeometry as the shape family,
     * which accepts only 0 to 2.
     */
    public enum Kind { FULL, FRAME, SLAB }

    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    /**
     * Shared by every instance, so each constructed block gets a distinct joining identity.
     */
    private static final AtomicLong IDS = new AtomicLong();

    private final Kind kind;
    /**
     * Distinct per block instance, not per placed block: the first Light constructed gets suffix
     * 1, the second 2.
     */
    private final String joiningIdentity =
            "native-light-block-" + IDS.incrementAndGet();
    /**
     * Resolved on each call rather than at construction, so the entity type need not exist yet
     * when the block is built.
     */
    private final Supplier<BlockEntityType<NativeLightEntity>> entities;

    public static NativeLightBlock create(
            Kind kind,
            BlockBehaviour.Properties properties,
            Supplier<BlockEntityType<NativeLightEntity>> entities) {
        // Slabs need their own subclass because createBlockStateDefinition runs inside the Block
        // constructor, before kind is assigned, so the property set cannot depend on that field.
        return kind == Kind.SLAB
                ? new Slab(properties, entities)
                : new NativeLightBlock(kind, properties, entities);
    }

    protected NativeLightBlock(
            Kind kind,
            BlockBehaviour.Properties properties,
            Supplier<BlockEntityType<NativeLightEntity>> entities) {
        // forceSolidOn keeps the block counted as solid. Meanwhile noOcclusion, dynamicShape and
        // the false suffocation and view-blocking predicates keep neighbours drawn, shapes queried
        // each time, and players unhindered by the non-full shape.
        super(properties.forceSolidOn().noOcclusion().dynamicShape()
                .isSuffocating((s, w, p) -> false)
                .isViewBlocking((s, w, p) -> false));
        this.kind = Objects.requireNonNull(kind);
        this.entities = Objects.requireNonNull(entities);
        BlockState state = this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH);
        // HALF exists only in the Slab state definition; setting it for other kinds would throw.
        if (kind == Kind.SLAB) state = state.setValue(HALF, Half.BOTTOM);
        registerDefaultState(state);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(
            StateDefinition.Builder<Block, BlockState> builder) {
        // Non-slab kinds have FACING alone; Slab overrides this to add HALF.
        builder.add(FACING);
    }

    final BlockEntityType<NativeLightEntity> entityType() {
        return this.entities.get();
    }

    public final Kind kind() { return this.kind; }

    final String joiningIdentity() {
        return this.joiningIdentity;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return this.entities.get().create(pos, state);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = NativeDirectionalPlacement.towardView(context);
        BlockState state = this.defaultBlockState().setValue(FACING, facing);
        if (this.kind == Kind.SLAB) {
            float y = (float) NativePlacementHit.hit(context).y;
            // Clicking a block's underside gives the top half and clicking a top face gives the
            // bottom half. A side click goes by the NativePlacementHit height: y 0.7 gives TOP,
            // 0.3 gives BOTTOM.
            boolean upper = context.getClickedFace() == Direction.DOWN
                    || context.getClickedFace() != Direction.UP && y > 0.5F;
            state = state.setValue(HALF, upper ? Half.TOP : Half.BOTTOM);
        }
        return state;
    }

    private VoxelShape shape(
            BlockState state,
            BlockGetter world,
            BlockPos pos) {
        // Only frames consult the block entity; if the entity is absent or of another type, the
        // shape is the non-small one.
        boolean small = this.kind == Kind.FRAME
                && world.getBlockEntity(pos) instanceof NativeLightEntity owner
                && owner.visual().small();
        // Outline and collision both come from here, so they always match; the upper flag can be
        // true only for slabs.
        return NativeLightGeometry.shape(
                this.kind.ordinal(),
                state.getValue(FACING),
                this.kind == Kind.SLAB
                        && state.getValue(HALF) == Half.TOP,
                small);
    }

    @Override
    protected VoxelShape getShape(
            BlockState state,
            BlockGetter world,
            BlockPos pos,
            CollisionContext context) {
        return shape(state, world, pos);
    }

    @Override
    protected VoxelShape getCollisionShape(
            BlockState state,
            BlockGetter world,
            BlockPos pos,
            CollisionContext context) {
        return shape(state, world, pos);
    }

    @Override
    protected VoxelShape getBlockSupportShape(
            BlockState state,
            BlockGetter world,
            BlockPos pos) {
        // Only slabs present a support face to neighbours; full and frame Lights report empty
        // support.
        return this.kind == Kind.SLAB ? shape(state, world, pos)
                : Shapes.empty();
    }

    @Override
    protected int getLightBlock(
            BlockState state,
            BlockGetter world,
            BlockPos pos) {
        // Zero light blocking lets sky and block light pass straight through.
        return 0;
    }

    @Override
    protected float getShadeBrightness(
            BlockState state,
            BlockGetter world,
            BlockPos pos) {
        // Full shade brightness keeps neighbouring faces from being darkened by ambient occlusion.
        return 1.0F;
    }

    @Override
    public boolean hasDynamicLightEmission(BlockState state) {
        // Declares that emission depends on world data, so getLightEmission is asked per position
        // rather than cached per state.
        return true;
    }

    @Override
    public int getLightEmission(
            BlockState state,
            BlockGetter world,
            BlockPos pos) {
        return NativeFluidWorld.light(world, pos);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level world,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        // The off-hand pass is claimed without acting, so a single click is handled by the main
        // hand alone.
        if (hand == InteractionHand.OFF_HAND) return ItemInteractionResult.SUCCESS;
        // Holding the Configurizer opens the menu; FAIL is returned when NativeLightConfiguration
        // refuses.
        if (stack.is(EvmeVelBootstrap.CONFIGURIZER.get())) {
            return openConfiguration(player, world, pos)
                    ? ItemInteractionResult.SUCCESS
                    : ItemInteractionResult.FAIL;
        }
        // Any other item falls through to useWithoutItem.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level world,
            BlockPos pos,
            Player player,
            BlockHitResult hit) {
        boolean sneaking = player.isShiftKeyDown();
        boolean creative = player.isCreative();
        // Actions happen only on the server; the client still computes the same consumption result
        // below, so both sides agree on the outcome.
        if (!world.isClientSide && world.getBlockEntity(pos)
                instanceof NativeLightEntity owner) {
            // Configuration is checked first; a manual toggle is considered only when it does not
            // apply, using the Light's stored trigger.
            if (ProgrammableLightPolicy.opensConfiguration(
                    true, true, sneaking, creative)) {
                openConfiguration(owner, player);
            } else if (ProgrammableLightPolicy.togglesInteraction(
                    true, true, sneaking, owner.settings().light().trigger)) {
                owner.manualUse(player, hit.getDirection());
            }
        }
        // The result depends only on sneaking and creative, so it is the same whether or not an
        // entity was found.
        return ProgrammableLightPolicy.consumesInteraction(true, sneaking, creative)
                ? InteractionResult.sidedSuccess(world.isClientSide)
                : InteractionResult.PASS;
    }

    /**
     * The base block has no menu type, so NativeLightConfiguration.open returns false unless a
     * subclass supplies one.
     */
    protected MenuType<NativeLightMenu> menuType() { return null; }

    public final boolean openConfiguration(Player player, Level world, BlockPos pos) {
        return NativeLightConfiguration.open(player, world, pos, menuType());
    }

    /**
     * Overridable hook; the default goes through the public entry with the entity's own level and
     * position.
     */
    protected void openConfiguration(NativeLightEntity owner, Player player) {
        openConfiguration(player, owner.getLevel(), owner.getBlockPos());
    }

    @Override
    public ItemStack getCloneItemStack(
            BlockState state,
            HitResult hit,
            LevelReader world,
            BlockPos pos,
            Player player) {
        // When the entity is present it is handed to NativeLightItem.pick to build the stack;
        // otherwise pick gets null.
        return NativeLightItem.pick(
                this.asItem(),
                world.getBlockEntity(pos) instanceof NativeLightEntity owner
                        ? owner
                        : null);
    }

    @Override
    protected List<ItemStack> getDrops(
            BlockState state,
            LootParams.Builder context) {
        // The loot context may lack a block entity, in which case pick gets null.
        BlockEntity raw = context.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        return List.of(NativeLightItem.pick(
                this.asItem(),
                raw instanceof NativeLightEntity owner ? owner : null));
    }

    @Override
    public BlockState playerWillDestroy(
            Level world,
            BlockPos pos,
            BlockState state,
            Player player) {
        if (!world.isClientSide && world.getBlockEntity(pos)
                instanceof NativeLightEntity owner) {
            // A recovery stack is staged only when the entity requires recovery and the break
            // would not drop it normally, that is in creative or with a tool that cannot harvest.
            // In every other case an empty stack is staged.
            owner.prepareRecoveryDrop(
                    owner.recoveryRequired()
                            && (player.isCreative()
                                    || !state.canHarvestBlock(world, pos, player))
                            ? NativeLightItem.pick(this.asItem(), owner)
                            : ItemStack.EMPTY);
        }
        return super.playerWillDestroy(world, pos, state, player);
    }

    @Override
    protected void onPlace(BlockState state, Level world, BlockPos pos,
                           BlockState previous, boolean moving) {
        super.onPlace(state, world, pos, previous, moving);
        // Queued after super so the service sees the placed block.
        NativeLightService.queue(world, pos);
    }

    @Override
    protected void neighborChanged(BlockState state, Level world, BlockPos pos,
                                   Block block, BlockPos from, boolean moving) {
        NativeLightService.queue(world, pos);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction side,
                                     BlockState neighbor, LevelAccessor world,
                                     BlockPos pos, BlockPos other) {
        // Updates from accessors that are not a Level are not queued.
        if (world instanceof Level level) NativeLightService.queue(level, pos);
        return state;
    }

    @Override
    protected void onRemove(BlockState state, Level world, BlockPos pos,
                            BlockState next, boolean moving) {
        // Recovery runs only on the server, for a real change of block, and not while
        // NativeLightItem is mutating this position. It runs before super so the entity is still
        // readable.
        if (state.getBlock() != next.getBlock()
                && !world.isClientSide
                && !NativeLightItem.mutating(world, pos)
                && world.getBlockEntity(pos) instanceof NativeLightEntity owner) {
            ItemStack recovery = owner.takeRecoveryDrop();
            // The staged stack is taken out first, then recoveryRequired is checked again at drop
            // time.
            if (owner.recoveryRequired() && !recovery.isEmpty()) {
                popResource(world, pos, recovery);
            }
        }
        super.onRemove(state, world, pos, next, moving);
        // Same-block state changes, such as a new FACING, are not queued here; only a change of
        // block is.
        if (state.getBlock() != next.getBlock()) {
            NativeLightService.queue(world, pos);
        }
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is turned into the rotation it implies for the current facing, then applied
        // like any rotation.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    private static final class Slab extends NativeLightBlock {
        Slab(BlockBehaviour.Properties properties,
             Supplier<BlockEntityType<NativeLightEntity>> entities) {
            super(Kind.SLAB, properties, entities);
        }

        @Override
        protected void createBlockStateDefinition(
                StateDefinition.Builder<Block, BlockState> builder) {
            // Runs during the superclass constructor, so the property set is fixed by the type
            // rather than by any field.
            builder.add(FACING, HALF);
        }
    }

}
