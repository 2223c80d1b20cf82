/*
 * Defines a horizontally facing table block whose `LEFT` and `RIGHT` properties record whether the
 * tables beside it connect, while `UPSIDE_DOWN` records how it was placed. `actual()` recomputes
 * both side flags from the neighbours through `IndustrialTableGeometry.matches`. Placement, shape
 * updates and neighbour changes call `actual()`, and so does every collision query. Collision
 * shapes for all 32 combinations of facing, flip and side flags are built once into an array that
 * `getCollisionShape` indexes with the same formula `buildShapes` uses.
 */
package com.evmevel.neoforge.table;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.geometry.ExactVoxelShapes;
import com.evmevel.render.IndustrialTableGeometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class TableBlock extends HorizontalDirectionalBlock {
    private static final MapCodec<TableBlock> CODEC =
            simpleCodec(TableBlock::new);

    /**
     * Set from the neighbour on the counter-clockwise side of `FACING`, while `RIGHT` uses the
     * clockwise side.
     */
    public static final BooleanProperty LEFT =
            BooleanProperty.create("left");

    public static final BooleanProperty RIGHT =
            BooleanProperty.create("right");

    public static final BooleanProperty UPSIDE_DOWN =
            BooleanProperty.create("upside_down");

    /**
     * Filled once at class initialisation, so `getCollisionShape` does no geometry work per query.
     */
    private static final VoxelShape[] COLLISION = buildShapes();

    /**
     * Horizontal 3D data values run 2 to 5, giving 4 facings × 2 flips × 4 neighbour masks = 32
     * slots. Bit 0 of the mask is passed as the third argument and bit 1 as the fourth, matching
     * `LEFT`=1 and `RIGHT`=2 in `getCollisionShape`.
     */
    private static VoxelShape[] buildShapes() {
        VoxelShape[] result = new VoxelShape[32];
        for (int facing = 2; facing <= 5; facing++) {
            for (int flip = 0; flip < 2; flip++) {
                for (int neighbors = 0; neighbors < 4; neighbors++) {
                    List<AABB> boxes = new ArrayList<>();
                    for (IndustrialTableGeometry.Box b
                            : IndustrialTableGeometry.collision(
                            facing, flip != 0,
                            (neighbors & 1) != 0, (neighbors & 2) != 0)) {
                        boxes.add(new AABB(
                                b.x0, b.y0, b.z0, b.x1, b.y1, b.z1));
                    }
                    // Example: east (5), flipped, both neighbours gives (5-2)*8 + 4 + 3 = 31, the
                    // last slot.
                    result[(facing - 2) * 8 + flip * 4 + neighbors] =
                            ExactVoxelShapes.boxes(boxes);
                }
            }
        }
        return result;
    }

    public TableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(LEFT, false)
                .setValue(RIGHT, false)
                .setValue(UPSIDE_DOWN, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(
            StateDefinition.Builder<net.minecraft.world.level.block.Block,
                    BlockState> builder) {
        builder.add(FACING, LEFT, RIGHT, UPSIDE_DOWN);
    }

    /**
     * Returns false when the neighbour's chunk isn't loaded, so no block is read from it. A
     * `Level` is checked through its chunk source with chunk coordinates (x >> 4, z >> 4). Any
     * other `LevelReader` uses `hasChunkAt`, and a plain `BlockGetter` is read directly. A
     * neighbour of another kind passes -1 as its facing and false as its flip.
     */
    private boolean matches(BlockGetter level, BlockPos pos,
            BlockState root) {
        if (level instanceof Level real
                && !real.getChunkSource().hasChunk(
                pos.getX() >> 4, pos.getZ() >> 4)) {
            return false;
        }
        if (!(level instanceof Level)
                && level instanceof LevelReader reader
                && !reader.hasChunkAt(pos)) {
            return false;
        }
        BlockState neighbor = level.getBlockState(pos);
        boolean sameKind = neighbor.is(this);
        return IndustrialTableGeometry.matches(
                true, sameKind,
                root.getValue(FACING).get3DDataValue(),
                root.getValue(UPSIDE_DOWN),
                sameKind ? neighbor.getValue(FACING).get3DDataValue() : -1,
                sameKind && neighbor.getValue(UPSIDE_DOWN));
    }

    /**
     * Only `LEFT` and `RIGHT` change; `FACING` and `UPSIDE_DOWN` come from the given state.
     * Example: facing north, counter-clockwise is west, so `LEFT` tests x-1 and `RIGHT` tests x+1.
     */
    public BlockState actual(BlockState state, BlockGetter level,
            BlockPos pos) {
        Direction facing = state.getValue(FACING);
        return state
                .setValue(LEFT, matches(level,
                        pos.relative(facing.getCounterClockWise()), state))
                .setValue(RIGHT, matches(level,
                        pos.relative(facing.getClockWise()), state));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the player's horizontal direction, so the front turns toward
        // the player. The clicked face's data value picks `UPSIDE_DOWN`, and the side flags are
        // then computed at the clicked position.
        return actual(defaultBlockState()
                        .setValue(FACING,
                                context.getHorizontalDirection()
                                        .getOpposite())
                        .setValue(UPSIDE_DOWN,
                                IndustrialTableGeometry
                                        .invertedPlacement(
                                                context.getClickedFace()
                                                        .get3DDataValue())),
                context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction side,
            BlockState neighbor, LevelAccessor level, BlockPos pos,
            BlockPos neighborPos) {
        // Recomputes both side flags whichever side changed, vertical neighbours included.
        return actual(state, level, pos);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level,
            BlockPos pos, net.minecraft.world.level.block.Block block,
            BlockPos from, boolean moved) {
        BlockState updated = actual(state, level, pos);
        // `setValue` returns the same canonical state when nothing changed, so an identity test
        // skips a needless `setBlock` and the updates it sends.
        if (updated != state) {
            level.setBlock(pos, updated, Block.UPDATE_ALL);
        }
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // The side flags are cleared because the blocks at the new left and right are unknown
        // here; later updates or `actual()` restore them.
        return state
                .setValue(FACING,
                        rotation.rotate(state.getValue(FACING)))
                .setValue(LEFT, false)
                .setValue(RIGHT, false);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation the mirror implies for the current facing.
        return rotate(state,
                mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level,
            BlockPos pos, CollisionContext context) {
        // The outline is always a full cube, whatever the connections.
        return Shapes.block();
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level,
            BlockPos pos, CollisionContext context) {
        // Connections are re-derived from the world instead of the stored flags, so a rotated
        // state with cleared flags still collides by its real neighbours. Example: north (2),
        // upright, left only gives index 0 + 0 + 1 = 1.
        BlockState actual = actual(state, level, pos);
        return COLLISION[(actual.getValue(FACING).get3DDataValue() - 2) * 8
                + (actual.getValue(UPSIDE_DOWN) ? 4 : 0)
                + (actual.getValue(LEFT) ? 1 : 0)
                + (actual.getValue(RIGHT) ? 2 : 0)];
    }

    @Override
    public VoxelShape getBlockSupportShape(BlockState state,
            BlockGetter level, BlockPos pos) {
        // An upside-down table offers its bottom eighth (0 to 0.125) as support, and an upright
        // one its top eighth (0.875 to 1).
        return state.getValue(UPSIDE_DOWN)
                ? Shapes.box(0.0, 0.0, 0.0, 1.0, 0.125, 1.0)
                : Shapes.box(0.0, 0.875, 0.0, 1.0, 1.0, 1.0);
    }

    @Override
    protected int getLightBlock(BlockState state, BlockGetter level,
            BlockPos pos) {
        return 0;
    }
}
