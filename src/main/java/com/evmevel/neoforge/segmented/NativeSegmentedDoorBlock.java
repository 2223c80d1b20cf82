/*
 * Provides the block behind each segmented door cell, with a horizontal facing and top and bottom
 * flags, while most live state sits in its NativeSegmentedDoorEntity. A main-hand click either
 * toggles the door or opens its configuration menu. Outline, ray-trace and collision shapes follow
 * the door's current geometry when a loaded entity exists, and fall back to a closed panel
 * otherwise. A new block copies the facing of a door directly above or below, and a vertical run
 * is capped at 32 blocks. Fluid placement, pickup and light are forwarded to NativeFluidWorld, and
 * neighbour changes or removal schedule refreshes on nearby door entities.
 */
package com.evmevel.neoforge.segmented;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeAuthoredBlockRay;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.render.LegacyBoxTrace;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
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
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class NativeSegmentedDoorBlock extends BaseEntityBlock implements SimpleWaterloggedBlock,
        NativeAuthoredBlockRay {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty TOP = BooleanProperty.create("top");
    public static final BooleanProperty BOTTOM = BooleanProperty.create("bottom");

    protected NativeSegmentedDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north with both TOP and BOTTOM set, and getStateForPlacement
        // only replaces FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TOP, true)
                .setValue(BOTTOM, true));
    }

    protected abstract BlockEntityType<?> entityType();

    /**
     * Returns null, which makes openConfiguration return false. A subclass can override it to
     * supply a menu type.
     */
    protected MenuType<NativeSegmentedMenu> menuType() {
        return null;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec reads nothing and always yields this block instance.
        return MapCodec.unit(this);
    }

    public final boolean openConfiguration(Player player, Level level, BlockPos pos) {
        MenuType<NativeSegmentedMenu> menu = menuType();
        return menu != null && NativeSegmentedConfiguration.open(player, level, pos, menu);
    }

    private InteractionResult interact(Level level, BlockPos pos, Player player, InteractionHand hand) {
        // Only the main hand acts. Holding any block item passes, so that item can be placed
        // against the door instead.
        if (hand != InteractionHand.MAIN_HAND || player.getItemInHand(hand).getItem() instanceof BlockItem) {
            return InteractionResult.PASS;
        }
        // A plain click, without sneaking and without the configurizer, toggles the door. Sneaking
        // or holding the configurizer opens the configuration menu instead.
        if (!player.isShiftKeyDown()
                && !player.getItemInHand(hand).is(EvmeVelBootstrap.CONFIGURIZER.get())) {
            NativeSegmentedDoorEntity tile = NativeSegmentedTargets.loaded(level, pos);
            if (tile == null) {
                return InteractionResult.FAIL;
            }
            // Toggling happens only on the server and only where the player may interact. An
            // IllegalArgumentException from toggle is shown to that player as an action-bar
            // message instead of propagating.
            if (!level.isClientSide && level.mayInteract(player, pos)) {
                try {
                    tile.toggle(player);
                } catch (IllegalArgumentException denied) {
                    player.displayClientMessage(Component.literal(denied.getMessage()), true);
                }
            }
            // Success is reported on both sides whether or not the toggle was allowed. Only a
            // missing door entity gives FAIL.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return openConfiguration(player, level, pos)
                ? InteractionResult.sidedSuccess(level.isClientSide)
                : InteractionResult.FAIL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        return interact(level, pos, player, InteractionHand.MAIN_HAND);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || stack.getItem() instanceof BlockItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Maps the shared interaction result. Success variants succeed, FAIL fails, and PASS or
        // anything else falls through to the default block interaction.
        return switch (interact(level, pos, player, hand)) {
            case SUCCESS, CONSUME, CONSUME_PARTIAL -> ItemInteractionResult.SUCCESS;
            case FAIL -> ItemInteractionResult.FAIL;
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    /**
     * This block and the three overrides after it let the door block no light, let skylight
     * through, render at full brightness and, with an empty occlusion shape, hide no faces of
     * neighbouring blocks.
     */
    @Override
    protected int getLightBlock(BlockState state, BlockGetter world, BlockPos pos) {
        return 0;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter world, BlockPos pos) {
        return true;
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter world, BlockPos pos) {
        return 1;
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter world, BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    public BlockHitResult traceAuthored(BlockState state, BlockGetter world, BlockPos pos, Vec3 start, Vec3 end) {
        // With a loaded door entity, the ray is traced against the geometry at the root's pose. A
        // null hit means the ray misses, and hit.face is read as a 3D data value direction.
        if (world instanceof Level level) {
            NativeSegmentedDoorEntity tile = NativeSegmentedTargets.loaded(level, pos);
            if (tile != null) {
                LegacyBoxTrace.Hit hit = NativeSegmentedTargets.hit(tile,
                        NativeSegmentedTargets.pose(tile.root()), start, end);
                return hit == null ? null : new BlockHitResult(new Vec3(hit.x, hit.y, hit.z),
                        Direction.from3DDataValue(hit.face), pos, false);
            }
        }
        // Without a Level or a loaded entity, the ray is clipped against getShape, which in that
        // case yields the closed panel.
        return getShape(state, world, pos, CollisionContext.empty()).clip(start, end, pos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        if (world instanceof Level level) {
            NativeSegmentedDoorEntity tile = NativeSegmentedTargets.loaded(level, pos);
            if (tile != null) {
                NativeSegmentedGeometry.Snapshot snapshot =
                        NativeSegmentedTargets.geometry(tile, NativeSegmentedTargets.pose(tile.root()));
                if (snapshot != null) {
                    // Snapshot boxes are in world coordinates and are shifted by minus the block
                    // position into block-local space. For a door at x=100, a bound starting at
                    // 100.25 becomes 0.25.
                    VoxelShape shape = Shapes.create(snapshot.bounds()
                            .move(-pos.getX(), -pos.getY(), -pos.getZ()));
                    return snapshot.header() == null ? shape
                            : Shapes.or(shape, Shapes.create(snapshot.header()
                                    .move(-pos.getX(), -pos.getY(), -pos.getZ())));
                }
            }
        }
        // Used when the world is not a Level, no entity is loaded, or no snapshot exists: a closed
        // panel at position 0 for the state's facing.
        return Shapes.create(NativeSegmentedGeometry.closedPanel((Direction) state.getValue(FACING), 0));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Starts empty, so the panel part is solid only while the door is fully closed and not
        // heading open.
        VoxelShape shape = Shapes.empty();
        if (world instanceof Level level) {
            NativeSegmentedDoorEntity tile = NativeSegmentedTargets.loaded(level, pos);
            if (tile != null) {
                NativeSegmentedDoorEntity root = tile.root();
                // Both conditions are read from the root rather than from this cell, so every cell
                // of one door agrees on whether its panel is solid.
                if (!root.targetOpen() && root.pose(0) <= 0) {
                    shape = Shapes.create(NativeSegmentedGeometry.closedPanel(tile.facing(),
                            tile.settings().position));
                }
                // The header box is added whether the door is open or closed. When header returns
                // null, only the panel part is used, and that part may be empty.
                AABB header = NativeSegmentedGeometry.header(tile.facing(), tile.settings().direction,
                        tile.settings().position, tile.height(), tile.topOffset(), tile.column(),
                        tile.columnsCount());
                return header == null ? shape : Shapes.or(shape, Shapes.create(header));
            }
        }
        return Shapes.create(NativeSegmentedGeometry.closedPanel((Direction) state.getValue(FACING), 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TOP, BOTTOM);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeSegmentedDoorEntity(entityType(), pos, state);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Copying the facing from a door directly above or below keeps a stacked column aligned.
        // Otherwise the door faces the placing player.
        for (BlockPos p : new BlockPos[] { pos.above(), pos.below() }) {
            if (level.hasChunkAt(p) && level.getBlockState(p).is(this)) {
                return defaultBlockState().setValue(FACING, level.getBlockState(p).getValue(FACING));
            }
        }
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * Counts this position plus the unbroken same-block run above and below, stopping at unloaded
     * chunks. It fails once the total passes 32; for example, 20 above and 12 below gives 33.
     */
    public boolean canAdd(Level level, BlockPos pos) {
        int count = 1;
        for (Direction side : new Direction[] { Direction.UP, Direction.DOWN }) {
            BlockPos p = pos.relative(side);
            while (level.hasChunkAt(p) && level.getBlockState(p).is(this)) {
                if (++count > 32) {
                    return false;
                }
                p = p.relative(side);
            }
        }
        return true;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Outside a full Level, such as a plain reader during world generation, the height limit
        // is not checked and the block survives.
        return !(level instanceof Level actual) || canAdd(actual, pos);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks door entities; the client gets no ticker.
        return level.isClientSide ? null : (world, pos, block, tile) -> {
            if (tile instanceof NativeSegmentedDoorEntity door) {
                door.tickServer();
            }
        };
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from,
            boolean moving) {
        // Any neighbour change queues a fluid update here and asks this cell's door entity to
        // refresh later rather than at once.
        NativeFluidWorld.queueAt(level, pos);
        NativeSegmentedDoorEntity tile = NativeSegmentedDoorEntity.at(level, pos);
        if (tile != null) {
            tile.scheduleRefresh();
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moving) {
        // Fluids are stopped while the block entity is still loaded, before super.onRemove. This
        // happens only when the block itself is replaced, not when only its state changes.
        if (!state.is(next.getBlock())) {
            NativeSegmentedDoorEntity owner = NativeSegmentedTargets.loaded(level, pos);
            if (owner != null) {
                owner.stopFluids();
            }
        }
        super.onRemove(state, level, pos, next, moving);
        if (!state.is(next.getBlock())) {
            // Cells above, below and to either side along the door's width are asked to refresh,
            // so adjacent doors can react to the removed cell.
            for (BlockPos p : new BlockPos[] { pos.above(), pos.below(),
                    pos.relative(((Direction) state.getValue(FACING)).getClockWise()),
                    pos.relative(((Direction) state.getValue(FACING)).getCounterClockWise()) }) {
                NativeSegmentedDoorEntity tile = NativeSegmentedDoorEntity.at(level, p);
                if (tile != null) {
                    tile.scheduleRefresh();
                }
            }
        }
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult hit, LevelReader reader, BlockPos pos, Player player) {
        // The picked item is built from the loaded door entity when one exists, or from null when
        // there is none or the reader is not a Level.
        return NativeSegmentedItem.pick(Item.byBlock(this),
                reader instanceof Level level ? NativeSegmentedTargets.loaded(level, pos) : null);
    }

    @Override
    public boolean hasDynamicLightEmission(BlockState state) {
        // Declaring dynamic emission makes light come from getLightEmission per position, which
        // defers to NativeFluidWorld.
        return true;
    }

    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return NativeFluidWorld.light(level, pos);
    }

    @Override
    public boolean canPlaceLiquid(Player player, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return NativeFluidWorld.canPlaceLiquid(level, pos, fluid);
    }

    @Override
    public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return NativeFluidWorld.placeLiquid(level, pos, fluid);
    }

    @Override
    public ItemStack pickupBlock(Player player, LevelAccessor level, BlockPos pos, BlockState state) {
        return NativeFluidWorld.pickupBlock(level, pos);
    }
}
