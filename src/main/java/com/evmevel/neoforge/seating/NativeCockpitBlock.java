/*
 * Defines a cockpit variant of the advanced chair whose block state encodes one of twelve parts as
 * a section 0..5 plus the UPPER flag. partIndex and stateFor are inverses: part 7 maps to section
 * 3 with UPPER true, and back to 2*3+1. Offsets and shapes come from the cockpit geometry helper,
 * and shapes follow the owning seat's lift and seat positions. Repair reconciles the cockpit rear
 * for a seat that is not inert, then runs the inherited repair only for parts below cells().
 */
package com.evmevel.neoforge.seating;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class NativeCockpitBlock extends NativeAdvancedChairBlock {
    /**
     * Six sections times two halves give the twelve values of ownedCells.
     */
    private static final IntegerProperty SECTION = IntegerProperty.create("section", 0, 5);

    NativeCockpitBlock(BlockBehaviour.Properties properties) {
        super(NativeSeatKind.COCKPIT, properties);
    }

    @Override
    protected MapCodec<? extends NativeSeatBlock> codec() {
        return simpleCodec(NativeCockpitBlock::new);
    }

    @Override
    protected IntegerProperty lateralProperty() {
        return SECTION;
    }

    @Override
    Direction placementFacing(BlockPlaceContext context) {
        return context.getHorizontalDirection();
    }

    @Override
    int partIndex(BlockState state) {
        return 2 * state.getValue(SECTION) + (state.getValue(UPPER) ? 1 : 0);
    }

    @Override
    BlockState stateFor(BlockState root, int part) {
        return root.setValue(UPPER, (part & 1) != 0).setValue(SECTION, part / 2);
    }

    @Override
    int ownedCells() {
        // Parts 8 to 11 are owned but fall outside cells(), so repair skips the inherited step for
        // them.
        return 12;
    }

    @Override
    int cells() {
        return 8;
    }

    @Override
    BlockPos offset(int part, Direction facing) {
        return NativeCockpitGeometry.offset(part, facing);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter world,
                               BlockPos pos, CollisionContext context) {
        NativeChairEntity seat = owner(world, pos);
        // A proxy part with no owning seat has no shape; a non-proxy part without a seat uses lift
        // and seat position 0.
        if (proxy(state) && seat == null) return Shapes.empty();
        return NativeCockpitGeometry.shape(partIndex(state), state.getValue(FACING),
                seat == null ? 0 : seat.liftPosition(), seat == null ? 0 : seat.seatPosition());
    }

    @Override
    void repair(ServerLevel level, NativeChairEntity seat) {
        if (!seat.inert()) NativeCockpitRear.reconcile(seat, level);
        if (partIndex(seat.getBlockState()) < cells()) super.repair(level, seat);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is ignored, so FACING and SECTION stay as placed.
        return state;
    }
}
