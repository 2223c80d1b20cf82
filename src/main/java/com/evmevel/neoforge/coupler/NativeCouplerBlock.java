/*
 * Defines the coupler block and its slab variant, both backed by the coupler block entity. A
 * facing and a locked flag are stored in the state; the slab swaps in horizontal facing and adds a
 * top or bottom half. The geometry kind, facing and locked flag together pick the outline and
 * collision shape. pair uses the same values to decide whether two adjacent couplers meet. Using
 * the block opens the settings menu through the bindings, and neighbour updates ask the entity for
 * a new sample on the server.
 */
package com.evmevel.neoforge.coupler;

import com.mojang.serialization.MapCodec;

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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class NativeCouplerBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    /**
     * LOCKED is false by default and selects the locked shape; pair requires it on both couplers.
     */
    public static final BooleanProperty LOCKED = BooleanProperty.create("locked");

    NativeCouplerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The base constructor calls facingProperty, so in a slab the default facing is set on
        // HEAD, not FACING.
        registerDefaultState(stateDefinition.any()
            .setValue(facingProperty(), Direction.NORTH)
            .setValue(LOCKED, false));
    }

    /**
     * Subclasses override this to change which property holds the facing; every facing read and
     * write goes through it.
     */
    DirectionProperty facingProperty() { return FACING; }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(NativeCouplerBlock::new); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(facingProperty(), LOCKED);
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The full block faces the clicked face, so placing against a floor gives UP.
        return defaultBlockState().setValue(facingProperty(), context.getClickedFace());
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(facingProperty(), rotation.rotate(facing(state)));
    }

    @Override protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(facingProperty(), mirror.mirror(facing(state)));
    }

    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeCouplerEntity(pos, state);
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The outline depends on kind, facing and the locked flag, and collision uses the same
        // shape.
        return NativeCouplerGeometry.shape(geometryKind(state), facing(state), state.getValue(LOCKED));
    }

    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return getShape(state, level, pos, ctx);
    }

    /**
     * An empty support shape means the block offers no face for support checks by other blocks.
     */
    @Override protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }

    @Override protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean movedByPiston) {
        // Only the server side asks the entity to sample after a neighbour change.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof NativeCouplerEntity coupler) coupler.requestSample();
    }

    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return NativeCouplerBindings.open(player, level, pos)
            ? InteractionResult.sidedSuccess(level.isClientSide)
            : InteractionResult.PASS;
    }

    @Override protected ItemInteractionResult useItemOn(
        ItemStack stack,
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        InteractionHand hand,
        BlockHitResult hit
    ) {
        // Skipping here with a block item lets the item's own placement go ahead instead of
        // opening the menu. Off-hand uses are skipped too, so one click cannot open the menu
        // twice.
        if (stack.getItem() instanceof BlockItem || hand != InteractionHand.MAIN_HAND)
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        return NativeCouplerBindings.open(player, level, pos)
            ? ItemInteractionResult.SUCCESS
            : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /**
     * Kind 0 is the full block; the slab returns 1 for bottom and 2 for top.
     */
    int geometryKind(BlockState state) { return 0; }

    public static Direction facing(BlockState state) {
        // The cast requires a state of a coupler block; any other block throws here.
        NativeCouplerBlock block = (NativeCouplerBlock)state.getBlock();
        return state.getValue(block.facingProperty());
    }

    public static boolean pair(BlockState first, BlockState second, Direction fromFirst) {
        if (!(first.getBlock() instanceof NativeCouplerBlock firstBlock)
            || !(second.getBlock() instanceof NativeCouplerBlock secondBlock)
            || !first.getValue(LOCKED) || !second.getValue(LOCKED)) return false;
        // Two locked couplers pair when they face each other across fromFirst and have the same
        // kind. With fromFirst EAST, a first coupler facing EAST and a second facing WEST pair,
        // but a top slab and a bottom slab never do.
        return facing(first) == fromFirst && facing(second) == fromFirst.getOpposite()
            && firstBlock.geometryKind(first) == secondBlock.geometryKind(second);
    }

    static final class Slab extends NativeCouplerBlock {
        static final DirectionProperty HEAD = BlockStateProperties.HORIZONTAL_FACING;
        Slab(BlockBehaviour.Properties properties) {
            super(properties);
            // HALF starts as BOTTOM on top of the facing and locked defaults set by the base
            // constructor.
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HALF, Half.BOTTOM));
        }
        @Override DirectionProperty facingProperty() { return HEAD; }
        @Override protected MapCodec<? extends BaseEntityBlock> codec() { return simpleCodec(Slab::new); }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(BlockStateProperties.HALF);
        }
        @Override int geometryKind(BlockState state) {
            return state.getValue(BlockStateProperties.HALF) == Half.TOP ? 2 : 1;
        }
        @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
            Direction face = context.getClickedFace();
            // && binds tighter than ||, so the slab goes on top when the underside of a block is
            // clicked, or when a side is clicked above its midpoint. A side click at height 0.7
            // gives TOP, while clicking the upper face always gives BOTTOM.
            boolean top = face == Direction.DOWN || face.getAxis().isHorizontal()
                && context.getClickLocation().y - context.getClickedPos().getY() > .5D;
            return defaultBlockState()
                .setValue(HEAD, face.getAxis().isHorizontal() ? face : context.getHorizontalDirection().getOpposite())
                .setValue(BlockStateProperties.HALF, top ? Half.TOP : Half.BOTTOM);
        }
    }
}
