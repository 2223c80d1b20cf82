/*
 * Extends the Ramp block with a HALF property, so one placed block fills the lower or upper half
 * of its cell. Placement picks the half from the clicked face and the hit height. Shape and
 * collision both follow HALF, and a legacy integer metadata form packs the scan face together with
 * the half bit.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.placement.NativePlacementHit;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bottom or top slab form of the Ramp block.
 * The block state keeps the half chosen at placement.
 */
public class NativeRampSlabBlock extends NativeRampBlock {
  public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
  /**
   * Boxes are in pixel units from 0 to 16: BOTTOM spans y 0 to 8 and TOP spans y 8 to 16, each
   * covering the full width and depth.
   */
  private static final VoxelShape BOTTOM = Block.box(0.0, 0.0, 0.0, 16.0, 8.0, 16.0);
  private static final VoxelShape TOP = Block.box(0.0, 8.0, 0.0, 16.0, 16.0, 16.0);

  public NativeRampSlabBlock(
      BlockBehaviour.Properties properties,
      Supplier<? extends BlockEntityType<?>> blockEntityType) {
    super(properties, blockEntityType);
    // Replaces the parent's default with one where HALF is BOTTOM, so a state built without
    // placement context is a bottom slab.
    registerDefaultState(defaultBlockState().setValue(HALF, Half.BOTTOM));
  }

  public NativeRampSlabBlock(
      BlockBehaviour.Properties properties,
      Supplier<? extends BlockEntityType<?>> blockEntityType,
      Supplier<BlockState> sourceState) {
    super(properties, blockEntityType, sourceState);
    registerDefaultState(defaultBlockState().setValue(HALF, Half.BOTTOM));
  }

  @Override protected void createBlockStateDefinition(
      StateDefinition.Builder<Block, BlockState> builder) {
    super.createBlockStateDefinition(builder);
    builder.add(HALF);
  }

  @Override public BlockState legacyState(int meta) {
    // The low three bits hold a 3D data value, and values 6 and 7 fall back to NORTH. For example,
    // meta 0b1011 gives face 3, which is SOUTH, and bit 8 is set, so the half is TOP.
    int face = meta & 0b111;
    Direction scan = face < 6 ? Direction.from3DDataValue(face) : Direction.NORTH;
    // FACING only takes the scan face when it is horizontal; a DOWN or UP scan stores NORTH in
    // FACING, while ACTIVE_FACE keeps the vertical face.
    return defaultBlockState()
        .setValue(ACTIVE_FACE, scan)
        .setValue(FACING, scan.getAxis().isVertical() ? Direction.NORTH : scan)
        .setValue(HALF, (meta & 0b1000) != 0 ? Half.TOP : Half.BOTTOM);
  }

  @Override public int legacyMeta(BlockState state) {
    // Packs the scan face's data value into the low bits and adds 8 for TOP; SOUTH on the top half
    // gives 3 | 8 = 11.
    return scanFacing(state).get3DDataValue()
        | (state.getValue(HALF) == Half.TOP ? 0b1000 : 0);
  }

  @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
    Direction clicked = context.getClickedFace();
    double hitY = NativePlacementHit.hit(context).y;
    // Clicking the underside of a block gives TOP and clicking a top face gives BOTTOM. A side
    // click gives TOP only when the hit y is strictly above 0.5, so a hit at exactly 0.5 gives
    // BOTTOM.
    var half = clicked == Direction.DOWN
        || (clicked != Direction.UP && hitY > 0.5)
        ? Half.TOP
        : Half.BOTTOM;
    // Keeps every property the parent chose for placement and only sets HALF on it.
    return super.getStateForPlacement(context).setValue(HALF, half);
  }

  @Override protected VoxelShape getShape(
      BlockState state,
      BlockGetter level,
      BlockPos position,
      CollisionContext context) {
    return state.getValue(HALF) == Half.TOP ? TOP : BOTTOM;
  }

  @Override protected VoxelShape getCollisionShape(
      BlockState state,
      BlockGetter level,
      BlockPos position,
      CollisionContext context) {
    // Collision reuses the outline box, so actors stand on the same half that is drawn.
    return getShape(state, level, position, context);
  }
}
